/*
 * Lets a user sign in with an account, browse Drive folders, download PDF files into the public
 * Downloads directory, and then print, preview or share them from a bottom sheet. onCreateView
 * shows a login layout or the browser layout, depending on whether an account name is stored in
 * the activity's private preferences. After the account picker returns, Refresh reattaches the
 * fragment so the browser layout appears. Folder listings run in MakeRequestTask, which replaces
 * the title-keyed allFiles map and the list adapter on the UI thread, while HistoryPath keeps the
 * stack of folder ids that the back row and the back key walk up. DownloadTask reuses the mService
 * built by the latest listing task, writes through downloadTarget and then opens the sheet through
 * alert.
 */
package it.velnerex.printanywhere.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.ConfermaChiusura;
import it.velnerex.printanywhere.Managament;
import it.velnerex.printanywhere.R;
import it.velnerex.printanywhere.fragment.help.AccountManager;
import it.velnerex.printanywhere.listView.FileArrayGDriveAdapter;
import it.velnerex.printanywhere.listView.OptionGDrive;
import it.velnerex.printanywhere.printer.PrintDialogActivity;
import it.velnerex.printanywhere.util.ADVManagerPA;
import it.velnerex.printanywhere.util.DebugClass;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements AccountManager through Login, Logout and isLogin; the signed-in state is nothing more
 * than the presence of PREF_ACCOUNT_NAME in the activity's preferences.
 */
public class DriveFragment extends Fragment implements AccountManager {


    private final static String ABOUT_SCHEME = "settings";
    private final static String ABOUT_AUTHORITY = "drive";
    /**
     * Builds a URI with scheme "settings" and authority "drive" and no path.
     */
    public static final Uri ABOUT_URI =
            new Uri.Builder().scheme(ABOUT_SCHEME).authority(ABOUT_AUTHORITY).build();


    public final static String TAG = DriveFragment.class.getSimpleName();
    /**
     * Preference key under the activity's private preferences; isLogin treats any non-null value
     * as signed in, and clearAccount removes it.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /** Root URL of the Drive API, in the activity's preferences; Drive's own when unset. */
    public static final String PREF_ROOT_URL = "driveRootUrl";
    /**
     * OAuth scopes passed as a list to GoogleAccountCredential.usingOAuth2 each time
     * GoogleDriveLogin builds the credential.
     */
    private static final String[] SCOPES = {

            "https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.metadata.readonly",
            "https://www.googleapis.com/auth/drive.file",
            "https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/drive.readonly",
            "https://www.googleapis.com/auth/drive.scripts"};
    /**
     * Maps each row title of the folder currently shown to its Drive File; MakeRequestTask swaps
     * in a whole new map on the UI thread, and "home" and "back" map to null.
     */
    HashMap<String, File> allFiles;
    /**
     * Stack of folder ids, with "root" at the bottom and the folder last requested on top; a size
     * of 1 means the root is shown, which the back key uses to decide between going up and
     * closing.
     */
    ArrayList<String> HistoryPath = new ArrayList<String>();
    Context context;
    /**
     * Set by Login so that the account-picker result triggers Refresh only during the login flow;
     * it is cleared once Refresh has run.
     */
    boolean LOGIN;
    ViewGroup container;
    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;
    LayoutInflater inflaterLayout;
    ListView listView;
    Drive service;
    /**
     * Layout resource that was inflated; onResume reloads the listing only when it is the browser
     * layout, and onSaveInstanceState stores it.
     */
    private int layoutR;
    private LayoutInflater inflater;
    private FileArrayGDriveAdapter adapter;
    /**
     * Becomes true once chiusura has run; displayInterstitial acts only when it is set.
     */
    private boolean cliccatoBack = false;
    private TextView btn, myPath;
    /**
     * False until the first close request at the root; chiusura shows the interstitial while it is
     * false and goes straight to ConfermaChiusura afterwards.
     */
    private boolean BACK_PRESENT = false;
    private String root = "root";
    private boolean stampa = false;
    /**
     * Drive client shared by both tasks: each MakeRequestTask constructor replaces it, and
     * DownloadTask reads whichever one was built last.
     */
    private Drive mService = null;
    private Dialog mBottomSheetDialog;
    private ADVManagerPA advManagerPA;
    private InterstitialAd inter;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay even though it sets nothing.
     */
    public DriveFragment() {

    }

