/*
 * Presents the primary external storage as a browsable list and, for files whose MIME type is on a
 * fixed list, opens a bottom sheet offering print, preview and share. onCreateView checks the
 * storage, stores the result in the "configCloud" preference, shows the root listing and installs
 * the item-click listener. The back-key listener set in onResume walks up from the same directory.
 * Every listing is built the same way: entries are split into folders and files, each group is
 * sorted, and the files are appended after the folders. The click and back handlers share
 * currentDir, sdcard and adapter. After each sheet action the use is reported through
 * ADVManagerPA.
 */
package it.velnerex.printanywhere.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.ConfermaChiusura;
import it.velnerex.printanywhere.Managament;
import it.velnerex.printanywhere.R;
import it.velnerex.printanywhere.blur.ScrollableImageView;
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

/**
 * Fragment whose listings are rebuilt from scratch on every navigation step, so the only
 * navigation state kept between events is currentDir and the adapter last set on the list.
 */
public class ListExternalFragment extends Fragment {
    /**
     * Also used as the log tag when alertNoSd fails to update the host's highlighted position.
     */
    public final static String TAG = "ListExternalFragment";

    /** The scheme part for this fragment's URI. */
    private final static String ABOUT_SCHEME = "settings";
    /** The authority part for this fragment's URI. */
    private final static String ABOUT_AUTHORITY = "external";

    /** The content URI for this fragment */
    public final static Uri ABOUT_URI = new Uri.Builder().scheme(ABOUT_SCHEME)
            .authority(ABOUT_AUTHORITY).build();

    /**
     * Set by the two-argument constructor and replaced in onAttach by the attaching activity, so
     * dialogs built from it get an activity context.
     */
    Context context;

    /**
     * Bundle key for actPath in onSaveInstanceState and the two restore points.
     */
    static final String STATE_PATH = "PATH";
    private String mUser;
    /**
     * Only round-trips through the saved state under STATE_PATH.
     */
    private String actPath;
    /**
     * Bundle key for mUser in the saved instance state.
     */
    static final String STATE_USER = "user";
    /**
     * Read when choosing mCurrentInternalPath; while it is null the storage root is chosen.
     */
    private File mSelectedDir;
    private View headerView;
    private LruCache<String, Bitmap> bitmapsCache;
    private float alpha;
    private static int TOP_HEIGHT = 700;
    private Dialog mBottomSheetDialog;
    private ImageView mNormalImage;
    private ScrollableImageView mBlurredImageHeader;
    private ImageView mBlurredImage;
    private InterstitialAd inter;
    Bundle newBundy = new Bundle();
    /**
     * Starts as the SECONDARY_STORAGE environment value but is overwritten in onCreateView with
     * the primary storage root. From then on it is the path compared against to hide the home and
     * ".." rows and to decide that back should close.
     */
    private String sdcard = System.getenv("SECONDARY_STORAGE");
    private TextView myPath;
    /**
     * Null until a folder, ".." or home row is clicked; the back handler treats null as still
     * being at the root.
     */
    private File currentDir;
    /**
     * Replaced on every listing; the click listener looks items up by position in whichever
     * adapter is current.
     */
    private FileArrayAdapter adapter;
    private String HOME;
    private String BACK;
    private File file;
    private boolean stampa = false;
    ListView lv;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    BroadcastReceiver mExternalStorageReceiver;
    /**
     * Set whenever back leads to chiusura; displayInterstitial reads it together with
     * BACK_PRESENT.
     */
    private boolean cliccatoBack = false;
    private static final String BLURRED_IMG_PATH = "blurred_image.png";
    private String mCurrentInternalPath;
    private String mCurrentSDcardPath;
    /**
     * False until chiusura first runs, so the first close attempt shows the presage ad and later
     * ones go to ConfermaChiusura.
     */
    private boolean BACK_PRESENT = false;
    private boolean external = false;
    private ImageView mPubblicitaImage;
    private ADVManagerPA advManagerPA;

    /**
     * No-argument constructor for the framework's re-creation of the fragment. In that case
     * context comes from onAttach and advManagerPA stays null, so ad reporting falls back to the
     * activity's presage.
     */
    public ListExternalFragment() {
    }

