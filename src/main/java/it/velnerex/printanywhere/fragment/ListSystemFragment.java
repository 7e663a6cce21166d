/*
 * Shows a file browser over the /sdcard tree in a ListView and lets the user print, preview or
 * share a tapped file. Each listing splits a directory's entries into folders and files, sorts
 * both groups, puts folders first and swaps in a new FileArrayAdapter; below /sdcard a home row
 * and a ".." row go on top. currentDir is shared by the tap handler built in onCreateView and the
 * BACK key handler set in onResume, which climbs one level per press and calls chiusura when it
 * can climb no further. Each file action also reports to an ADVManagerPA.
 */
package it.velnerex.printanywhere.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.ConfermaChiusura;
import it.velnerex.printanywhere.Managament;
import it.velnerex.printanywhere.R;
import it.velnerex.printanywhere.listView.FileArrayAdapter;
import it.velnerex.printanywhere.listView.Option;
import it.velnerex.printanywhere.printer.PrintDialogActivity;
import it.velnerex.printanywhere.util.ADVManagerPA;
import it.velnerex.printanywhere.util.DebugClass;
import it.velnerex.printanywhere.util.MySigCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListSystemFragment extends Fragment {
    /**
     * The bottom sheet from the latest file tap; each tap replaces it, and onDestroy dismisses
     * whichever one is still held.
     */
    private Dialog mBottomSheetDialog;
    /**
     * Root of browsing. Its path "/sdcard" is also compared as a literal string when deciding
     * whether to add the home and ".." rows, so the two must stay in step.
     */
    final File storageDir = new File("/sdcard");
    private FileArrayAdapter adapter;
    /**
     * Directory now listed; null until the first folder, ".." or home tap, and the BACK handler
     * treats null as being at the top and closes.
     */
    private File currentDir;
    Context context;
    /**
     * Stays null when the framework re-creates the fragment through the no-argument constructor;
     * the action handlers then build a fresh ADVManagerPA from the activity's presage instead.
     */
    private ADVManagerPA advManagerPA;
    public static final String TAG = ListSystemFragment.class.getSimpleName();

    private InterstitialAd inter;
    /**
     * Set by chiusura and read only by displayInterstitial together with BACK_PRESENT.
     */
    private boolean cliccatoBack = false;


    private String BACK;
    private String HOME;
    /**
     * False until chiusura has run once: the first close request shows the presage ad, and later
     * ones go to ConfermaChiusura.
     */
    private boolean BACK_PRESENT = false;


    /**
     * Public no-argument constructor that the framework uses when it re-creates the fragment;
     * onAttach then supplies context, while advManagerPA stays null.
     */
    public ListSystemFragment() {


    }

    public ListSystemFragment(Context context, ADVManagerPA advManagerPA) {
        this.context = context;
        this.advManagerPA = advManagerPA;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces any context passed to the constructor with the attaching activity; chiusura
        // later casts this value to AndroidExplorer.
        this.context = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null if the menu has no account_menu item, and the next call would then
        // throw, so the menu must already hold that item when this runs.
        MenuItem menuItem = menu.findItem(R.id.account_menu);
        menuItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private TextView myPath;
    private static final String ABOUT_AUTHORITY = "sdcard";
    private static final String ABOUT_SCHEME = "settings";

    public static final Uri ABOUT_URI =
            new Uri.Builder().scheme(ABOUT_SCHEME).authority(ABOUT_AUTHORITY)
                    .build();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        // Without this, onCreateOptionsMenu is never called and the account item stays visible.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.new_view, container, false);

        // On re-creation the saved user and path are read back; otherwise the user defaults to
        // "NewUser". onActivityCreated reads the same keys again.
        if (bundle != null) {
            mUser = bundle.getString(STATE_USER);
            actPath = bundle.getString(STATE_PATH);
        } else {
            mUser = "NewUser";
        }

        // Shadows the field: the adapters and the share chooser below use the application context,
        // which is why the chooser intent needs FLAG_ACTIVITY_NEW_TASK.
        final Context context = getActivity().getApplicationContext();


        final ListView lv = rootView.findViewById(android.R.id.list);
        myPath = rootView.findViewById(R.id.path);
        // Row data picks the action: "home" relists /sdcard, "Folder" and "back" list the row's
        // path, and anything else is handled as a file. A "home" row also reaches the file branch,
        // where the guard ahead of the MIME test lets it do nothing more.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                final Option o = adapter.getItem(i);
                if (o.getData().equals("home")) {
                    // Builds the same listing as the first one, so /sdcard gets no home or ".."
                    // rows and currentDir is set to the root.
                    File[] dirsHome = storageDir.listFiles();
                    currentDir = storageDir;
                    myPath.setText(getResources().getString(R.string.locazione) + storageDir.getPath());
                    List<Option> dirsHome2 = new ArrayList<Option>();
                    List<Option> filesHome2 = new ArrayList<Option>();
                    // listFiles returns null for a directory it cannot read; the loop then throws,
                    // and the catch leaves both lists empty, so an empty list is shown.
                    try {
                        for (File file : dirsHome) {
                            if (file.isDirectory()) {
                                // Adding a folder to the list
                                dirsHome2.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                            } else {
                                // Adding a file to the list
                                filesHome2.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Each group is sorted by Option's natural order, and then files are appended
                    // so that folders come first.
                    Collections.sort(dirsHome2);
                    Collections.sort(filesHome2);
                    dirsHome2.addAll(filesHome2);

                    // The field is replaced together with the ListView's adapter, because the tap
                    // handler reads rows through this field and must see the listing on screen.
                    adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dirsHome2);
                    lv.setAdapter(adapter);
                }

                //se è una cartella
                if (o.getData().equals("Folder") || o.getData().equals("back")) {
                    File[] dirs;
                    // For a ".." row this is the parent captured when that listing was built, so
                    // going up does not read currentDir.
                    String folder = o.getPath();
                    currentDir = new File(folder);
                    dirs = currentDir.listFiles();

                    myPath.setText(getResources().getString(R.string.locazione) + currentDir.getPath());
                    final List<Option> dir = new ArrayList<Option>();
                    final List<Option> fls = new ArrayList<Option>();
                    try {
                        for (File ff : dirs) {
                            if (ff.isDirectory()) {

                                // Adding a folder to the list
                                dir.add(new Option(ff.getName(), "Folder", ff.getAbsolutePath()));
                            } else {

                                // Adding a file to the list
                                fls.add(new Option(ff.getName(), "File Size: " + ff.length(), ff.getAbsolutePath()));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    Collections.sort(dir);
                    Collections.sort(fls);
                    Option home;
                    Option b;
                    // Example: currentDir /sdcard/Download gives a ".." row pointing at /sdcard,
                    // and tapping it lists /sdcard with neither extra row.
                    String path1 = currentDir.getParent();

                    b = new Option("..", "back", path1);
                    // The home row's name and path are both /sdcard and its data is "home", which
                    // the tap handler routes back to the root listing.
                    home = new Option(storageDir.getPath(), "home", storageDir.getPath());

                    dir.addAll(fls);
                    try {
                        if (!currentDir.getPath().equals("/sdcard")) {

                            // Outside /sdcard, index 0 is the home row and index 1 is "..", and
                            // both sit ahead of all entries. /sdcard itself lists its entries only.
                            dir.add(0, home);
                            dir.add(1, b);
                        }
                    } catch (Exception e) {

                    }
                    adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
                    lv.setAdapter(adapter);

                }
                //se è un file
                else if (!o.getData().equals("Folder")) {
                    String pathout = o.getPath();
                    final File path = new File(pathout);
                    // Example: /sdcard/Download/report.pdf gives the extension "pdf" and the type
                    // "application/pdf"; a name with no known extension gives a null type, which
                    // leads to the not-supported toast.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(path).toString());
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    // Rows whose data is "Folder", "back" or "home", or contains a dot, stop here.
                    // File rows carry "File Size: " plus a length, which has no dot, so they go on
                    // to the MIME check.
                    if (o.getData().equals("Folder") || o.getData().contains(".") || o.getData().equals("back") || o.getData().equals("home")) {
                        //può essere anche ignorato
                    } else if (mimetype != null) {
                        // Only these MIME types open the action sheet. A known type outside this
                        // list, such as application/zip, falls through with no message; only a
                        // null type shows the toast.
                        if (mimetype.equals("image/bmp") || mimetype.equals("text/css") || mimetype.equals("application/msword") || mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                                || mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template") || mimetype.equals("image/gif") || mimetype.equals("text/html") || mimetype.equals("image/jpeg")
                                || mimetype.equals("application/pdf") || mimetype.equals("image/png") || mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.template") || mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")
                                || mimetype.equals("application/vnd.ms-powerpoint") || mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") || mimetype.equals("application/postscript")
                                || mimetype.equals("application/rdf") || mimetype.equals("application/rtf") || mimetype.equals("text/sgml") || mimetype.equals("image/svg+xml") || mimetype.equals("image/tiff") || mimetype.equals("text/tab-separated-values")
                                || mimetype.equals("text/plain") || mimetype.equals("application/vnd.ms-excel") || mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") || mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template")
                                || mimetype.equals("application/xml")) {
                            // The sheet is inflated again on each tap and pinned to the bottom at
                            // full width; its three actions use path and mimetype from this tap.
                            View view2 = inflater.inflate(R.layout.bottom_sheet, null);

                            TextView print = view2.findViewById(R.id.print);
                            TextView anteprima = view2.findViewById(R.id.anteprima);
                            TextView share = view2.findViewById(R.id.share);
                            TextView nomefile = view2.findViewById(R.id.nomeFile);

                            mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            mBottomSheetDialog.setContentView(view2);
                            mBottomSheetDialog.setCancelable(true);
                            mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                            mBottomSheetDialog.show();
                            // The sheet header shows the tapped row's name.
                            nomefile.setText(o.getName());
                            print.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((AndroidExplorer) getActivity()).presage.Show(false, ListSystemFragment.this.getActivity());
                                    Intent printIntent = new Intent(getActivity(), PrintDialogActivity.class);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        Uri fileUri = FileProvider.getUriForFile(
                                                context,
                                                context.getApplicationContext()
                                                        .getPackageName() + ".provider", path);
                                        printIntent.setDataAndType(fileUri, mimetype);
                                    } else {
                                        printIntent.setDataAndType(Uri.fromFile(path), mimetype);
                                    }
                                    printIntent.putExtra("title", path.getName());
                                    startActivity(printIntent);
                                        // Cleared after the print activity is launched; chiusura
                                        // clears the same flag.
                                        Managament.setInterstitial(false);
                                    // The ad report runs after startActivity and all its
                                    // exceptions are swallowed, so an ad failure cannot stop a
                                    // print already under way.
                                    try {
                                        if (advManagerPA != null) {
                                            advManagerPA.Print();

                                        } else {
                                            if (((AndroidExplorer) ListSystemFragment.this.getActivity()).presage != null) {
                                                ADVManagerPA aadv = new ADVManagerPA(((AndroidExplorer) ListSystemFragment.this.getActivity()).presage);
                                                aadv.Print();
                                            }
                                        }

                                    }
                                        catch (Exception e){

                                        }
                                    }
                            });
                            anteprima.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Preview runs only when MySigCheck returns "B"; any other
                                    // result shows an alert instead, while the ad report below
                                    // still runs in both cases.
                                    if (MySigCheck.MySigCheck(getActivity()).equals("B")) {
                                        // The preview flag and the file are stored in Managament
                                        // before any viewer starts.
                                        Managament.setAnteprima(true);
                                        Managament.setGetFile(path);
                                        // PDFs go through Managament.startNewActivity with
                                        // PackageADOBE; every other type opens through a generic
                                        // ACTION_VIEW intent.
                                        if (mimetype.equals("application/pdf")) {
                                            Managament.startNewActivity(getActivity().getApplicationContext(), Managament.PackageADOBE, path, mimetype);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                                Uri fileUri = FileProvider.getUriForFile(
                                                        context,
                                                        context.getApplicationContext()
                                                                .getPackageName() + ".provider", path);
                                                intent.setDataAndType(fileUri, mimetype);
                                                // A content URI from FileProvider can only be read
                                                // by the receiving viewer with this read grant.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            } else {
                                                intent.setDataAndType(Uri.fromFile(path), mimetype);
                                            }
                                            // With no app able to view the type,
                                            // ActivityNotFoundException is caught and a no-preview
                                            // toast is shown.
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_anteprima), Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    } else {
                                        try {
                                            new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
                                                    .setTitle("Attenzione")
                                                    .setMessage(getResources().getString(R.string.crack))
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.cancel();
                                                            dialogInterface.dismiss();
                                                        }
                                                    }).show();
                                        } catch (Exception e) {

                                            // Exceptions while building or showing the alert are
                                            // only logged, so the ad report below still runs.
                                            Log.d(DropboxClientFragment.TAG, "Problema: " + e.getMessage());
                                        }

                                    }
                                    try {
                                        if (advManagerPA != null) {
                                            advManagerPA.Preview();

                                        } else {
                                            if (((AndroidExplorer) ListSystemFragment.this.getActivity()).presage != null) {
                                                ADVManagerPA aadv = new ADVManagerPA(((AndroidExplorer) ListSystemFragment.this.getActivity()).presage);
                                                aadv.Preview();
                                            }
                                        }

                                    }
                                         catch (Exception e){

                                        }
                                     }
                                 });
                            share.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                public void onClick(View view) {
                                    // Share computes the extension and the type again from the
                                    // row's path instead of reusing the ones captured from the
                                    // tap; on N and later the extension comes from the content
                                    // URI.
                                    File file = new File(o.getPath());
                                    String extension;
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        Uri fileUri = FileProvider.getUriForFile(
                                                context,
                                                context.getApplicationContext()
                                                        .getPackageName() + ".provider", file);
                                        extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());

                                    } else {
                                        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                                    }
                                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    // Empty recipient and CC arrays leave the addresses for the
                                    // user to fill in within the chosen app.
                                    String[] s = {""};
                                    String[] scc = {""};

                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    emailIntent.setData(Uri.parse(""));
                                    emailIntent.setType(mimetype);


                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, s);
                                    emailIntent.putExtra(Intent.EXTRA_CC, scc);

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        Uri fileUri = FileProvider.getUriForFile(
                                                context,
                                                context.getApplicationContext()
                                                        .getPackageName() + ".provider", file);
                                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri); // uri from FileProvider
                                    } else {
                                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                    }
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, ""); // body text

                                    // The chooser is started from the application context, which
                                    // needs FLAG_ACTIVITY_NEW_TASK; if no app can take the send,
                                    // the toast reports it.
                                    try {
                                        //start email intent
                                        Intent in2 = Intent.createChooser(emailIntent, "Send mail...");
                                        in2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(in2);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                    }
                                    try {
                                        if (advManagerPA != null) {
                                            advManagerPA.Share();

                                        } else {
                                            if (((AndroidExplorer) ListSystemFragment.this.getActivity()).presage != null) {
                                                ADVManagerPA aadv = new ADVManagerPA(((AndroidExplorer) ListSystemFragment.this.getActivity()).presage);
                                                aadv.Share();
                                            }
                                        }

                                    }
                                        catch (Exception e){

                                        }
                                    }
                            });

                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.supporto), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // First listing, shown before any tap: /sdcard itself, with folders first and no home or
        // ".." rows, while currentDir stays null.
        final File[] dirs = storageDir.listFiles();
        myPath.setText(getResources().getString(R.string.locazione) + storageDir.getPath());

        lv.setItemsCanFocus(true);
        final List<Option> dir = new ArrayList<Option>();
        final List<Option> fls = new ArrayList<Option>();
        try {
            for (File ff : dirs) {
                if (ff.isDirectory()) {

                    // Adding a folder to the list
                    dir.add(new Option(ff.getName(), "Folder", ff.getAbsolutePath()));
                } else {

                    // Adding a file to the list
                    fls.add(new Option(ff.getName(), "File Size: " + ff.length(), ff.getAbsolutePath()));
                }
            }
        } catch (Exception ignored) {
        }
        // Sorting the dir and file lists
        Collections.sort(dir);
        Collections.sort(fls);
        // Adding the directories first, so they are placed before the files
        dir.addAll(fls);
        adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
        lv.setAdapter(adapter);


        return rootView;

    }


    /**
     * Bundle keys shared by onSaveInstanceState and both restore paths.
     */
    final static String STATE_USER = "user";
    final static String STATE_PATH = "PATH";

    private String mUser;
    private String actPath;

    /**
     * Saves the user and the path under the keys read back in onCreateView and onActivityCreated.
     */
    @Override
        public void onSaveInstanceState(Bundle outstate) {
            super.onSaveInstanceState(outstate);
            outstate.putString(STATE_USER, mUser);
        outstate.putString(STATE_PATH, actPath);

        }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events, which is how BACK is
        // caught inside the fragment.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release of BACK acts, so one press moves up one level.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    ListView lv = v.findViewById(android.R.id.list);
                    // Before any tap currentDir is null, and BACK asks to close at once.
                    if (currentDir == null) {
                        chiusura(context);
                        return true;
                    } else {
                        String parent = currentDir.getParent();
                        if (parent == null) {
                            chiusura(context);
                            return true;
                        } else {

                            File[] dirs;

                            // currentDir takes the parent before the "/" test, so leaving /sdcard
                            // stores "/", and the next BACK finds no parent and calls chiusura
                            // again.
                            currentDir = new File(parent);
                            dirs = currentDir.listFiles();

                            myPath.setText(getResources().getString(R.string.locazione) + parent);
                            final List<Option> dir = new ArrayList<Option>();
                            final List<Option> fls = new ArrayList<Option>();
                            // Reaching "/" means the user walked above /sdcard: "/" is not listed,
                            // the close flow runs and the label is set back to /sdcard, while the
                            // list keeps what it showed.
                            if (parent.equals("/")) {

                                chiusura(context);
                                myPath.setText(getResources().getString(R.string.locazione) + storageDir);
                                return true;


                            } else {
                                dir.clear();
                                try {
                                    for (File ff : dirs) {
                                        if (ff.isDirectory()) {
                                            // Adding a folder to the list
                                            dir.add(new Option(ff.getName(), "Folder", ff.getAbsolutePath()));
                                        } else {
                                            // Adding a file to the list
                                            fls.add(new Option(ff.getName(), "File Size: " + ff.length(), ff.getAbsolutePath()));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                // Sorting the dir and file lists
                                Collections.sort(dir);
                                Collections.sort(fls);
                                // Adding the directories first, so they are placed before the files
                                Option home;
                                Option b;

                                // Rebuilds the listing the same way a folder tap does, home and
                                // ".." rows included outside /sdcard.
                                String path1 = currentDir.getParent();

                                b = new Option("..", "back", path1);
                                home = new Option(storageDir.getPath(), "home", storageDir.getPath());

                                dir.addAll(fls);
                                try {
                                    if (!currentDir.getPath().equals("/sdcard")) {

                                        dir.add(0, home);
                                        dir.add(1, b);
                                    }
                                }
                                catch (Exception e){

                                }
                                // This adapter is built with the activity, whereas the tap handler
                                // uses the application context.
                                adapter = new FileArrayAdapter(getActivity(), R.layout.second_explorer_row, dir);
                                lv.setAdapter(adapter);


                            }

                        }

                    }
                }

                // BACK is consumed on both down and up; other keys, such as volume, pass on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });


    }


    /**
     * First call shows the presage ad with its flag true; each later call, and any exception such
     * as a host that is not AndroidExplorer or a null presage, calls ConfermaChiusura.chiusura.
     * Example: the first BACK at the top shows the ad, and the second goes to ConfermaChiusura.
     */
    public void chiusura(Context context) {
        cliccatoBack = true;

            try {
                if(!BACK_PRESENT) {

                    ((AndroidExplorer) context).presage.Show(true, context);
                } else{
                    ConfermaChiusura.chiusura(context);

                }
                // Set after either path, so the next call takes the ConfermaChiusura branch; if
                // the cast or Show throws, this line is skipped and BACK_PRESENT keeps its old
                // value.
                BACK_PRESENT = true;
                Managament.setInterstitial(false);

            } catch (Exception e) {
                ConfermaChiusura.chiusura(context);
            }


    }

    /**
     * Whenever cliccatoBack is true this ends with BACK_PRESENT false and a call to
     * ConfermaChiusura.chiusura: a set flag is first reset, and the second test then passes. With
     * cliccatoBack false it does nothing.
     */
    private void displayInterstitial() {
        if ((BACK_PRESENT && cliccatoBack)) {
            if (DebugClass.Debug) {
                Log.i("alert", "già apparso");
            }
            BACK_PRESENT = false;
        }
        if (!BACK_PRESENT && cliccatoBack) {
            ConfermaChiusura.chiusura(context);
        }
    }


    /**
     * Restores the same two keys as onCreateView, so both restore paths agree after re-creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mUser = savedInstanceState.getString(STATE_USER);
            actPath = savedInstanceState.getString(STATE_PATH);
        }
    }


    /**
     * Dismissing the sheet here keeps its window from outliving the activity.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
        }
    }

    /**
     * Maps AdRequest error codes to short text. Any other code returns "".
     */
    private static String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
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




    /**
     * Holds one helper that returns a bitmap's size in bytes through Bitmap.getByteCount.
     */
    private class OldApiHelper {
        private int getBitmapSize(Bitmap input) {
            return input.getByteCount();
        }

    }
}