    /**
     * Stores the context, layout and ad manager; onCreateView always picks the layout from the
     * login state, so the layout given here lasts only until then.
     */
    public DriveFragment(Context context, int layout, ADVManagerPA advManagerPA) {

        this.context = context;
        this.layoutR = layout;
        this.advManagerPA = advManagerPA;
    }

    /**
     * Same values as Activity.RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER, compared against
     * resultCode in onActivityResult.
     */
    public static final int
            RESULT_OK = -1,
            RESULT_CANCELED = 0,
            RESULT_FIRST_USER = 1;
    static final String SKU_FIRMA = "pa_firma";
    /**
     * Request codes that onActivityResult uses to tell apart the account picker, the authorization
     * consent screen and the Play services error dialog.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int RC_REQUEST = 10001;

    /**
     * Signed out, only the guide item shows; signed in, the account menu shows with the selected
     * account name as its title, and if mCredential has not been built yet the
     * NullPointerException leaves that title unchanged.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean sign = isLogin();
        menu.findItem(R.id.guide).setVisible(!sign);
        menu.findItem(R.id.account_menu).setVisible(sign);
        if (sign) {
            try {
                menu.findItem(R.id.account_mail).setTitle(mCredential.getSelectedAccountName());
            } catch (NullPointerException e) {

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the logout item is handled here; everything else goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account_logout) {
            Logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the login flow: LOGIN marks that the picker result should refresh the fragment, and
     * the credential must exist before chooseAccount asks it for the picker intent.
     */
    @Override
    public void Login(View view) {
        LOGIN = true;
        GoogleDriveLogin();
        chooseAccount();
    }

