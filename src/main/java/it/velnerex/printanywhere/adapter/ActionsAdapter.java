/*
 * Serves the side menu's rows from two parallel string arrays, read once in the constructor.
 * getView shows the name and getItem turns the matching link into a Uri. The two arrays are
 * expected to line up index by index.
 */
package it.velnerex.printanywhere.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.velnerex.printanywhere.R;

/**
 * The side menu: each row's name from R.array.actions_names and its content URI
 * (settings://authority, as the fragments' ABOUT_URI) from R.array.actions_links.
 */
public class ActionsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] names;
    /**
     * Pairs with names by index: row 2's text is names[2] and its target is links[2].
     */
    private final String[] links;

    public ActionsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        names = context.getResources().getStringArray(R.array.actions_names);
        links = context.getResources().getStringArray(R.array.actions_links);
    }

    @Override
    public int getCount() {
        // The row count comes from names alone, so links needs at least as many entries or getItem
        // throws.
        return names.length;
    }

    @Override
    public Uri getItem(int position) {
        return Uri.parse(links[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. This relies on the row layout's root being a
        // TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.second_explorer_row, parent, false));
        row.setText(names[position]);
        return row;
    }
}
