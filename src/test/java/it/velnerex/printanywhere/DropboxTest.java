/*
 * Drives the Dropbox screen against a local DropboxServer that serves a temporary folder with the
 * same tree as the Drive tests. Setup points the explorer at the server's host and clears the
 * Dropbox SDK's static AuthActivity.result. login plays the sign-in by setting that result, then
 * pausing and resuming the activity, and waits for the root listing. The tests reuse
 * DriveTest.await and StorageTest's row helpers to cover navigation, the download sheet, the
 * replace question, the back key and logout.
 */
package it.velnerex.printanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dropbox.core.android.AuthActivity;
import it.velnerex.printanywhere.fragment.DropboxClientFragment;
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
import standin.DropboxServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class DropboxTest extends AppTest {
    /**
     * 16 bytes. The replace test waits for the Downloads copy to reach this length.
     */
    static final byte[] PDF = "%PDF-1.4 dropbox".getBytes(StandardCharsets.US_ASCII);
    /**
     * The root listing: folders first, then files, each group by name.
     */
    static final List<String> ROOT = List.of("Bills", "work", "notes.txt", "report.pdf");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxServer server;
    private AndroidExplorer explorer;

    @Before
    public void serveFolder() throws Exception {
        folder.newFolder("work", "old");
        folder.newFolder("Bills");
        Files.write(folder.newFile("report.pdf").toPath(), PDF);
        folder.newFile("notes.txt");
        server = new DropboxServer(folder.getRoot());
        server.routeHttps();
        // Cleared so that no token from an earlier test is waiting when the activity next resumes.
        AuthActivity.result = null;
        explorer = startExplorer();
        // Stored in the explorer's private preferences before login opens the Dropbox row.
        explorer.getPreferences(Context.MODE_PRIVATE).edit().putString(DropboxClientFragment.PREF_HOST, server.host()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment dropbox() {
        return fragment(explorer, DropboxClientFragment.TAG);
    }

    private void awaitRows(List<String> rows) throws InterruptedException {
        DriveTest.await(() -> {
            // A missing list or adapter keeps the condition false while the listing loads.
            ListView list = dropbox().getView().findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && StorageTest.rows(dropbox()).equals(rows);
        });
    }

    /** From the Dropbox row: login, Dropbox's sign-in (played here as the Dropbox app would), back. */
    private void login() throws InterruptedException {
        // Row 4 of the side menu opens the Dropbox screen.
        pickMenuRow(explorer, 4);
        dropbox().getView().findViewById(R.id.login).performClick();
        // The login button starts the SDK's AuthActivity; any activities started before it are
        // skipped.
        assertNotNull(started(explorer, AuthActivity.class));
        // The token, secret and uid that sign-in hands back. The uid 42 is what the account menu
        // shows later.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "42");
        // Pausing and resuming acts as the return from sign-in, when the result set above is taken
        // up.
        controller.pause().resume();
        idle();
        awaitRows(ROOT);
    }

    @Test
    public void loginListsFolderAndPdfDownloadsToTheSheetAndPrints() throws Exception {
        login();
        StorageTest.click(dropbox(), "work");
        awaitRows(List.of("home", "back", "old"));
        StorageTest.click(dropbox(), "home");
        awaitRows(ROOT);
        StorageTest.click(dropbox(), "report.pdf");
        // The download ends in the sheet, and the file is read only once the sheet shows.
        DriveTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.print) != null);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(downloaded.toPath()));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.print).performClick();
        Intent print = started(explorer, PrintDialogActivity.class);
        assertEquals("report.pdf", print.getStringExtra("title"));
        try (InputStream in = explorer.getContentResolver().openInputStream(print.getData())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        sheet.findViewById(R.id.share).performClick();
        // The share request wraps the send intent, and its stream must be a content URI.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void backKeyClimbsThenClosesAndOtherTypesToast() throws Exception {
        login();
        StorageTest.click(dropbox(), "work");
        awaitRows(List.of("home", "back", "old"));
        StorageTest.click(dropbox(), "old");
        awaitRows(List.of("home", "back"));
        // The back key climbs one level, from old to work.
        pressBack(explorer);
        awaitRows(List.of("home", "back", "old"));
        // The back row in work returns to the root.
        StorageTest.click(dropbox(), "back");
        awaitRows(ROOT);
        StorageTest.click(dropbox(), "notes.txt");
        // Rows that are not PDFs only show a toast, with the same string as on Drive.
        assertEquals(explorer.getString(R.string.driveFile), ShadowToast.getTextOfLatestToast());
        pressBack(explorer);
        // Two presses at the root before the close question is the latest alert.
        pressBack(explorer);
        assertEquals(explorer.getString(R.string.d_chiusura),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pdfInDownloadsAsksBeforeReplacing() throws Exception {
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        downloaded.getParentFile().mkdirs();
        // The one-byte copy forces the replace question. Confirming it grows the file to the 16
        // bytes of PDF.
        Files.write(downloaded.toPath(), new byte[]{1});
        login();
        StorageTest.click(dropbox(), "report.pdf");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("report.pdf"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DriveTest.await(() -> downloaded.length() == PDF.length);

        // With the file gone from the server, the second download fails. The Downloads copy must
        // keep the bytes from the first download.
        assertTrue(new File(folder.getRoot(), "report.pdf").delete());
        StorageTest.click(dropbox(), "report.pdf");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DriveTest.await(() -> explorer.getString(R.string.download_fallito).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PDF, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void menuShowsTheAccountAndLogoutShowsLoginAgain() throws Exception {
        login();
        Menu menu = new PopupMenu(explorer, null).getMenu();
        explorer.getMenuInflater().inflate(R.menu.activity_main, menu);
        dropbox().onCreateOptionsMenu(menu, explorer.getMenuInflater());
        assertTrue(menu.findItem(R.id.account_menu).isVisible());
        // The title is the uid given at login.
        assertEquals("42", menu.findItem(R.id.account_mail).getTitle().toString());

        // Unlike Drive, logout here takes effect with no confirmation dialog.
        dropbox().onOptionsItemSelected(new RoboMenuItem(R.id.account_logout));
        idle();
        assertFalse(((DropboxClientFragment) dropbox()).isLogin());
        assertNotNull(dropbox().getView().findViewById(R.id.login));
        // The test never clears AuthActivity.result, so it still holds the login token. This
        // resume checks that the session does not come back.
        controller.pause().resume();
        idle();
        assertFalse(((DropboxClientFragment) dropbox()).isLogin());
    }
}
