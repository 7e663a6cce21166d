package it.velnerex.printanywhere;

import android.app.Activity;
import android.net.Uri;

/** The screen that a side-menu row with URI opens in place of a content fragment. */
public class EffectsExampleActivity extends Activity {
    public static final Uri URI = new Uri.Builder().scheme("settings").authority("effects").build();
}
