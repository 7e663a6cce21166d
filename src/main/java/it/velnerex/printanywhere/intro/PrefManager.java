/*
 * Keeps a single flag in its own "intro" preference file. WelcomeActivity reads it to decide
 * whether to show the guide, and clears it once the guide is done.
 */
package it.velnerex.printanywhere.intro;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers whether the intro guide still has to be shown. */
public class PrefManager {
    private static final String PREF_NAME = "intro";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }

    public boolean isFirstTimeLaunch() {
        // A missing key reads as true, so a fresh install counts as a first launch.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
