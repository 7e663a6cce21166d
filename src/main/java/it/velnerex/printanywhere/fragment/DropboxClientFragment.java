/*
 * Picks its layout from whether a Dropbox token is stored in the activity's preferences. Login
 * leaves for Dropbox's sign-in, and onResume stores the returned token and posts Refresh, which
 * rebuilds the view as the browser. Browsing keeps HistoryPath as a stack. ListTask lists the top
 * folder off the main thread, and open and the back key push or pop entries before starting the
 * next listing. Choosing a PDF runs DownloadTask, whose result feeds alert's bottom sheet for
 * printing, previewing or sharing.
 */
package it.velnerex.printanywhere.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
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

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.ConfermaChiusura;
import it.velnerex.printanywhere.Managament;
import it.velnerex.printanywhere.R;
import it.velnerex.printanywhere.fragment.help.AccountManager;
import it.velnerex.printanywhere.listView.FileArrayAdapter;
import it.velnerex.printanywhere.listView.Option;
import it.velnerex.printanywhere.printer.PrintDialogActivity;
import it.velnerex.printanywhere.util.ADVManagerPA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dropbox's twin of DriveFragment: a login screen until Dropbox's sign-in returns a token, then a
 * browser of the account's folders. A PDF is downloaded into Downloads and opens the sheet to
 * print, preview or share it.
 */
public class DropboxClientFragment extends Fragment implements AccountManager {
    private final static String ABOUT_SCHEME = "settings";
    private final static String ABOUT_AUTHORITY = "dropbox";
    public static final Uri ABOUT_URI =
            new Uri.Builder().scheme(ABOUT_SCHEME).authority(ABOUT_AUTHORITY).build();
    public final static String TAG = DropboxClientFragment.class.getSimpleName();
    /**
     * The token's presence is the whole login state (see isLogin). The uid is shown as the account
     * menu's title.
     */
    private static final String PREF_TOKEN = "dropboxToken";
    private static final String PREF_UID = "dropboxUid";
    /** Host of Dropbox's API, in the activity's preferences; Dropbox's own when unset. */
    public static final String PREF_HOST = "dropboxHost";

    /** Stack of the folders being browsed, starting with the root (""); the last is on screen. */
    ArrayList<String> HistoryPath = new ArrayList<String>();
    /**
     * Set by the three-argument constructor or by onAttach, and used for FileProvider URIs and for
     * starting the share chooser and the viewer.
     */
    Context context;
    /**
     * onCreateView overwrites this from the login state, so the value passed to the constructor
     * never decides the layout.
     */
    private int layoutR;
    /**
     * Null when the no-argument constructor was used; alert then builds one from the host
     * activity.
     */
    private ADVManagerPA advManagerPA;
    /**
     * Raised just before leaving for Dropbox's sign-in, so only the next onResume tries to read a
     * token.
     */
    private boolean LOGIN = false;
    /**
     * False until the first back press at the root, which lets chiusura tell the first press from
     * later ones.
     */
    private boolean BACK_PRESENT = false;
    private ListView listView;
    /**
     * Created only in the logged-in layout. DownloadTask shows it, so downloads can only start
     * from that view.
     */
    private ProgressDialog mProgress;
    /**
     * Kept so onDestroy can dismiss a sheet that is still open.
     */
    private Dialog mBottomSheetDialog;

    /**
     * With this constructor, context is filled in only by onAttach, and advManagerPA stays null.
     */
    public DropboxClientFragment() {
    }

