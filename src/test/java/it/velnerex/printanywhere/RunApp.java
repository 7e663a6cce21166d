package it.velnerex.printanywhere;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.velnerex.printanywhere.intro.WelcomeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run command: starts the manifest's launcher in Robolectric, goes on as a user
 * would, and prints what the screen shows.
 */
public class RunApp extends AppTest {
    @Test
    public void run() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        System.out.println("== " + launch.getComponent().getShortClassName());
        print(welcome.getWindow().getDecorView(), "");
        welcome.findViewById(R.id.btn_start).performClick();
        controller = Robolectric.buildActivity(AndroidExplorer.class, nextStarted(welcome)).setup();
        idle();
        AndroidExplorer explorer = controller.get();
        explorer.onActionsButtonClick(null);
        idle();
        System.out.println("== AndroidExplorer, menu open");
        print(explorer.findViewById(R.id.actions), "");
        explorer.onActionsButtonClick(null);
        idle();
        System.out.println("== AndroidExplorer, content");
        print(explorer.findViewById(R.id.content), "");
    }

    /** Prints the text of each shown view, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
