/*
 * Shows the about screen and handles the back key while it has focus. onAttach stores the activity
 * as context. onResume makes the view take focus and adds a key listener that sends back-key
 * releases to chiusura. On the first back press chiusura calls the host activity's presage.Show;
 * on later presses it calls ConfermaChiusura.chiusura. The cliccatoBack and BACK_PRESENT flags
 * record which press this is.
 */
package it.velnerex.printanywhere.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.ConfermaChiusura;
import it.velnerex.printanywhere.Managament;
import it.velnerex.printanywhere.R;
import it.velnerex.printanywhere.util.DebugClass;

public class AboutFragment extends Fragment {
    private static final String ABOUT_AUTHORITY = "about";
    private static final String ABOUT_SCHEME = "settings";
    static final String SKU_FIRMA = "pa_firma";
    static final int RC_REQUEST = 10001;

    private InterstitialAd inter;
    public static final String TAG = "AboutFragment";
    public static final Uri ABOUT_URI =
            new Uri.Builder().scheme(ABOUT_SCHEME).authority(ABOUT_AUTHORITY).build();

    private String BACK;
    private String HOME;

    private boolean cliccatoBack = false;
    /**
     * BACK_PRESENT turns true once a back press has been handled, so the next press closes instead
     * of showing the ad.
     */
    private boolean BACK_PRESENT = false;
    private boolean isBought = false;

    TextView btn;
    TextView btnPag;

    CallbackManager callbackManager;
    ShareDialog shareDialog;
    Context context;
    /**
     * Leaves context null until onAttach sets it.
     */
    public AboutFragment(){
        super();

    }
    /**
     * Any context passed here is replaced by the activity when onAttach runs.
     */
    public AboutFragment(Context cont){
        super();
        this.context = cont;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view must be focusable and hold focus, or its key listener gets no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    chiusura(context);
                }
                // Back is consumed on both down and up, so the activity's own back handling never
                // runs while this view has focus; other keys, such as volume, pass on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Expects cont to be an AndroidExplorer with a non-null presage. Any exception, such as a
     * failed cast, goes straight to ConfermaChiusura.chiusura.
     */
    public void chiusura(Context cont){
        cliccatoBack = true;
        try {
            if(!BACK_PRESENT) {
                // First back press: show the ad instead of closing
                ((AndroidExplorer)cont).presage.Show(false, cont);
            }
            else{
                ConfermaChiusura.chiusura(cont);
            }
            // Skipped when an exception is thrown; once it runs, each later press takes the
            // closing branch.
            BACK_PRESENT = true;
            Managament.setInterstitial(false);
        }catch (Exception e){
            ConfermaChiusura.chiusura(cont);
        }
    }

    /**
     * When cliccatoBack is true, this always ends in ConfermaChiusura.chiusura. If BACK_PRESENT is
     * true, the first block resets it to false, which lets the second block run; if it is already
     * false, only the second block runs. If cliccatoBack is false, nothing happens.
     */
    private void displayInterstitial() {
        if(BACK_PRESENT && cliccatoBack){
            if(DebugClass.Debug) Log.i("alert", "già apparso");
            BACK_PRESENT = false;
        }

        if(!BACK_PRESENT && cliccatoBack){
            ConfermaChiusura.chiusura(context);
        }
    }

    @Override
    public void onDetach() {
        if(DebugClass.Debug) Log.v(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Maps AdRequest error codes to text; any other code returns an empty string.
     */
    private static String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
