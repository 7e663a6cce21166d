/*
 * Drives the Google Drive screen end to end against a local DriveServer that serves a temporary
 * folder. Each test builds the same tree, registers a Google account and points the explorer at
 * the server before the Drive row is opened. login walks the side menu, the account picker and the
 * first listing. The tests then click rows, press back, download into the public Downloads folder
 * and act on the sheet that follows. Listings load off the main thread, so every check goes
 * through await, which sleeps and idles the main looper until the rows or the dialog appear.
 */
package it.velnerex.printanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;

import it.velnerex.printanywhere.fragment.DriveFragment;
import it.velnerex.printanywhere.printer.PrintDialogActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.DriveServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DriveTest extends AppTest {
    static final String USER = "user@example.com";
    /**
     * The 14 bytes of report.pdf. Downloads and the printed content are compared byte for byte
     * with them, and the replace test waits for the Downloads copy to reach this length.
     */
    static final byte[] PDF = "%PDF-1.4 drive".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer server;
    private AndroidExplorer explorer;

    @Before
    public void serveFolder() throws Exception {
        // Root tree: work holds the empty folder old, Bills is empty, report.pdf holds PDF and
        // notes.txt is empty. The root therefore lists as Bills, work, notes.txt, report.pdf.
        folder.newFolder("work", "old");
        folder.newFolder("Bills");
        Files.write(folder.newFile("report.pdf").toPath(), PDF);
        folder.newFile("notes.txt");
        server = new DriveServer(folder.getRoot());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
        explorer = startExplorer();
        // Stored in the explorer's own private preferences after it starts but before login opens
        // the Drive row.
        explorer.getPreferences(Context.MODE_PRIVATE).edit().putString(DriveFragment.PREF_ROOT_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds of sleep. The condition is tested first,
        // so one that already holds costs nothing. Each idle delivers what background work posted
        // to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Fragment drive() {
        // Looked up by tag on each call, so the fragment showing at that moment is the one
        // checked.
        return fragment(explorer, DriveFragment.TAG);
    }

    private void awaitRows(List<String> rows) throws InterruptedException {
        // The view, list and adapter checks keep the condition false, instead of throwing, while
        // the listing is still being built. The rows must match in order.
        await(() -> drive().getView() != null && drive().getView().findViewById(android.R.id.list) != null
                && ((android.widget.ListView) drive().getView().findViewById(android.R.id.list)).getAdapter() != null
                && StorageTest.rows(drive()).equals(rows));
    }

    /** From the Drive row: login, account picker, the picked account. */
    private void login() throws InterruptedException {
        // Row 3 of the side menu opens the Drive screen.
        pickMenuRow(explorer, 3);
        drive().getView().findViewById(R.id.login).performClick();
        Intent picker = shadowOf(explorer).getNextStartedActivityForResult().intent;
        assertTrue(picker.getComponent().getClassName().contains("ChooseTypeAndAccountActivity")
                || picker.getComponent().getClassName().contains("ChooseAccount"));
        // Answers the picker as a user who chose USER would, under the account-name key the picker
        // returns.
        shadowOf(explorer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", USER));
        idle();
        awaitRows(List.of("Bills", "work", "notes.txt", "report.pdf"));
    }

    @Test
    public void loginListsTheRootAndAPdfDownloadsAndPrints() throws Exception {
        login();
        // With no copy in Downloads yet, no replace question comes up. The download runs and ends
        // in the sheet that has the print button.
        StorageTest.click(drive(), "report.pdf");
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.print) != null);
        assertArrayEquals(PDF, Files.readAllBytes(downloaded.toPath()));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.print).performClick();
        Intent print = started(explorer, PrintDialogActivity.class);
        assertEquals("report.pdf", print.getStringExtra("title"));
        try (InputStream in = explorer.getContentResolver().openInputStream(print.getData())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        sheet.findViewById(R.id.share).performClick();
        // The share request is started from the application and wraps the send intent in
        // EXTRA_INTENT. Its stream must be a content URI, not a file path.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void foldersClimbWithHomeBackAndTheBackKey() throws Exception {
        login();
        StorageTest.click(drive(), "work");
        // Inside a folder the list starts with the home and back rows, before the entries.
        awaitRows(List.of("home", "back", "old"));
        StorageTest.click(drive(), "old");
        awaitRows(List.of("home", "back"));
        StorageTest.click(drive(), "back");
        awaitRows(List.of("home", "back", "old"));
        StorageTest.click(drive(), "home");
        awaitRows(List.of("Bills", "work", "notes.txt", "report.pdf"));
        StorageTest.click(drive(), "Bills");
        awaitRows(List.of("home", "back"));
        pressBack(explorer);
        awaitRows(List.of("Bills", "work", "notes.txt", "report.pdf"));
        // At the root it takes two presses before the close question, with the d_chiusura text, is
        // the latest alert.
        pressBack(explorer);
        pressBack(explorer);
        assertEquals(explorer.getString(R.string.d_chiusura),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void folderLongerThanOneResultPageListsEveryItem() throws Exception {
        List<String> rows = new ArrayList<>(List.of("home", "back"));
        // Adds 105 files, 100.txt to 204.txt. All have three digits, so name order equals number
        // order and the expected list can follow the loop.
        for (int i = 100; i < 205; i++) {
            assertTrue(new File(folder.getRoot(), "Bills/" + i + ".txt").createNewFile());
            rows.add(i + ".txt");
        }
        login();
        StorageTest.click(drive(), "Bills");
        awaitRows(rows);
    }

    @Test
    public void pdfInDownloadsAsksBeforeReplacingAndOtherTypesToast() throws Exception {
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        downloaded.getParentFile().mkdirs();
        // A one-byte copy under the same name forces the replace question.
        Files.write(downloaded.toPath(), new byte[]{1});
        login();
        StorageTest.click(drive(), "report.pdf");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("report.pdf"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The replace is done once the one-byte file has grown to the 14 bytes of PDF.
        await(() -> downloaded.length() == PDF.length);

        // A failed download keeps the copy and shows the failure, not the sheet.
        assertTrue(new File(folder.getRoot(), "report.pdf").delete());
        // The file is gone from the served folder, but its row still shows from the earlier
        // listing.
        StorageTest.click(drive(), "report.pdf");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> explorer.getString(R.string.download_fallito).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PDF, Files.readAllBytes(downloaded.toPath()));

        StorageTest.click(drive(), "notes.txt");
        assertEquals(explorer.getString(R.string.driveFile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsTheAccountAndLogsOut() throws Exception {
        login();
        // A PopupMenu supplies a real Menu to inflate the activity menu into, so the fragment's
        // onCreateOptionsMenu can be called directly.
        Menu menu = new PopupMenu(explorer, null).getMenu();
        explorer.getMenuInflater().inflate(R.menu.activity_main, menu);
        drive().onCreateOptionsMenu(menu, explorer.getMenuInflater());
        assertTrue(menu.findItem(R.id.account_menu).isVisible());
        assertEquals(USER, menu.findItem(R.id.account_mail).getTitle().toString());

        drive().onOptionsItemSelected(new RoboMenuItem(R.id.account_logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The activity is read from the controller again before the checks that follow.
        explorer = controller.get();
        // Logout clears the stored accountName.
        assertNull(explorer.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
        pickMenuRow(explorer, 3);
        Fragment again = drive();
        assertNotNull(again.getView().findViewById(R.id.login));
    }
}
