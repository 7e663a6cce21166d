package it.velnerex.printanywhere.fragment;

import android.content.Context;

import it.velnerex.printanywhere.util.ADVManagerPA;

/** The "local" menu row: the external storage browser under its own tag. */
public class ListLocalFragment extends ListExternalFragment {
    public final static String TAG = "ListLocalFragment";

    public ListLocalFragment() {
    }

    public ListLocalFragment(Context context, ADVManagerPA advManagerPA) {
        super(context, advManagerPA);
    }
}
