/*
 * Follows a first launch from the launcher intent through the welcome screen into the explorer,
 * then checks what the explorer shows on arrival. Unlike startExplorer, it sets no preferences and
 * builds the explorer from the very intent the welcome button sent.
 */
package it.velnerex.printanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import it.velnerex.printanywhere.fragment.ListSystemFragment;
import it.velnerex.printanywhere.intro.WelcomeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest {
    @Test
    public void launcherReachesExplorerWithMenuAndDeviceStorage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup takes the welcome screen through create, start and resume, so its start button can
        // be clicked.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        welcome.findViewById(R.id.btn_start).performClick();
        // The click only records the started intent without running it, so the test builds the
        // next activity itself.
        Intent next = nextStarted(welcome);
        assertEquals(AndroidExplorer.class.getName(), next.getComponent().getClassName());

        controller = Robolectric.buildActivity(AndroidExplorer.class, next).setup();
        idle();
        AndroidExplorer explorer = controller.get();
        // The side menu's rows exist as child views only after the list is opened and the main
        // looper idles.
        explorer.onActionsButtonClick(null);
        idle();
        ListView actions = explorer.findViewById(R.id.actions);
        assertEquals(7, actions.getAdapter().getCount());
        assertEquals("Device storage", ((TextView) actions.getChildAt(1)).getText().toString());
        // Device storage is the screen the explorer shows on arrival, with no row picked.
        assertTrue(fragment(explorer, ListSystemFragment.TAG).isVisible());
        TextView path = explorer.findViewById(R.id.path);
        assertEquals("Location: /sdcard", path.getText().toString());
        // After start-up, OneSignal's in-focus display option must be Notification, read straight
        // from its static field.
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification,
                ReflectionHelpers.getStaticField(OneSignal.class, "displayOption"));
    }
}