    /**
     * Keeps an ads manager that print, preview and share report to, and that is handed on to
     * ListSystemFragment in alertNoSd.
     */
    public ListExternalFragment(Context context,ADVManagerPA advManagerPA) {
        this.context = context;
        this.advManagerPA= advManagerPA;
    }


    @Override
    public void onAttach(Activity activity) {


        super.onAttach(activity);
        // Takes the attaching activity as context; chiusura later casts it to AndroidExplorer.
        context = activity;
    }

    /**
     * Hides the account entry while this list is shown. The host must already have inflated
     * account_menu, because findItem's result is used without a null check.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.findItem(R.id.account_menu).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup container, Bundle savedInstanceState) {

        // Call via super first
        super.onCreateView(inflate, container, savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);


        View view = inflate.inflate(R.layout.new_view, container, false);


        // Restores the user and path after re-creation; onActivityCreated repeats the same restore
        // afterwards.
        if (savedInstanceState != null) {
            mUser = savedInstanceState.getString(STATE_USER);
            actPath = savedInstanceState.getString(STATE_PATH);

        } else {
            // A fresh start has no saved user, so a fixed default name is used.
            mUser = "NewUser";



        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        myPath = view.findViewById(R.id.path);


        // This local hides the field of the same name, so the field is never touched by this
        // check.
        boolean mExternalStorageAvailable = false;
        // From here on sdcard is the primary external storage root, whatever SECONDARY_STORAGE
        // held.
        sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();


        if (sdcard == null) {
            mExternalStorageAvailable = false;

        } else {
            mExternalStorageAvailable = true;

        }


        // Without storage the user is told, and "configCloud" is recorded as false for other
        // screens that read the preference.
        if (mExternalStorageAvailable == false) {
            alertNoSd();
            prefs.edit().putBoolean("configCloud", false).apply();

        }

        if (mExternalStorageAvailable) {
            final File direct = new File(sdcard);


            // listFiles returns null when the root cannot be read or is not a directory, which is
            // treated the same as having no storage.
            if (direct.listFiles() == null) {
                alertNoSd();
                prefs.edit().putBoolean("configCloud", false).apply();

            } else {
                prefs.edit().putBoolean("configCloud", true).apply();
                // Application context used by the adapters, FileProvider and the share chooser
                // inside the listeners; it hides the field context.
                final Context context = getActivity().getApplicationContext();


                // Local list used by the click listener and the initial listing; the field lv is
                // not set here.
                final ListView lv = view.findViewById(android.R.id.list);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    // Each row's data string picks the action: "home" relists the root, "Folder"
                    // and "back" open that path, and file rows carry "File Size: N" and go to the
                    // MIME check. The three ifs are independent, so a home row also enters the
                    // second block.
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {


                        // Looked up in the adapter current at click time, which matches the rows
                        // the user sees.
                        final Option o = adapter.getItem(position);

                        if (o.getData().equals("home")) {
                            // Home relists the root exactly as the first listing does, with no
                            // home or ".." rows.
                            java.io.File[] files = direct.listFiles();
                            currentDir = direct;
                            myPath.setText(getResources().getString(R.string.locazione) + direct.getPath());

                            List<Option> dir = new ArrayList<Option>();
                            List<Option> fls = new ArrayList<Option>();
                            try {
                                // If listFiles returned null, the loop throws, the catch below
                                // swallows it, and the list becomes empty.
                                for (java.io.File file : files) {
                                    if (file.isDirectory()) {
                                        //usare le stringhe in values xml per le differenti lingue
                                        dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                                    } else {
                                        fls.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                                    }
                                }
                            } catch (Exception e) {

                            }
                            // Folders and files are sorted separately by Option's ordering, so
                            // after addAll every folder comes before every file.
                            Collections.sort(dir);
                            Collections.sort(fls);

                            dir.addAll(fls);

                            adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
                            lv.setAdapter(adapter);

                        }


                        //apre la finesrta del prePrint
                        if (!o.getData().equals("Folder") && !o.getData().equals("back")) {

                            String file_path = o.getPath();
                            final File path = new File(file_path);
                            //open dialog

                            boolean supportedMime = false;

                            // The extension is read from the file URI string and mapped to a MIME
                            // type; for example, "/sdcard/docs/report.pdf" gives "pdf" and then
                            // "application/pdf".
                            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(path).toString());
                            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                            final ImageView imageButton = view.findViewById(R.id.img);
                            // Home rows end here and do nothing. File rows carry "File Size: N",
                            // which contains no dot, and go on to the MIME check.
                            if (o.getData().equals("Folder") || o.getData().contains(".") || o.getData().equals("back") || o.getData().equals("home")) {


                            } else if (mimetype != null) {
                                // Allow-list of printable types. A known type not in the list sets
                                // no flag and nothing happens; an unknown extension, where
                                // mimetype is null, gets the "supporto" toast instead.
                                if (mimetype.equals("image/bmp")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("text/css")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/msword")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("image/gif")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("text/html")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("image/jpeg")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/pdf")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("image/png")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.template")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.ms-powerpoint")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/postscript")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/rdf")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/rtf")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("text/sgml")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("image/svg+xml")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("image/tiff")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("text/tab-separated-values")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("text/plain")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.ms-excel")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
                                    supportedMime = true;
                                } else if (mimetype.equals("application/xml")) {
                                    supportedMime = true;
                                }


                                if (supportedMime) {
                                    // Final copy so the anonymous button listeners can read the
                                    // type.
                                    final String finalMimetype = mimetype;
                                    View contentView = inflate.inflate(R.layout.bottom_sheet, null);
                                    TextView mPrintButton = contentView.findViewById(R.id.print);
                                    TextView mPreviewButton = contentView.findViewById(R.id.anteprima);
                                    TextView mShareButton = contentView.findViewById(R.id.share);
                                    TextView mNomeFile = contentView.findViewById(R.id.nomeFile);
                                    // Stored in a field so onDestroy can dismiss it if the
                                    // fragment goes away while it is open.
                                    mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                                    mBottomSheetDialog.setContentView(contentView);
                                    mBottomSheetDialog.setCancelable(true);
                                    // Full width and bottom gravity make the dialog sit as a sheet
                                    // along the bottom edge; these are set after setContentView so
                                    // the window already exists.
                                    mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                                    mBottomSheetDialog.show();
                                    mNomeFile.setText(o.getName());
                                    mPrintButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((AndroidExplorer) (getActivity())).presage.Show(false,getActivity());
                                            Intent intent = new Intent(getActivity(), PrintDialogActivity.class);

                                            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", path)
                                                    : Uri.fromFile(path);
                                            intent.setDataAndType(uri, finalMimetype);
                                            intent.putExtra("title", path.getName());
                                            startActivity(intent);
                                            // Clears the interstitial flag in Managament after the
                                            // print activity is launched.
                                            Managament.setInterstitial(false);
                                            // Ad reporting prefers the injected manager and
                                            // otherwise wraps the activity's presage. Any
                                            // exception is swallowed so a failure here cannot undo
                                            // the print launch.
                                            try {
                                                if (advManagerPA != null) {
                                                    advManagerPA.Print();
                                                } else if (((AndroidExplorer) (getActivity())).presage != null) {
                                                    new ADVManagerPA(((AndroidExplorer) (getActivity())).presage).Print();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });


                                    mPreviewButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Preview runs only when MySigCheck returns "B"; any
                                            // other result shows the R.string.crack dialog
                                            // instead.
                                            if (MySigCheck.MySigCheck(getActivity()).equals("B")) {
                                                // Records the preview mode and target file in
                                                // Managament before any viewer is started.
                                                Managament.setAnteprima(true);
                                                Managament.setGetFile(path);

                                                // PDFs go to Managament.startNewActivity with
                                                // Managament.PackageADOBE; every other type goes
                                                // through a plain ACTION_VIEW intent.
                                                if (finalMimetype.equals("application/pdf")) {
                                                    Managament.startNewActivity(getActivity().getApplicationContext(), Managament.PackageADOBE, path, finalMimetype);
                                                } else {

                                                    Intent intent = new Intent(Intent.ACTION_VIEW);


                                                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                            FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", path)
                                                            : Uri.fromFile(path);


                                                    intent.setDataAndType(uri, finalMimetype);
                                                    // The read grant lets the external viewer open the
                                                    // content URI built for Android N and later.
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                    try {



                                                        // With no viewer installed for the type,
                                                        // ActivityNotFoundException is caught and a short
                                                        // toast is shown instead.
                                                        startActivity(intent);


                                                    } catch (ActivityNotFoundException e) {

                                                        Toast.makeText(getActivity(),getResources().getString(R.string.no_anteprima), Toast.LENGTH_SHORT).show();


                                                    }
                                                }
                                            } else {
                                                try {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setIcon(R.drawable.ic_launcher)
                                                            .setTitle("Attenzione")
                                                            .setMessage(getResources().getString(R.string.crack))
                                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Either call alone closes the dialog; both run on
                                                                    // Ok.
                                                                    dialog.cancel();
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } catch (Exception e) {
                                                    // Failures building the dialog are only logged,
                                                    // under DropboxClientFragment's tag.
                                                    Log.d(DropboxClientFragment.TAG, "Problema: " + e.getMessage());
                                                }
                                            }
                                            // The preview is reported to the ads manager whether
                                            // or not the check above passed.
                                            try {
                                                if (advManagerPA != null) {
                                                    advManagerPA.Preview();
                                                } else if (((AndroidExplorer) (getActivity())).presage != null) {
                                                    new ADVManagerPA(((AndroidExplorer) (getActivity())).presage).Preview();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    mShareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {


                                            // Rebuilt from the row's path rather than reusing the
                                            // File captured for print and preview.
                                            File share_file = new File(o.getPath());


                                            String extension;

                                            // On N and later the extension is read from the
                                            // FileProvider URI string, and on older versions from
                                            // the file URI. Both end in the file name.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", share_file);
                                                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                            } else {
                                                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(share_file).toString());
                                            }

                                            // The sheet only opens for allow-listed types derived
                                            // from this same file, so this lookup gives the same
                                            // type as before.
                                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);


                                            // Empty recipient lists, so the user fills in
                                            // addresses in the chosen app.
                                            String[] TO = {""};
                                            String[] CC = {""};


                                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                            // The share is started from the application context,
                                            // which has no task of its own, so
                                            // FLAG_ACTIVITY_NEW_TASK is required.
                                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            emailIntent.setData(Uri.parse(""));
                                            emailIntent.setType(mime);

                                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                                            emailIntent.putExtra(Intent.EXTRA_CC, CC);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", share_file);

                                                // The attachment is passed the same way as for
                                                // print: a content URI on N and later, a file URI
                                                // before.
                                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                            } else {

                                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share_file));

                                            }
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                                            try {
                                                // The chooser wraps the send intent and needs its
                                                // own NEW_TASK flag because context.startActivity is
                                                // called on the application context.
                                                Intent fintent = Intent.createChooser(emailIntent, "Send mail...");
                                                fintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(fintent);


                                            } catch (android.content.ActivityNotFoundException ex) {
                                                // Shown when no app can handle ACTION_SEND for this
                                                // type.
                                                Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                            }
                                            // Share is reported the same way as print and preview,
                                            // with errors ignored.
                                            try {
                                                if (advManagerPA != null) {
                                                    advManagerPA.Share();
                                                } else if (((AndroidExplorer) (getActivity())).presage != null) {
                                                    new ADVManagerPA(((AndroidExplorer) (getActivity())).presage).Share();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            } else
                                Toast.makeText(getActivity(), getResources().getString(R.string.supporto), Toast.LENGTH_LONG).show();


                        }


                        // Opens a folder or, for "..", the parent that was stored in the row when
                        // the listing was built.
                        if (o.getData().equals("Folder") || o.getData().equals("back")) {
                            try {
                                // currentDir is updated before listing so that the back-key
                                // handler and the root comparison below see the new directory.
                                currentDir = new File(o.getPath());
                                java.io.File[] files = currentDir.listFiles();

                                myPath.setText(getResources().getString(R.string.locazione) + currentDir.getPath());

                                List<Option> dir = new ArrayList<Option>();
                                List<Option> fls = new ArrayList<Option>();
                                try {
                                    for (java.io.File file : files) {
                                        if (file.isDirectory()) {
                                            //usare le stringhe in values xml per le differenti lingue
                                            dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                                        } else {
                                            fls.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                                        }
                                    }
                                } catch (Exception e) {

                                }
                                Collections.sort(dir);
                                Collections.sort(fls);
                                // Parent for the ".." row; it is null when currentDir is the
                                // filesystem root.
                                String parcorso = currentDir.getParent();

                                // The ".." row points at the parent and the home row at the
                                // storage root, and both use the data strings the click listener
                                // dispatches on.
                                Option op = new Option("..", "back", parcorso);
                                Option opHome = new Option(direct.getPath(), "home", direct.getPath());

                                dir.addAll(fls);
                                // home and back entries are only shown below the storage root
                                if (!currentDir.getPath().equals(sdcard)) {
                                    dir.add(0, opHome);
                                    dir.add(1, op);
                                }
                                adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
                                lv.setAdapter(adapter);

                                if (o.getPath() == null) {
                                    getActivity().finish();
                                }

                            } catch (NullPointerException e) {
                            }
                        }

                    }
                });

                // Receiver meant to call updateExternalStorageState on the mount and removal
                // broadcasts listed in the filter below.
                mExternalStorageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (DebugClass.Debug)
                            Log.i("test", "Storage: " + intent.getData());
                        updateExternalStorageState();
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                // Uses the selected directory only if storage is mounted and the directory lies
                // outside the primary storage root; otherwise the root is used.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && mSelectedDir != null && !mSelectedDir.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    mCurrentInternalPath = mSelectedDir.getAbsolutePath();
                } else {
                    mCurrentInternalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // An SD path stored in mCurrentSDcardPath takes priority over the storage root as
                // the value of sdcard.
                if (mCurrentSDcardPath != null) {
                    sdcard = mCurrentSDcardPath;
                } else {

                    sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                // Initial root listing, built like the home branch, with no home or ".." rows.
                if (sdcard != null) {
                    java.io.File[] files = direct.listFiles();
                    myPath.setText(getResources().getString(R.string.locazione) + direct.getPath());

                    List<Option> dir = new ArrayList<Option>();
                    List<Option> fls = new ArrayList<Option>();
                    try {
                        for (java.io.File file : files) {
                            if (file.isDirectory()) {
                                dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                            } else {
                                fls.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                            }
                        }
                    } catch (Exception e) {
                    }
                    Collections.sort(dir);
                    Collections.sort(fls);
                    dir.addAll(fls);
                    adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
                    lv.setAdapter(adapter);
                }
            }
        }


        return view;
    }

    /**
     * Non-cancelable alert, so the only way out is Ok, which swaps this list for
     * ListSystemFragment and moves the host's highlight to position 1.
     */
    public void alertNoSd() {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.attenzione))
                .setMessage(R.string.no_sd)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {


                        try {

                            // The fragment manager is searched by ListSystemFragment's tag so an
                            // existing instance is reused.
                            final String tag = ListSystemFragment.TAG;
                            android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
                            // Falls back to this fragment's own manager if the activity's is null.
                            if (fragmentManager == null) {
                                fragmentManager = getFragmentManager();
                            }
                            android.app.FragmentTransaction ft = fragmentManager.beginTransaction();

                            android.app.Fragment fragment = fragmentManager.findFragmentByTag(tag);

                            if (fragment == null) {
                                // A new instance gets the same context and ads manager this
                                // fragment holds.
                                fragment = new ListSystemFragment(context, advManagerPA);

                            }


                            if (fragment.isAdded()) {
                                // if the fragment is already in container
                                ft.show(fragment);

                            } else {
                                // fragment needs to be added to frame container
                                ft.replace(R.id.content, fragment, tag);
                            }
                            ft.replace(R.id.content, fragment, tag);
                            // The fade applies to whichever operation was queued; any failure in
                            // the whole swap is swallowed.
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.commit();

                        } catch (Exception e) {
                        }


                        try {


                            ((AndroidExplorer) (getActivity())).setItemColorPosition(1);

                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());

                        }


                    }
                }).show();

    }

    @Override
    public void onResume() {
        // The key listener is installed on every resume, replacing the previous one.
        super.onResume();
        // The root view must be focusable and hold focus, or it never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Navigation runs only on key release, so one press moves exactly one level.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    // The list is looked up in the fragment's root view, which received the key.
                    ListView list = v.findViewById(android.R.id.list);

                    // currentDir is null until a folder or home is opened, and is the storage root
                    // after home or ".." up to it. The root listing is showing then, so back closes.
                    if (currentDir == null || currentDir.getPath().equals(sdcard)) {
                        cliccatoBack = true;

                        chiusura(context);
                    } else {
                        // A null parent means currentDir is the filesystem root, so back closes as
                        // well.
                        String parcorso = currentDir.getParent();
                        if (parcorso == null) {

                            cliccatoBack = true;
                            chiusura(context);


                        } else {
                            // f is the directory to show next and home is the storage root, used
                            // for the home row.
                            File f = new File(parcorso);
                            File home = new File(sdcard);
                            java.io.File[] files = f.listFiles();
                            myPath.setText(getResources().getString(R.string.locazione) + parcorso);

                            List<Option> dir = new ArrayList<Option>();
                            List<Option> fls = new ArrayList<Option>();

                            // currentDir moves up before the check below, so it has already
                            // changed even when the fragment closes instead of listing.
                            currentDir = f;
                            // Going up into "/storage" or "/" would leave the storage area, so
                            // back closes and the label is reset to the root. For example, from
                            // /storage/emulated the parent is "/storage" and chiusura runs.
                            if (parcorso.equals("/storage") || parcorso.equals("/")) {
                                cliccatoBack = true;
                                chiusura(context);
                                myPath.setText(getResources().getString(R.string.locazione) + sdcard);


                            } else {

                                dir.clear();
                                try {
                                    for (java.io.File file : files) {
                                        if (file.isDirectory()) {
                                            dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                                        } else {
                                            fls.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                Collections.sort(dir);
                                Collections.sort(fls);

                                // The parent of the directory now shown becomes the target of its
                                // ".." row.
                                String parcorFinal = f.getParent();

                                Option op1 = new Option("..", "back", parcorFinal);

                                Option opHome = new Option(home.getPath(), "home", home.getPath());

                                dir.addAll(fls);

                                try {
                                    // home and back entries are only shown below the storage root
                                    if (!currentDir.getPath().equals(sdcard)) {
                                        dir.add(0, opHome);
                                        dir.add(1, op1);
                                    }
                                } catch (Exception e) {
                                }
                                // Built with the activity as context and set on the list found in
                                // the view, not on the adapter field's previous list.
                                adapter = new FileArrayAdapter(getActivity(), R.layout.second_explorer_row, dir);
                                list.setAdapter(adapter);

                            }
                        }
                    }
                }
                // Back is consumed on both down and up; other keys, such as volume, pass on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * The first call shows the presage ad, and later calls show ConfermaChiusura's confirmation.
     * If the cast or the ad call throws, the catch goes straight to the confirmation.
     */
    public void chiusura(Context context) {

        cliccatoBack = true;
        try {
            if (!BACK_PRESENT) {

                ((AndroidExplorer) (context)).presage.Show(true,context);


            } else {

                ConfermaChiusura.chiusura(context);

            }

            // Set after the first attempt so the ad path is taken only once per fragment instance.
            BACK_PRESENT = true;
            Managament.setInterstitial(false);
        } catch (Exception e) {
            ConfermaChiusura.chiusura(context);
        }


    }

    /**
     * When cliccatoBack is set, both branches end in ConfermaChiusura. With BACK_PRESENT true, the
     * first if resets it to false, so the second if then also runs.
     */
    private void displayInterstitial() {

        if (BACK_PRESENT && cliccatoBack) {

            if (DebugClass.Debug)
                Log.i("alert", "già apparso");
            BACK_PRESENT = false;

        }
        if (!BACK_PRESENT && cliccatoBack) {
            ConfermaChiusura.chiusura(context);

        }

    }



    private void updateView(int width) {

        try {
            // The blurred header image is read from the app's private files directory; a missing
            // or undecodable file leaves bitmap null, and the resulting exception is swallowed.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + File.separator + BLURRED_IMG_PATH);
            // Scales to the given width and keeps the aspect ratio, with the float cast keeping
            // the fraction; for example, 1080×720 scaled to width 540 gives height 360.
            Bitmap scBitmap = Bitmap.createScaledBitmap(bitmap, width, (int) ((float) bitmap.getHeight() * width / bitmap.getWidth()), false);
            mBlurredImage.setImageBitmap(scBitmap);
            // The same scaled bitmap feeds both the plain blurred view and the scrollable header.
            mBlurredImageHeader.setoriginalImage(scBitmap);
        } catch (Exception e) {
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the base method first
        super.onSaveInstanceState(outState);

        // Put the state variables into the outgoing bundle
        outState.putString(STATE_USER, mUser);
        // Only the user name and path survive re-creation; currentDir does not, so the fragment
        // restarts at the root listing.
        outState.putString(STATE_PATH, actPath);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Call first via super
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so it restores the same values onCreateView already read.
        if (savedInstanceState != null) {
            // Restore the state variables
            mUser = savedInstanceState.getString(STATE_USER);
            actPath = savedInstanceState.getString(STATE_PATH);
        }
    }

    /**
     * Lists a directory into the field lv, using the activity title instead of the path label, and
     * adds no home or ".." rows.
     */
    private void fill(File f) {

        File[] files = f.listFiles();
        // The title shows only the last path segment, for example "Current Dir: Download".
        getActivity().setTitle("Current Dir: " + f.getName());

        List<Option> dir = new ArrayList<Option>();
        List<Option> fls = new ArrayList<Option>();

        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
                } else {
                    fls.add(new Option(file.getName(), "File Size: " + file.length(), file.getAbsolutePath()));
                }
            }
        } catch (Exception e) {
        }
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);

        adapter = new FileArrayAdapter(context, R.layout.second_explorer_row, dir);
        this.lv.setAdapter(adapter);
    }

    private class OldApiHelper {
        /**
         * Uses getByteCount, which exists from API 12 (HONEYCOMB_MR1) on; the helper keeps that
         * call out of the older branch.
         */
        private int getBitmapSize(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    /**
     * For example, a 100×50 ARGB_8888 bitmap has 400 row bytes, so the older branch also gives 400
     * × 50 = 20000 bytes.
     */
    private int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return new OldApiHelper().getBitmapSize(bitmap);
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    private String getInternalDirectoryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private String getSDcardDirectoryPath() {
        // May return null when the environment variable is not set.
        return System.getenv("SECONDARY_STORAGE");
    }

    /**
     * Picks the internal path the same way onCreateView does, then lists the SD path: the stored
     * mCurrentSDcardPath first, else SECONDARY_STORAGE.
     */
    void updateExternalStorageState() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && mSelectedDir != null && !mSelectedDir.getAbsolutePath().contains(System.getenv("SECONDARY_STORAGE"))) {
            mCurrentInternalPath = mSelectedDir.getAbsolutePath();
        } else {
            mCurrentInternalPath = getInternalDirectoryPath();
        }
        String sdcardPath = mCurrentSDcardPath;
        if (sdcardPath == null) {
            sdcardPath = getSDcardDirectoryPath();
        }
        if (sdcardPath != null) {
            // SECONDARY_STORAGE can hold several paths joined by ':', so such a value is skipped
            // and only a single path is filled.
            if (!sdcardPath.contains(":")) {

                fill(new File(sdcardPath));
            }
        }
    }

    /**
     * Builds the receiver and filter and refreshes the listing once at once, without waiting for a
     * broadcast.
     */
    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DebugClass.Debug)
                    Log.i("test", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        updateExternalStorageState();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismissing the sheet here keeps its window from outliving the fragment; the field is
        // cleared so this happens only once.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
        }
    }

    /**
     * Maps AdRequest error codes to short readable reasons; any other code gives an empty string.
     */
    private static String getErrorReason(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network Error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
        }
        return "";
    }


}
