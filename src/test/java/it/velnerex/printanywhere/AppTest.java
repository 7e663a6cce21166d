package it.velnerex.printanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;
import it.velnerex.printanywhere.intro.PrefManager;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Shared start-up for the tests: a fresh app state and the ways a user reaches each screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<AndroidExplorer> controller;

    @Before
    public void resetStatics() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // As on a phone, the public Downloads folder lies inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Managament.setApparizione(false);
        Managament.setAnteprima(false);
    }

    /** AndroidExplorer after the intro, the privacy popup and the Cloud Print dialog were done. */
    protected AndroidExplorer startExplorer() {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacyPolicyPA", false).putBoolean("configCloud", false).commit();
        controller = Robolectric.buildActivity(AndroidExplorer.class).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a side-menu row as a user would: opens the list, then clicks the row. */
    protected void pickMenuRow(AndroidExplorer activity, int position) {
        activity.onActionsButtonClick(null);
        idle();
        ListView actions = activity.findViewById(R.id.actions);
        actions.performItemClick(actions.getChildAt(position), position, position);
        idle();
    }

    protected static Fragment fragment(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Presses and releases the back key, as the phone's back button does. */
    protected static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The first activity started from activity to the given class, skipping the others. */
    protected static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = nextStarted(activity)) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) return intent;
        }
        return null;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
