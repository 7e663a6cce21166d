package it.velnerex.printanywhere.listView;

/** One row of the Google Drive list: title, MIME type and icon link; rows sort by title, ignoring case. */
public class OptionGDrive extends Option {
    public OptionGDrive(String title, String mime, String iconLink) {
        super(title, mime, iconLink);
    }
}
