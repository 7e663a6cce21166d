package it.velnerex.printanywhere.listView;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.velnerex.printanywhere.R;

import java.util.List;

/** Shows each OptionGDrive's title (its toString) in the row layout's R.id.rowtext. */
public class FileArrayGDriveAdapter extends ArrayAdapter<OptionGDrive> {
    public FileArrayGDriveAdapter(Context context, int resource, List<OptionGDrive> objects) {
        super(context, resource, R.id.rowtext, objects);
    }
}
