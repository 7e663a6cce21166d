package it.velnerex.printanywhere.listView;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.velnerex.printanywhere.R;

import java.util.List;

/** Shows each Option's name (its toString) in the row layout's R.id.rowtext. */
public class FileArrayAdapter extends ArrayAdapter<Option> {
    public FileArrayAdapter(Context context, int resource, List<Option> objects) {
        super(context, resource, R.id.rowtext, objects);
    }
}
