package it.velnerex.printanywhere.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.velnerex.printanywhere.R;

/** The privacy policy, with the same text as the popup shown on the first start. */
public class PrivacyFragment extends Fragment {
    public static final String TAG = "PrivacyFragment";

    public PrivacyFragment() {
    }

    public PrivacyFragment(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy, container, false);
        view.findViewById(R.id.accept).setVisibility(View.GONE);
        return view;
    }
}