    @Override
    public void Logout() {
        clearAccount();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Logout");
        alert.setMessage(getResources().getString(R.string.logout_ok));
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                getActivity().recreate();
            }
        });
        alert.create().show();
    }

    @Override
    public boolean isLogin() {
        return getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREF_ACCOUNT_NAME, null) != null;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }


    /**
     * Builds a fresh credential with exponential back-off, preselecting the stored account name,
     * which is null when none is saved; every call replaces mCredential.
     */
    private void GoogleDriveLogin() {
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
    }

    /**
     * Prepares the browser view: it builds the credential and, only when the device is online,
     * lists the root, resets HistoryPath to ["root"] and installs the row click handler; offline,
     * the list stays empty and rows get no handler.
     */
    private void inGoogleDrive(View view) {

        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getResources().getString(R.string.caricamento));
        myPath = view.findViewById(R.id.path);
        myPath.setVisibility(View.GONE);
        GoogleDriveLogin();
        if (isDeviceOnline()) {

            new MakeRequestTask(mCredential, "root").execute();
            HistoryPath.clear();
            HistoryPath.add("root");
            listView = view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // The lookup uses the visible row title as the key, so "home" and "back" give
                    // null, and a title missing from the map also gives null, which throws inside
                    // the try below and is swallowed.
                    final File f = allFiles.get(((TextView) v.findViewById(R.id.rowtext)).getText());

                    if (!((TextView) v.findViewById(R.id.rowtext)).getText().equals("home") && !((TextView) v.findViewById(R.id.rowtext)).getText().equals("back")) {

                        try {
                            // A PDF, judged by its extension, is downloaded when no file with its
                            // title exists in Downloads; otherwise the user chooses: yes downloads
                            // it again over the old one, and no opens the sheet on the existing
                            // copy.
                            if (f.getFileExtension() != null && f.getFileExtension().equals("pdf")) {

                                if (!new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + f.getTitle()).exists()) {
                                    new DownloadTask(f, true).execute();
                                } else {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                    builder1.setTitle(getResources().getString(R.string.attenzione));
                                    builder1.setMessage(getResources().getString(R.string.sostituzione) + " " + f.getTitle() + " " + getResources().getString(R.string.sostituzione2));
                                    builder1.setCancelable(true);
                                    builder1.setNegativeButton(getResources().getString(R.string.negazione), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            alert(f, f.getTitle());
                                        }
                                    });
                                    builder1.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            new DownloadTask(f, true).execute();
                                        }
                                    });
                                    builder1.create().show();
                                }


                            }

                            // A folder is listed and its id pushed onto HistoryPath; the push
                            // happens right after the task starts, while the listing itself
                            // arrives later on the UI thread.
                            if (f.getMimeType().equals("application/vnd.google-apps.folder")) {
                                new MakeRequestTask(mCredential, f.getId()).execute();
                                HistoryPath.add(f.getId());
                            }
                            // A file that is neither a folder nor of PDF MIME type only gets a
                            // toast; a PDF by MIME type that lacks the pdf extension is not
                            // downloaded either.
                            if (!f.getMimeType().equals("application/vnd.google-apps.folder"))
                                if (!f.getMimeType().equals("application/pdf")) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.driveFile), Toast.LENGTH_SHORT).show();
                                }

                        } catch (Exception e) {

                        }

                    } else {

                        // Home lists the root again and replaces the history with a new list
                        // holding just "root".
                        if (((TextView) v.findViewById(R.id.rowtext)).getText().equals("home")) {
                            new MakeRequestTask(mCredential, "root").execute();
                            HistoryPath = new ArrayList<>();
                            HistoryPath.add("root");
                        } else {
                            try {

                                // Back reloads the second-to-last entry and pops the last one; for
                                // example, [root, A, B] lists A and leaves [root, A]. With a
                                // single entry, get(-1) throws and the catch ignores the click.
                                String path = HistoryPath.get((HistoryPath.size() - 2));
                                new MakeRequestTask(mCredential, path).execute();
                                HistoryPath.remove(HistoryPath.size() - 1);

                            } catch (IndexOutOfBoundsException e) {

                            }
                        }

                    }
                }
            });
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflaterLayout = inflater;
        this.container = container;

        // Lets this fragment add to the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            this.layoutR = savedInstanceState.getInt("layout_id");
        }

        if (isLogin()) {

            layoutR = R.layout.new_view;
        } else {

            layoutR = R.layout.inapp_gdrive;
        }

        View view = inflater.inflate(layoutR, container, false);
        if (layoutR == R.layout.inapp_gdrive) {
            view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Login(v);
                }
            });
        } else
            inGoogleDrive(view);
        return view;
    }

    /**
     * Detaches this fragment and attaches it again so onCreateView runs again and picks the browser
     * layout after login. Two transactions run at once: removed and added back in one, or run
     * together later, it keeps its old view.
     */
    private void Refresh() {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        onDestroy();
        fragmentTransaction.detach(this).commitNow();
        getActivity().getFragmentManager().beginTransaction().attach(this).commitNow();

    }

    /**
     * Handles the three request codes: a failed Play services resolution checks availability
     * again, which may show the dialog again; a picked account is stored; and a refused
     * authorization reopens the account picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;

            case REQUEST_ACCOUNT_PICKER:

                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {


                    // The picker returns the chosen account name under the "authAccount" extra;
                    // without it nothing is stored.
                    String accountName =
                            data.getStringExtra("authAccount");


                    if (accountName != null) {

                        try {


                            // The name goes into both the credential and the preferences, so
                            // isLogin turns true before Refresh re-creates the view.
                            mCredential.setSelectedAccountName(accountName);


                            SharedPreferences settings =
                                    getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(PREF_ACCOUNT_NAME, accountName);
                            editor.apply();
                            if (LOGIN) {
                                Refresh();
                                LOGIN = false;
                            }

                        } catch (NullPointerException e) {
                            // When mCredential is null, such as after the fragment was re-created
                            // while the picker was open, the credential is rebuilt and the same
                            // store-and-refresh steps run on it.
                            GoogleDriveLogin();
                            if (mCredential != null) {

                                mCredential.setSelectedAccountName(accountName);


                                SharedPreferences settings =
                                        getActivity().getPreferences(Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(PREF_ACCOUNT_NAME, accountName);
                                editor.apply();
                                if (LOGIN) {
                                    Refresh();
                                    LOGIN = false;
                                }
                            }
                        }

                    }
                }
                break;

            case REQUEST_AUTHORIZATION:

                if (resultCode != RESULT_OK) {

                    chooseAccount();
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writing null through putString removes the key from SharedPreferences, so isLogin returns
     * false afterwards.
     */
    protected void clearAccount() {

        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        String mAccountName = settings.getString(PREF_ACCOUNT_NAME, null);


        if (mAccountName != null)
            settings.edit().putString(PREF_ACCOUNT_NAME, null).apply();


    }


    /**
     * Called from onResume: with no account selected it opens the picker; otherwise, when online,
     * it reloads the folder on top of HistoryPath, and an empty history throws and is ignored.
     */
    private void refreshResults() {

        if (mCredential.getSelectedAccountName() == null) {

            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                try {
                    String path = HistoryPath.get((HistoryPath.size() - 1));
                    new MakeRequestTask(mCredential, path).execute();
                } catch (IndexOutOfBoundsException e) {

                }

            }

        }
    }


    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Stores the inflated layout id under "layout_id", the key onCreateView reads back.
        icicle.putInt("layout_id", layoutR);
        super.onSaveInstanceState(icicle);
    }



    /**
     * Opens the account picker for REQUEST_ACCOUNT_PICKER; if the credential does not exist yet,
     * it builds it and tries again.
     */
    private void chooseAccount() {

        try {
            startActivityForResult(
                    mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } catch (NullPointerException e) {
            GoogleDriveLogin();
            if (mCredential != null) {
                startActivityForResult(
                        mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }

        }
    }


    /**
     * Lists one folder in the background; the constructor runs on the calling thread, builds a new
     * Drive client on the shared mService and stores the folder id to list.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private Exception mLastError = null;
        private String PATH;

        public MakeRequestTask(GoogleAccountCredential credential, String path) {
            PATH = path;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("PrintAnywhere")
                    .setRootUrl(getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREF_ROOT_URL, Drive.DEFAULT_ROOT_URL))
                    .build();


        }

        /**
         * Background task to call Drive API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            // Any failure is kept in mLastError and the task cancels itself, so AsyncTask calls
            // onCancelled instead of onPostExecute and the error is handled on the UI thread.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Lists the files in the folder PATH and shows them in the list view,
         * folders first.
         *
         * @return an empty list.
         * @throws IOException
         */
        private List<String> getDataFromApi() throws IOException {
            List<String> fileInfo = new ArrayList<String>();


            // Asks for the children of PATH that are not in the trash; "root" is the Drive alias
            // for the top-level folder.
            Drive.Files.List request = mService.files().list()
                    .setQ("'" + PATH + "' in parents and " +

                            "trashed = false");
            FileList result = request.execute();
            // The new map is keyed by title and replaces allFiles on the UI thread, together with
            // the adapter. With two items of the same title in one folder, the later one wins,
            // and a click on either row opens that one.
            final HashMap<String, File> titles = new HashMap<String, File>();
            List<File> files = result.getItems();
            // A folder larger than one result page comes in pages, each naming the next.
            while (result.getNextPageToken() != null) {
                result = request.setPageToken(result.getNextPageToken()).execute();
                files.addAll(result.getItems());
            }
            List<OptionGDrive> folders = new ArrayList<>();
            List<OptionGDrive> driveFiles = new ArrayList<>();
            // If the response has no items, neither allFiles nor the adapter changes, and the
            // previous listing stays on screen.
            if (files != null) {
                for (final File file : files) {
                    titles.put(file.getTitle(), file);
                    if (DebugClass.Debug) {
                        Log.i("Drive", " mimetype: " + file.getMimeType() + " --- " + file.getTitle() + " --- " + file.getFileExtension() + " --- " + file.getIconLink());
                    }

                    // Folders and other files are split and each group is sorted by OptionGDrive's
                    // own ordering, so all folders come before any file.
                    if (file.getMimeType().equals("application/vnd.google-apps.folder")) {

                        folders.add(new OptionGDrive(file.getTitle(), file.getMimeType(), file.getIconLink()));

                    } else {

                        driveFiles.add(new OptionGDrive(file.getTitle(), file.getMimeType(), file.getIconLink()));

                    }

                }
                Collections.sort(folders);
                Collections.sort(driveFiles);

                // "home" and "back" rows are added only below the root, mapped to null in
                // the map. onItemClick compares the row text before using the map value, so these
                // null entries are never dereferenced.
                if (!PATH.equals("root")) {
                    titles.put("home", null);
                    titles.put("back", null);
                    // Below the root, the rows read home, back, the sorted folders, then the
                    // sorted files; at the root, only folders and files appear.
                    folders.add(0, new OptionGDrive("home", "home", "home"));
                    folders.add(1, new OptionGDrive("back", "back", "back"));
                }

                folders.addAll(driveFiles);

                // The map and the adapter are replaced together on the UI thread; list views may
                // only be changed there, and row clicks resolve titles through the map that
                // matches the rows shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            allFiles = titles;
                            adapter = new FileArrayGDriveAdapter(getActivity(), R.layout.second_explorer_row, folders);


                            listView.setAdapter(adapter);
                        } catch (NullPointerException e) {

                        } catch (Exception e) {


                        }
                    }
                });


            }
            return fileInfo;
        }


        /**
         * Hides any progress dialog still on screen instead of showing one, so listings run
         * without a visible spinner.
         */
        @Override
        protected void onPreExecute() {

            try {
                mProgress.hide();


            } catch (IllegalStateException e) {

            }
        }

        @Override
        protected void onPostExecute(List<String> output) {

            try {
                mProgress.hide();
            } catch (IllegalStateException e) {

            }


        }

        /**
         * A Play services error opens the update dialog, and a recoverable auth error launches its
         * consent intent for REQUEST_AUTHORIZATION; any other error is dropped, leaving the list
         * as it was.
         */
        @Override
        protected void onCancelled() {

            try {
                if (mLastError != null) {
                    if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                        showGooglePlayServicesAvailabilityErrorDialog(
                                ((GooglePlayServicesAvailabilityIOException) mLastError)
                                        .getConnectionStatusCode());
                    } else if (mLastError instanceof UserRecoverableAuthIOException) {
                        startActivityForResult(
                                ((UserRecoverableAuthIOException) mLastError).getIntent(),
                                DriveFragment.REQUEST_AUTHORIZATION);
                    }
                }
                try {
                    mProgress.hide();
                } catch (IllegalStateException e) {

                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Downloads one Drive file into Downloads behind a progress dialog, then opens the bottom
     * sheet on success or shows a failure toast.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        File f;
        String nameFile = "";
        boolean replace = false;
        boolean downloaded = false;

        DownloadTask(File f, boolean choose) {
            this.f = f;
            replace = choose;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared mProgress with a new dialog that stays visible until
            // onPostExecute dismisses it.
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getResources().getString(R.string.caricamento));
            mProgress.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgress.dismiss();
            // downloaded is set only after the whole copy succeeds, so any exception in
            // doInBackground leads to the toast.
            if (downloaded) {
                alert(f, nameFile);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.download_fallito), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The leading slash means alert builds "Downloads//title", which java.io.File
                // reduces to the same path as "Downloads/title".
                nameFile = "/" + f.getTitle();
                // downloadFile returns null when the file has no download URL or the request
                // fails. Nothing is written then, so a copy already in Downloads stays as it was,
                // and onPostExecute shows the failure instead of the sheet.
                InputStream content = downloadFile(mService, f);
                if (content == null) {
                    throw new IOException("No content for " + f.getTitle());
                }
                // Try-with-resources closes both the network stream and the file even when the
                // copy throws; the data moves in 1024-byte chunks until read returns -1.
                try (InputStream inputStream = content;
                     OutputStream outputStream = new FileOutputStream(downloadTarget(nameFile))) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                }
                downloaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Resolves a name inside Downloads and refuses any name whose canonical path leaves it. For
     * example, "/../x.pdf" resolves to the parent's x.pdf, which does not start with the Downloads
     * path plus a separator, so an IOException is thrown. The trailing separator also stops a
     * sibling such as "Downloads2" from passing the prefix test.
     */
    private static java.io.File downloadTarget(String name) throws IOException {
        java.io.File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        java.io.File target = new java.io.File(base + "/" + name);
        String basePath = base.getCanonicalPath() + java.io.File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Issues a GET for the file's downloadUrl through the service's request factory, which carries
     * the credential used to build the service; the caller must close the stream it returns.
     */
    private static InputStream downloadFile(Drive service, File file) {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            try {
                com.google.api.client.http.HttpResponse resp =
                        service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                                .execute();
                return resp.getContent();
            } catch (IOException e) {
                // An error occurred.
                return null;
            }
        } else {
            // The file doesn't have any content stored on Drive.
            return null;
        }
    }

    /**
     * Check whether the device has an active, connected network.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());

    }

    /**
     * Check that Google Play services APK is installed and up to date. Will
     * launch an error dialog for the user to update Google Play Services if
     * possible.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {

        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        // A user-recoverable problem shows the resolution dialog and returns false; any other
        // non-success code returns false with nothing shown.
        if (GooglePlayServicesUtil.isUserRecoverableError(
                connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(
                    connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {

            return false;
        }
        return true;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // The dialog's outcome comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Shows a bottom sheet to print, preview or share a downloaded PDF; nome is the bare title
     * when an existing copy is reused and "/title" after a download.
     */
    private void alert(final File f, String nome) {
        final java.io.File fileDownloaded = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + nome);

        try {

            View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);
            TextView stampa = view.findViewById(R.id.print);
            TextView anteprima = view.findViewById(R.id.anteprima);
            TextView condividi = view.findViewById(R.id.share);
            TextView nomeFile = view.findViewById(R.id.nomeFile);


            // Kept in mBottomSheetDialog so onDestroy can dismiss it; full width and bottom
            // gravity make it sit like a sheet.
            mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);


            mBottomSheetDialog.setContentView(view);

            mBottomSheetDialog.setCancelable(true);

            mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
            mBottomSheetDialog.show();
            nomeFile.setText(f.getTitle());
            stampa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //STAMPA
                    ((AndroidExplorer) getActivity()).presage.Show(false, getActivity());
                    Intent print = new Intent(getActivity(), PrintDialogActivity.class);
                    Uri path;


                    // From Android N on, passing a file URI to another app throws
                    // FileUriExposedException, so a FileProvider content URI under the package
                    // name plus ".provider" is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fileDownloaded.getAbsoluteFile());

                    } else
                        path = Uri.fromFile(fileDownloaded.getAbsoluteFile());

                    print.setDataAndType(path, f.getMimeType());
                    print.putExtra("title", f.getTitle());
                    startActivity(print);

                    try {
                        // Ad accounting uses the injected manager when there is one, or otherwise
                        // one built from the activity's presage; any failure here is swallowed, so
                        // printing is not affected.
                        if (advManagerPA != null) {

                            advManagerPA.Print();

                        } else if (((AndroidExplorer) getActivity()).presage != null) {
                            ADVManagerPA advg = new ADVManagerPA(((AndroidExplorer) getActivity()).presage);
                            advg.Print();
                        }
                    } catch (Exception e) {

                    }
                }
            });

            anteprima.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records in Managament that a preview is running and which file it shows,
                    // then hands the file and its MIME type to Managament.startNewActivity.
                    Managament.setAnteprima(true);
                    Managament.setGetFile(fileDownloaded.getAbsoluteFile());

                    Managament.startNewActivity(context, Managament.PackageADOBE, fileDownloaded.getAbsoluteFile(), f.getMimeType());
                    try {
                        if (advManagerPA != null) {

                            advManagerPA.Preview();

                        } else if (((AndroidExplorer) getActivity()).presage != null) {
                            ADVManagerPA advg = new ADVManagerPA(((AndroidExplorer) getActivity()).presage);
                            advg.Preview();
                        }
                    } catch (Exception e) {

                    }

                }
            });

            condividi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] TO = {""};
                    String[] CC = {""};
                    // Sends the file as EXTRA_STREAM with empty recipient and text extras; the
                    // chooser lists every app that accepts ACTION_SEND for this MIME type.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.setData(Uri.parse(""));
                    emailIntent.setType(f.getMimeType());

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                    emailIntent.putExtra(Intent.EXTRA_CC, CC);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fileDownloaded.getAbsoluteFile())
                            : Uri.fromFile(fileDownloaded.getAbsoluteFile()));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    try {
                        Intent i = Intent.createChooser(emailIntent, "Send mail...");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                    }

                    try {
                        if (advManagerPA != null) {
                            advManagerPA.Share();


                        } else if (((AndroidExplorer) getActivity()).presage != null) {
                            ADVManagerPA advg = new ADVManagerPA(((AndroidExplorer) getActivity()).presage);
                            advg.Share();
                        }
                    } catch (Exception e) {

                    }
                }
            });
        } catch (NullPointerException e) {

        }
    }


    @Override
    public void onResume() {

        super.onResume();

        // Only the browser layout reloads on resume, and only when Play services is usable; the
        // login layout has nothing to list.
        if (layoutR == R.layout.new_view) {

            if (isGooglePlayServicesAvailable()) {
                refreshResults();

            }
        }

        // The root view must be focusable in touch mode and hold focus, or it would not receive
        // the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {


                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    // Back at the root hands off to the close flow. Deeper folders step up one
                    // level as the "back" row does. Only back is consumed; other keys pass on.
                    if (HistoryPath.size() == 1) {
                        chiusura(context);
                    } else if (HistoryPath.size() > 1) {

                        try {

                            String path = HistoryPath.get((HistoryPath.size() - 2));
                            new MakeRequestTask(mCredential, path).execute();
                            HistoryPath.remove(HistoryPath.size() - 1);


                        } catch (IndexOutOfBoundsException e) {

                        }
                    }
                }

                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * First close request: shows the interstitial through the activity's presage and sets
     * BACK_PRESENT; later requests go straight to ConfermaChiusura. If the context is not an
     * AndroidExplorer or presage is null, the exception sends it straight to ConfermaChiusura.
     */
    public void chiusura(Context context) {

        cliccatoBack = true;

        try {
            if (!BACK_PRESENT) {

                ((AndroidExplorer) context).presage.Show(true, context);

            } else {


                ConfermaChiusura.chiusura(context);
            }
            BACK_PRESENT = true;
            Managament.setInterstitial(false);

        } catch (Exception e) {

            ConfermaChiusura.chiusura(context);
        }


    }

    /**
     * Whenever cliccatoBack is set, this ends in ConfermaChiusura with BACK_PRESENT false: if
     * BACK_PRESENT was true, it is cleared first, so the second test then passes too.
     */
    private void displayInterstitial() {


        if (BACK_PRESENT && cliccatoBack) {

            BACK_PRESENT = false;
        }
        if (!BACK_PRESENT && cliccatoBack) {

            ConfermaChiusura.chiusura(context);


        }
    }


    @Override
    public void onDetach() {
        if (DebugClass.Debug) {
            Log.v(TAG, "onDetach");
        }

        super.onDetach();
    }


    /**
     * Dismisses the bottom sheet so its window does not outlive the fragment; Refresh also calls
     * this before detaching.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
        }
    }


    /**
     * Maps AdRequest error codes to text. Any other code gives an empty string.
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
