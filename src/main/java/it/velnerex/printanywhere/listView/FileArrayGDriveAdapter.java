package it.velnerex.printanywhere.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each OptionGDrive's title in the row layout's R.id.rowtext. */
public class FileArrayGDriveAdapter extends ArrayAdapter<OptionGDrive> {
    private final int resource;

    public FileArrayGDriveAdapter(Context context, int resource, List<OptionGDrive> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ((TextView) row.findViewById(it.velnerex.printanywhere.R.id.rowtext)).setText(getItem(position).getTitle());
        return row;
    }
}
