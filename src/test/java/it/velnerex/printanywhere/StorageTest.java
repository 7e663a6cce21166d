/*
 * Drives the file screens over a small tree made before each test: folders zeta and alpha/inner,
 * files b.txt, A.pdf and alpha/x.zzz, plus the Download folder that AppTest places inside external
 * storage. The helpers read and click rows through the list's adapter, so rows off screen count
 * too, and they idle after each click so posted work finishes. Tests cover listing order and
 * navigation in the external and device browsers, the missing-storage alert, closing from the top,
 * and the file sheet's print, preview and share actions down to the intents these start.
 */
package it.velnerex.printanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import it.velnerex.printanywhere.fragment.ListExternalFragment;
import it.velnerex.printanywhere.fragment.ListLocalFragment;
import it.velnerex.printanywhere.fragment.ListSystemFragment;
import it.velnerex.printanywhere.listView.FileArrayAdapter;
import it.velnerex.printanywhere.listView.Option;
import it.velnerex.printanywhere.printer.PrintDialogActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StorageTest extends AppTest {
    /**
     * Starts with the PDF header bytes; the print test checks that the Base64 the print page reads
     * decodes back to exactly these bytes.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
    private File storage;

    @Before
    public void fillStorage() throws IOException {
        // JUnit runs AppTest's @Before first, so this already points at the moved storage root
        // that holds Download.
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "zeta").mkdirs();
        new File(storage, "alpha/inner").mkdirs();
        write(new File(storage, "b.txt"), "text".getBytes(StandardCharsets.US_ASCII));
        write(new File(storage, "A.pdf"), PDF);
        write(new File(storage, "alpha/x.zzz"), new byte[1]);
    }

    /**
     * Makes missing parent folders first, so a nested path works in any order of creation; the
     * stream is closed even when the write throws.
     */
    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Builds each row with getView and a null convertView, so every row the adapter holds is read,
     * not only those laid out; each row must be a TextView.
     */
    static List<String> rows(Fragment fragment) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            names.add(row.getText().toString());
        }
        return names;
    }

    static void click(Fragment fragment, String name) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The name must be listed: indexOf gives -1 otherwise, and getView fails on that position.
        int i = rows(fragment).indexOf(name);
        // The position doubles as the id, and the view passed is freshly built rather than one
        // attached to the list.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private Fragment openExternal(AndroidExplorer explorer) {
        // Row 2 of the side menu opens the external storage browser.
        pickMenuRow(explorer, 2);
        return fragment(explorer, ListExternalFragment.TAG);
    }

    /** Opens the sheet of A.pdf in external storage. */
    private Dialog sheet(AndroidExplorer explorer) {
        // The sheet that the click on A.pdf opens is the most recent dialog.
        click(openExternal(explorer), "A.pdf");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void externalStorageListsFoldersFirstThenFilesEachSorted() {
        AndroidExplorer explorer = startExplorer();
        Fragment external = openExternal(explorer);
        // Folders come before files and each group sorts ignoring case, giving alpha, Download,
        // zeta; a case-sensitive order would put Download first, since 'D' is 68 and 'a' is 97.
        assertEquals(List.of("alpha", "Download", "zeta", "A.pdf", "b.txt"), rows(external));
        click(external, "alpha");
        // Inside a folder the first row is the storage root path and the second the parent row,
        // followed by the folder's contents.
        assertEquals(List.of(storage.getPath(), "..", "inner", "x.zzz"), rows(external));
        click(external, "..");
        assertEquals(List.of("alpha", "Download", "zeta", "A.pdf", "b.txt"), rows(external));
        // Back at the storage root closes instead of listing the folder above it.
        pressBack(explorer);
        assertEquals(List.of("alpha", "Download", "zeta", "A.pdf", "b.txt"), rows(external));
        // A key other than back is left unhandled by the browser's view.
        assertFalse(external.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void localRowIsTheSameBrowserUnderItsOwnTag() {
        AndroidExplorer explorer = startExplorer();
        // Row 0 opens the local browser, which lists the same storage root as the external one.
        pickMenuRow(explorer, 0);
        Fragment local = fragment(explorer, ListLocalFragment.TAG);
        assertTrue(local instanceof ListLocalFragment && local.isVisible());
        assertEquals(List.of("alpha", "Download", "zeta", "A.pdf", "b.txt"), rows(local));
    }

    @Test
    public void unreadableExternalStorageAlertSwitchesToDeviceStorage() throws IOException {
        // Reverse path order puts each child before its parent, so the tree is deleted bottom-up
        // and the root itself goes last.
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(storage.toPath())) {
            walk.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        AndroidExplorer explorer = startExplorer();
        pickMenuRow(explorer, 2);
        // With the storage root gone, picking the external row brings the no_sd alert instead of a
        // list.
        AlertDialog noSd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(explorer.getString(R.string.no_sd), shadowOf(noSd).getMessage().toString());
        noSd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fragment(explorer, ListSystemFragment.TAG).isVisible());
        ListView actions = explorer.findViewById(R.id.actions);
        // Row 1, Device storage, takes the pressed background, marking it as the current row.
        assertEquals(R.drawable.list_pressed_holo_light, shadowOf(actions.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void deviceStorageOpensFoldersAndClimbsWithHomeParentAndBack() {
        AndroidExplorer explorer = startExplorer();
        Fragment device = fragment(explorer, ListSystemFragment.TAG);
        ListView list = device.getView().findViewById(android.R.id.list);
        File alpha = new File(storage, "alpha");
        ((FileArrayAdapter) list.getAdapter()).add(new Option("alpha", "Folder", alpha.getPath()));
        click(device, "alpha");
        // Opening a folder shows a home row "/sdcard" and a parent row above its contents.
        assertEquals(List.of("/sdcard", "..", "inner", "x.zzz"), rows(device));
        click(device, "inner");
        // An empty folder still shows the home and parent rows.
        assertEquals(List.of("/sdcard", ".."), rows(device));
        click(device, "..");
        assertEquals(List.of("/sdcard", "..", "inner", "x.zzz"), rows(device));
        // Back climbs one level, to the storage root, which still has a parent row and lists
        // alpha.
        pressBack(explorer);
        assertEquals("..", rows(device).get(1));
        assertTrue(rows(device).contains("alpha"));
        // The home row returns to the empty top view and its location label.
        click(device, "/sdcard");
        assertEquals(List.of(), rows(device));
        assertEquals("Location: /sdcard", ((TextView) device.getView().findViewById(R.id.path)).getText().toString());
    }

    @Test
    public void backAtTheTopOfDeviceStorageRunsTheClosingFlow() {
        AndroidExplorer explorer = startExplorer();
        // The first back at the top shows no dialog; only the second brings up the closing prompt.
        pressBack(explorer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pressBack(explorer);
        assertEquals(explorer.getString(R.string.d_chiusura),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void supportedFileOpensTheSheetAndUnknownTypeShowsToast() {
        AndroidExplorer explorer = startExplorer();
        Dialog sheet = sheet(explorer);
        assertTrue(sheet.isShowing());
        assertEquals("A.pdf", ((TextView) sheet.findViewById(R.id.nomeFile)).getText().toString());
        Fragment external = fragment(explorer, ListExternalFragment.TAG);
        click(external, "alpha");
        // The zzz extension is not supported, so a toast appears instead of the sheet.
        click(external, "x.zzz");
        assertEquals(explorer.getString(R.string.supporto), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printHandsTheDocumentToCloudPrintsPage() throws Exception {
        AndroidExplorer explorer = startExplorer();
        sheet(explorer).findViewById(R.id.print).performClick();
        // Passes over any other activity started on the way to the print screen.
        Intent print = started(explorer, PrintDialogActivity.class);
        assertEquals(2, (int) ReflectionHelpers.getField(explorer.presage, "clicks"));
        // A content URI, not a file path, carries the document to the print screen.
        assertEquals("content", print.getData().getScheme());
        assertEquals("application/pdf", print.getType());
        assertEquals("A.pdf", print.getStringExtra("title"));

        // Built from the intent the explorer sent, so the print screen reads the same data, type
        // and title extra.
        PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
        // The WebView is the first child of the activity's content frame.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(dialog.getString(R.string.url_cloud_print_dialog), shadowOf(web).getLastLoadedUrl());
        // The page reaches the app through the JavaScript interface named AndroidPrintDialog; the
        // test calls its methods by name, as the page's script would.
        Object page = shadowOf(web).getJavascriptInterface("AndroidPrintDialog");
        assertEquals("application/pdf", ReflectionHelpers.callInstanceMethod(page, "getType"));
        assertEquals("A.pdf", ReflectionHelpers.callInstanceMethod(page, "getTitle"));
        String content = ReflectionHelpers.callInstanceMethod(page, "getContent");
        // getContent hands over the file as Base64, which must decode to the bytes written in
        // fillStorage.
        assertArrayEquals(PDF, Base64.decode(content, Base64.DEFAULT));
        ReflectionHelpers.callInstanceMethod(page, "onPostMessage",
                ReflectionHelpers.ClassParameter.from(String.class, "cp-dialog-on-close"));
        // The close message posted by the page finishes the print screen.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void previewStaysBehindTheSignatureCheck() {
        AndroidExplorer explorer = startExplorer();
        Dialog sheet = sheet(explorer);
        // Void matches no started activity, so this drains every intent started so far and returns
        // null, leaving the later check to see only what the preview starts.
        assertNull(started(explorer, Void.class));
        sheet.findViewById(R.id.anteprima).performClick();
        // Preview brings up the crack alert instead of opening a viewer.
        assertEquals(explorer.getString(R.string.crack),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted(explorer));
    }

    @Test
    public void pdfViewerOpensTheFileWhenInstalledElseItsStorePage() {
        File pdf = new File(storage, "A.pdf");
        // No Reader is installed yet, so the call opens its store page instead.
        Managament.startNewActivity(RuntimeEnvironment.getApplication(), Managament.PackageADOBE, pdf, "application/pdf");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + Managament.PackageADOBE), store.getData());

        PackageInfo reader = new PackageInfo();
        reader.packageName = Managament.PackageADOBE;
        // Installing the package alone yields no launch intent; a launcher activity with a MAIN
        // and LAUNCHER filter is also needed before getLaunchIntentForPackage returns one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(reader);
        ComponentName main = new ComponentName(Managament.PackageADOBE, "Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main,
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Managament.startNewActivity(RuntimeEnvironment.getApplication(), Managament.PackageADOBE, pdf, "application/pdf");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Managament.PackageADOBE, view.getPackage());
        // A content scheme shows the FileProvider branch ran, which needs SDK N or later in the
        // test environment.
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void shareSendsTheFileProviderUriInAMailChooser() {
        AndroidExplorer explorer = startExplorer();
        sheet(explorer).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser whose EXTRA_INTENT carries the actual ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream is a content URI whose path ends with the shared file's name.
        assertTrue(stream.getPath().endsWith("/A.pdf"));
    }
}
