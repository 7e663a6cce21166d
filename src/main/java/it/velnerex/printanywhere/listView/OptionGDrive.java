package it.velnerex.printanywhere.listView;

/** One row of the Google Drive list; rows sort by title, ignoring case. */
public class OptionGDrive implements Comparable<OptionGDrive> {
    private final String title;
    private final String mime;
    private final String iconLink;

    public OptionGDrive(String title, String mime, String iconLink) {
        this.title = title;
        this.mime = mime;
        this.iconLink = iconLink;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(OptionGDrive o) {
        return title.compareToIgnoreCase(o.getTitle());
    }
}