    public DropboxClientFragment(Context context, int layout, ADVManagerPA advManagerPA) {
        this.context = context;
        this.layoutR = layout;
        this.advManagerPA = advManagerPA;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Uses the hosting activity's private preference file, so it needs an attached activity. A
     * token saved here is not visible under another activity's preferences.
     */
    private SharedPreferences preferences() {
        return getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logged out, only the guide item shows; logged in, the account menu shows, titled with
        // the stored uid, or "" if none is stored.
        boolean sign = isLogin();
        menu.findItem(R.id.guide).setVisible(!sign);
        menu.findItem(R.id.account_menu).setVisible(sign);
        if (sign) {
            menu.findItem(R.id.account_mail).setTitle(preferences().getString(PREF_UID, ""));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account_logout) {
            Logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void Login(View view) {
        // Must be set before leaving, because onResume checks it when the user returns from the
        // sign-in screen.
        LOGIN = true;
        Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));
    }

    @Override
    public void Logout() {
        // Removing the token makes isLogin false, so Refresh rebuilds the view with the login
        // layout.
        preferences().edit().remove(PREF_TOKEN).remove(PREF_UID).apply();
        Refresh();
    }

    @Override
    public boolean isLogin() {
        return preferences().getString(PREF_TOKEN, null) != null;
    }

    /** Builds the view again, so it matches the login state. */
    private void Refresh() {
        // Two transactions run at once: detached and attached in one, the fragment keeps its old view.
        getFragmentManager().beginTransaction().detach(this).commitNow();
        // The view is rebuilt through onCreateView, which picks the layout again from isLogin.
        getFragmentManager().beginTransaction().attach(this).commitNow();
        // Makes onCreateOptionsMenu run again, so the guide and account items follow the new
        // state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Logged in gives the browser layout (new_view); otherwise the login layout
        // (inapp_gdrive).
        layoutR = isLogin() ? R.layout.new_view : R.layout.inapp_gdrive;
        View view = inflater.inflate(layoutR, container, false);
        if (layoutR == R.layout.inapp_gdrive) {
            view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Login(v);
                }
            });
        } else {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getResources().getString(R.string.caricamento));
            view.findViewById(R.id.path).setVisibility(View.GONE);
            listView = view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    open((Option) parent.getItemAtPosition(position));
                }
            });
            // Each newly built browser starts again at the root, for example after a Refresh.
            HistoryPath = new ArrayList<String>();
            HistoryPath.add("");
            // The empty path is how the root is passed to listFolder.
            new ListTask("").execute();
        }
        return view;
    }

    /** A row's data tells what it is: "home", "back", "Folder" or "File". */
    private void open(final Option o) {
        // Markers are checked before names. A folder named "notes.pdf" has data "Folder", so it is
        // browsed; a file named "Report.PDF" matches the lower-cased ".pdf" test.
        if (o.getData().equals("home")) {
            HistoryPath = new ArrayList<String>();
            HistoryPath.add("");
            new ListTask("").execute();
        } else if (o.getData().equals("back")) {
            goBack();
        } else if (o.getData().equals("Folder")) {
            HistoryPath.add(o.getPath());
            new ListTask(o.getPath()).execute();
        } else if (o.getName().toLowerCase().endsWith(".pdf")) {
            // When a file with the same name is already in Downloads, the user chooses. "No" opens
            // the existing copy and "yes" downloads over it.
            if (!downloaded(o.getName()).exists()) {
                new DownloadTask(o).execute();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.attenzione))
                        .setMessage(getResources().getString(R.string.sostituzione) + " " + o.getName() + " " + getResources().getString(R.string.sostituzione2))
                        .setNegativeButton(getResources().getString(R.string.negazione), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alert(downloaded(o.getName()));
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DownloadTask(o).execute();
                            }
                        }).show();
            }
        } else {
            // Any other file, such as a .docx, only gets a toast.
            Toast.makeText(getActivity(), getResources().getString(R.string.driveFile), Toast.LENGTH_SHORT).show();
        }
    }

    /** Lists the previous folder and pops the current one. */
    private void goBack() {
        // The root is never popped. With ["", "/a", "/a/b"], "/a/b" is removed and "/a" is listed
        // again.
        if (HistoryPath.size() > 1) {
            HistoryPath.remove(HistoryPath.size() - 1);
            new ListTask(HistoryPath.get(HistoryPath.size() - 1)).execute();
        }
    }

    /**
     * Files are placed flat in Downloads by name alone, so two Dropbox files with the same name in
     * different folders map to the same local file.
     */
    private static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Builds a fresh client on each call, reading the token and the optional host override every
     * time. An override uses one host for every role of DbxHost.
     */
    private DbxClientV2 client() {
        String host = preferences().getString(PREF_HOST, null);
        return new DbxClientV2(DbxRequestConfig.newBuilder("PrintAnywhere").build(),
                preferences().getString(PREF_TOKEN, null),
                host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
    }

    /** Lists one folder: "home" and "back" rows below the root, then folders, then files. */
    private class ListTask extends AsyncTask<Void, Void, List<Option>> {
        private final String path;
        /**
         * Field initialisers run in the constructor, so the preferences are read on the calling
         * main thread while the activity is attached.
         */
        private final DbxClientV2 client = client();
        private Exception error;

        ListTask(String path) {
            this.path = path;
        }

        @Override
        protected List<Option> doInBackground(Void... params) {
            List<Option> folders = new ArrayList<Option>();
            List<Option> files = new ArrayList<Option>();
            try {
                // The first page comes from listFolder. While getHasMore is true, the cursor
                // fetches the next page, so large folders are listed in full.
                ListFolderResult result = client.files().listFolder(path);
                while (true) {
                    for (Metadata m : result.getEntries()) {
                        if (m instanceof FolderMetadata) {
                            // Folders get the "Folder" marker and any other entry the "File"
                            // marker. Each row keeps the lower-case path that later requests use.
                            folders.add(new Option(m.getName(), "Folder", m.getPathLower()));
                        } else {
                            files.add(new Option(m.getName(), "File", m.getPathLower()));
                        }
                    }
                    if (!result.getHasMore()) break;
                    result = client.files().listFolderContinue(result.getCursor());
                }
            } catch (Exception e) {
                // A null result tells onPostExecute to show this error's message.
                error = e;
                return null;
            }
            // Folders and files are sorted separately by name, ignoring case, so all folders come
            // before all files.
            Collections.sort(folders);
            Collections.sort(files);
            // Below the root, "home" and "back" are inserted after sorting at indexes 0 and 1, so
            // they stay on top. Their data is what open tests for.
            if (!path.isEmpty()) {
                folders.add(0, new Option("home", "home", ""));
                folders.add(1, new Option("back", "back", ""));
            }
            folders.addAll(files);
            return folders;
        }

        @Override
        protected void onPostExecute(List<Option> options) {
            // The fragment may have been detached while the request ran; without an activity there
            // is nothing to show.
            if (getActivity() == null) return;
            if (options == null) {
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // Each listing replaces the adapter, and so the whole list.
                listView.setAdapter(new FileArrayAdapter(getActivity(), R.layout.second_explorer_row, options));
            }
        }
    }

    /** Downloads one file into Downloads, then opens the sheet for it. */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final Option o;
        private final DbxClientV2 client = client();

        DownloadTask(Option o) {
            this.o = o;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the transfer starts and hidden in onPostExecute.
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                File target = downloaded(o.getName());
                // Creates the Downloads directory if it is missing.
                target.getParentFile().mkdirs();
                // The request runs before the file is opened, so a failed one leaves a copy
                // already in Downloads as it was.
                DbxDownloader<FileMetadata> content = client.files().download(o.getPath());
                // try-with-resources closes the stream whether or not the transfer throws.
                try (OutputStream out = new FileOutputStream(target)) {
                    content.download(out);
                }
                return true;
            } catch (Exception e) {
                // Any failure, whether network, storage or a missing token, becomes false, and
                // onPostExecute shows the download-failed toast.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Hidden first, whatever the outcome and even if the activity is gone.
            mProgress.hide();
            if (ok && getActivity() != null) {
                alert(downloaded(o.getName()));
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.download_fallito), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Uri uriFor(File file) {
        // The authority is "<package>.provider", the same one Managament.startNewActivity uses on
        // newer Android versions.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
    }

    /** The bottom sheet of a downloaded PDF. */
    private void alert(final File file) {
        final String mime = "application/pdf";
        View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        ((TextView) view.findViewById(R.id.nomeFile)).setText(file.getName());
        // Without an injected ad manager, one is built from the host's presage. This cast, like
        // the print handler's, assumes the host is AndroidExplorer.
        final ADVManagerPA adv = advManagerPA != null ? advManagerPA
                : new ADVManagerPA(((AndroidExplorer) getActivity()).presage);
        view.findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AndroidExplorer) getActivity()).presage.Show(false, getActivity());
                // PrintDialogActivity reads the file through this content URI and the "title"
                // extra, and sends it to Cloud Print.
                Intent print = new Intent(getActivity(), PrintDialogActivity.class);
                print.setDataAndType(uriFor(file), mime);
                print.putExtra("title", file.getName());
                startActivity(print);
                adv.Print();
            }
        });
        view.findViewById(R.id.anteprima).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared state is set before the viewer starts, so other screens know a
                // preview is open and which file it shows.
                Managament.setAnteprima(true);
                Managament.setGetFile(file);
                // This opens the PDF in Adobe Reader if it is installed, or otherwise Reader's
                // store page.
                Managament.startNewActivity(context, Managament.PackageADOBE, file, mime);
                adv.Preview();
            }
        });
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share sheet offers any app that accepts a PDF stream; the address and text
                // fields are left empty.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType(mime);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_STREAM, uriFor(file));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    Intent i = Intent.createChooser(emailIntent, "Send mail...");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not the chooser could be started.
                adv.Share();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from Dropbox's sign-in: its token logs the user in.
        if (LOGIN) {
            // Cleared straight away, so later resumes do not read the token again.
            LOGIN = false;
            // When sign-in gives no token, nothing is stored and the login view stays.
            String token = Auth.getOAuth2Token();
            if (token != null) {
                preferences().edit().putString(PREF_TOKEN, token).putString(PREF_UID, Auth.getUid()).apply();
                // After onResume: no transaction may run while the fragment is being resumed.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        Refresh();
                    }
                });
            }
        }
        // The view must hold focus for its key listener to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Below the root, back goes up one folder; at the root, it goes to chiusura.
                    // Both down and up back events are consumed, so the activity never handles
                    // back itself.
                    if (HistoryPath.size() > 1) {
                        goBack();
                    } else {
                        chiusura(context);
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /** The first back press at the top shows an interstitial; later ones ask to close. */
    public void chiusura(Context context) {
        // Any exception, such as a host that is not AndroidExplorer, goes straight to the close
        // confirmation.
        try {
            if (!BACK_PRESENT) {
                ((AndroidExplorer) context).presage.Show(true, context);
            } else {
                ConfermaChiusura.chiusura(context);
            }
            // Set after either branch, so every later press at the root asks to close.
            BACK_PRESENT = true;
            Managament.setInterstitial(false);
        } catch (Exception e) {
            ConfermaChiusura.chiusura(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the sheet keeps it from outliving the fragment's window.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
        }
    }
}
