package it.velnerex.printanywhere.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each Option's name in the row layout's R.id.rowtext. */
public class FileArrayAdapter extends ArrayAdapter<Option> {
    private final int resource;

    public FileArrayAdapter(Context context, int resource, List<Option> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ((TextView) row.findViewById(it.velnerex.printanywhere.R.id.rowtext)).setText(getItem(position).getName());
        return row;
    }
}
