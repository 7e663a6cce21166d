/*
 * Walks the app from its launcher to the explorer under Robolectric and prints the visible text of
 * each screen to standard output, as an indented tree. The intro's start button leads to
 * AndroidExplorer, whose side list is printed open and then closed over the content. With the
 * system property folder set, a DriveServer and then a DropboxServer serve that folder, and the
 * Drive and Dropbox screens are printed after the same sign-in steps the tests use. Without the
 * property, the run ends after the explorer.
 */
package it.velnerex.printanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import it.velnerex.printanywhere.fragment.DriveFragment;
import it.velnerex.printanywhere.fragment.DropboxClientFragment;
import it.velnerex.printanywhere.intro.WelcomeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.DriveServer;
import standin.DropboxServer;

import java.io.File;

/**
 * The README's run command: starts the manifest's launcher in Robolectric, goes on as a user
 * would, and prints what the screen shows.
 */
public class RunApp extends AppTest {
    @Test
    public void run() throws Exception {
        // The package manager resolves the manifest's launcher; only its component name is
        // printed.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built as WelcomeActivity, with the launcher's intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        System.out.println("== " + launch.getComponent().getShortClassName());
        print(welcome.getWindow().getDecorView(), "");
        welcome.findViewById(R.id.btn_start).performClick();
        // The explorer gets the intent the intro started it with.
        controller = Robolectric.buildActivity(AndroidExplorer.class, nextStarted(welcome)).setup();
        idle();
        AndroidExplorer explorer = controller.get();
        explorer.onActionsButtonClick(null);
        idle();
        System.out.println("== AndroidExplorer, menu open");
        print(explorer.findViewById(R.id.actions), "");
        // A second toggle closes the list, so the content is printed.
        explorer.onActionsButtonClick(null);
        idle();
        System.out.println("== AndroidExplorer, content");
        print(explorer.findViewById(R.id.content), "");

        // -Dfolder=PATH: the Drive and Dropbox stand-ins serve that folder, and the user signs in
        String folder = System.getProperty("folder");
        if (folder == null) return;
        DriveServer drive = new DriveServer(new File(folder));
        explorer.getPreferences(Context.MODE_PRIVATE).edit().putString(DriveFragment.PREF_ROOT_URL, drive.url()).commit();
        shadowOf(AccountManager.get(explorer)).addAccount(new Account("user@example.com", "com.google"));
        pickMenuRow(explorer, 3);
        explorer.findViewById(R.id.login).performClick();
        shadowOf(explorer).receiveResult(shadowOf(explorer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));
        // A fixed three-second wait for the background listing, then an idle to deliver it to the
        // screen.
        Thread.sleep(3000);
        idle();
        System.out.println("== Google Drive, signed in as user@example.com");
        print(explorer.findViewById(R.id.content), "");
        // Stopped before the Dropbox screen is served.
        drive.stop();

        // the Dropbox stand-in serves the same folder; the Dropbox app's sign-in returns a token
        DropboxServer dropbox = new DropboxServer(new File(folder));
        dropbox.routeHttps();
        explorer.getPreferences(Context.MODE_PRIVATE).edit().putString(DropboxClientFragment.PREF_HOST, dropbox.host()).commit();
        pickMenuRow(explorer, 4);
        explorer.getFragmentManager().findFragmentByTag(DropboxClientFragment.TAG).getView().findViewById(R.id.login).performClick();
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "local-token").putExtra(AuthActivity.EXTRA_UID, "1");
        // Resuming takes up the sign-in result, as in DropboxTest.
        controller.pause().resume();
        idle();
        Thread.sleep(3000);
        idle();
        System.out.println("== Dropbox, signed in");
        print(explorer.getFragmentManager().findFragmentByTag(DropboxClientFragment.TAG).getView(), "");
        dropbox.stop();
    }

    /** Prints the text of each shown view, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, so a TextView two groups below the start view prints
            // after four spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
