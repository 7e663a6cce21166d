/*
 * Hosts the main screen: a side list of actions from ActionsAdapter beside a content area that
 * shows one fragment at a time, picked by the Uri of the chosen row. onCreate asks for
 * permissions, starts notifications and ads, shows the first-run privacy and cloud prompts, checks
 * the changelog and rating prompt, then opens row 1. Row taps, goToPosition and the permission
 * answer (code 103) all go through updateContent. updateContent posts a fragment swap and records
 * the shown Uri and tag in currentUri and currentContentFragmentTag, which are saved across
 * recreation. setItemColorPosition keeps the highlighted row in holdPosition.
 */
package it.velnerex.printanywhere;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.inscription.ChangeLogDialog;
import com.onesignal.OneSignal;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import it.velnerex.printanywhere.adapter.ActionsAdapter;
import it.velnerex.printanywhere.fragment.AboutFragment;
import it.velnerex.printanywhere.fragment.DriveFragment;
import it.velnerex.printanywhere.fragment.DropboxClientFragment;
import it.velnerex.printanywhere.fragment.ListExternalFragment;
import it.velnerex.printanywhere.fragment.ListLocalFragment;
import it.velnerex.printanywhere.fragment.ListSystemFragment;
import it.velnerex.printanywhere.fragment.PrivacyFragment;
import it.velnerex.printanywhere.intro.PrefManager;
import it.velnerex.printanywhere.intro.WelcomeActivity;
import it.velnerex.printanywhere.util.ADVManagerPA;
import it.velnerex.printanywhere.util.PresageManager;

import java.lang.reflect.Field;

import shared.ui.actionscontentview.ActionsContentView;

public class AndroidExplorer extends FragmentActivity{
    /**
     * Delay in milliseconds between banner changes in run; 1000 gives one new banner per second.
     */
    private static final long BANNER_INTERVAL = 1000;

    /**
     * Bundle keys under which onSaveInstanceState stores the shown Uri and fragment tag, read back
     * in onCreate and onRestoreInstanceState.
     */
    private static final String STATE_URI = "state:uri";
	private static final String STATE_FRAGMENT_TAG = "state:fragment_tag";
    
    /**
     * Sliding container that switches between the action list and the content; row taps close the
     * list with showContent and onActionsButtonClick toggles it.
     */
    public ActionsContentView viewActionsContentView;
    public ActionsAdapter actionsAdapter;
    private ListView viewActionsList;
    private RelativeLayout adv;
    
	/**
	 * Context handed to newly built fragments; set to the base context on the first updateContent
	 * run and reused after that.
	 */
	private Context context;
    
    /**
     * Uri of the content last shown; updateContent compares against it to decide whether to hide
     * the current fragment before showing the new one.
     */
    private Uri currentUri = ListSystemFragment.ABOUT_URI;
    private String currentContentFragmentTag = null;
    
    /**
     * Drawables cycled by run as the background of the ad area; index is the next one to show,
     * kept in 0..length-1 by the modulo in run.
     */
    private int[] banners = new int[] { R.drawable.banner_funz,R.drawable.banner_pub};
    private int index = 0;
    private Handler hand = new Handler();
    /**
     * Row of the action list that currently carries the highlight; 0 until setItemColorPosition
     * first moves it.
     */
    private int holdPosition = 0;
    
    
    /** PRESAGE**/
    public PresageManager presage;
    /**
     * Built once in gestionePubblicitaAttiva around presage and passed to each file list and cloud
     * fragment that updateContent creates.
     */
    private ADVManagerPA advManagerPA;
    /**
     * Null until the first gestionePubblicitaAttiva run; once set, the later calls from
     * updateContent skip loading the banner and building Presage again.
     */
    private AdRequest adRequest = null;

    // Cycles the banner backgrounds
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the next banner, wrapping around after the last, and posts the next
            // tick BANNER_INTERVAL ms later.
            adv.setBackgroundResource(banners[index]);
            index = (index + 1) % banners.length;
            hand.postDelayed(AndroidExplorer.this.run, BANNER_INTERVAL);
        }
    };
    
    /**
     * Fills the action bar with the activity_main menu; returning true lets it show.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
     	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.activity_main, menu);
	    return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the guide item is handled here; every other id goes to the default handling.
        switch (item.getItemId()) {
        case R.id.guide:
        	OpenIntroApp();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Sets the first-launch flag back to true so WelcomeActivity runs its intro again, then
     * finishes this activity so it is not left under the intro.
     */
    private void OpenIntroApp(){
		PrefManager prefManager = new PrefManager(getApplicationContext());
		prefManager.setFirstTimeLaunch(true);
		startActivity(new Intent(AndroidExplorer.this, WelcomeActivity.class));
		finish();
    }
    
    /**
     * Forwards results to the AboutFragment found by its tag in the framework fragment manager;
     * any exception from that call, including when no such fragment is attached, is printed and
     * swallowed.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	AboutFragment fragment = (AboutFragment) getFragmentManager().findFragmentByTag(AboutFragment.TAG);
        try { 
        	fragment.onActivityResult(requestCode, resultCode, data);
        } catch (RuntimeException e) {
            e.printStackTrace();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 103 is the code onCreate uses for its permission request; whatever was granted, row 1's
        // content is rebuilt once the answer arrives.
        if(requestCode == 103){
        	try {
				if(actionsAdapter!=null && actionsAdapter.getItem(1)!=null){
					updateContent(actionsAdapter.getItem(1),actionsAdapter);
				}
	        } catch (Exception e) {
				Log.e(AndroidExplorer.class.getCanonicalName(), e.getMessage());
			}
        }
    }
    
    /** Called when the activity is first created. */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runtime permission requests exist from API 23; the answer comes back in
        // onRequestPermissionsResult with code 103.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			int REQUEST_CODE_PERMISSIONS = 103;
			String[] PERMISSIONS = {
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.GET_ACCOUNTS,
					android.Manifest.permission.WRITE_SETTINGS
			};
			requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS);
		}

        /**One Signal start notification**/
        try{
            // OneSignal starts only above KITKAT_WATCH, and shows pushes as system notifications
            // even while the app is in front; any failure is printed and startup continues.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                OneSignal.startInit(this)
                        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                        .init();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The layout must be set before gestioneComponentiView and gestionePubblicitaAttiva, which
        // look up the action bar and the ad views.
        setContentView(R.layout.example);
        gestioneComponentiView();
        
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        
        gestionePubblicitaAttiva();
        // Starts the banner cycle at once; run reposts itself on each tick.
        hand.post(run);
        //Init Preference
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AndroidExplorer.this);
		// Both flags default to true, so on a fresh install the privacy popup opens and the cloud
		// dialog can appear.
		final boolean configCloud = preferences.getBoolean("configCloud", true);
		final boolean privacy = preferences.getBoolean("privacyPolicyPA", true);
		if(privacy)
		 startActivity(new Intent(AndroidExplorer.this,PolicyPrivacyPopupActivity.class));
		
		// The cloud dialog needs configCloud still true and Managament's apparizione flag unset.
		// Confirming sets the flag, shows a second notice and stores configCloud=false so later
		// launches skip it; declining opens WebViewActivity with azienda=false and sets the flag
		// without clearing configCloud.
		if (configCloud && !Managament.isApparizione())
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(AndroidExplorer.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(getResources().getString(R.string.gcp))
						.setPositiveButton(getResources().getString(R.string.conferma), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Managament.setApparizione(true);
										AlertDialog alertDialog = new AlertDialog.Builder(AndroidExplorer.this)
												.setIcon(R.drawable.ic_launcher)
												.setTitle(getResources().getString(R.string.seleziona))
												.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																Managament.setApparizione(true);
															}
														}).show();
										preferences.edit().putBoolean("configCloud", false).apply();
									}
								}).setNegativeButton(getResources().getString(R.string.negazione), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(AndroidExplorer.this, WebViewActivity.class).putExtra("azienda", false);
										startActivity(i);
										Managament.setApparizione(true);
									}
								}).show();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
   
		// Gestione vecchio ChangeLog
		 int version = 0;
		 try
		 {
			 SharedPreferences prefs = getSharedPreferences("ChangeLog", Activity.MODE_PRIVATE);
			 String appversion = prefs.getString("versionChangeLog", "vuoto");
			 try {
			 	PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			 	version=pi.versionCode;
			 } catch (PackageManager.NameNotFoundException e) {
			 	e.printStackTrace();
			 }
			 if(appversion.equals("vuoto"))
			 {
			 	SharedPreferences.Editor editor = prefs.edit();
				 editor.putString("versionChangeLog", version+"");
				 editor.commit();
			 }
			 else
			 {
			 	if(Integer.valueOf(appversion)<version)
			 	{
			 		ChangeLogDialog cl = new ChangeLogDialog(AndroidExplorer.this);
			 		cl.show();
			 		prefs.edit().putString("versionChangeLog", version+"").commit();
			 	}
			 }
		 }catch(Exception e){}
        
        viewActionsContentView = findViewById(R.id.actionsContentView);
        viewActionsContentView.setSwipingType(1);
        viewActionsList = findViewById(R.id.actions);

        actionsAdapter = new ActionsAdapter(this);
        viewActionsList.setAdapter(actionsAdapter);
        viewActionsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	// A row whose Uri is EffectsExampleActivity.URI launches that activity; any other
            	// replaces the content, closes the action list and counts a click for Presage when
            	// it was built.
            	setItemColorPosition(position);
                Uri uri = actionsAdapter.getItem(position);
                if (EffectsExampleActivity.URI.equals(uri)) {
                    startActivity(new Intent(getBaseContext(), EffectsExampleActivity.class));
                } else {
                	updateContent(uri, actionsAdapter);
                    viewActionsContentView.showContent();
                	if(presage!=null)
                		presage.ClickIncreaser();
                }
            }
        });
        
        // Restores the previous screen's Uri and tag so the posted update from goToPosition hides
        // the right fragment and compares against the right Uri.
        if (savedInstanceState != null) {
            currentUri = Uri.parse(savedInstanceState.getString(STATE_URI));
            currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
        }
        
        // Row 1 is the starting content on every creation, including recreation with a saved
        // state.
        goToPosition(1,actionsAdapter);
        

		// The rating prompt may show from the third launch with no install-day wait and a remind
		// interval of 2; button presses need no handling here.
		AppRate.with(this)
				.setInstallDays(0)
				.setLaunchTimes(3)
				.setRemindInterval(2) 
				.setShowLaterButton(true) 
				.setDebug(false)
				.setOnClickButtonListener(new OnClickButtonListener() {
					@Override
					public void onClickButton(int which) {}
				})
				.monitor();
		AppRate.showRateDialogIfMeetsConditions(AndroidExplorer.this);
		
		// List rows exist only after layout, so an earlier highlight of row 1 can find no child.
		// Layout passes retry it until it lands; then the listener goes, so a later tap on row 0
		// (holdPosition 0 again) keeps its highlight.
		viewActionsList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
				if(holdPosition==0)
					setItemColorPosition(1);
				if(holdPosition!=0)
					v.removeOnLayoutChangeListener(this);
			}
		});
    }

    /**
     * Same dispatch as a row tap, but without moving the highlight or counting a Presage click.
     */
    private void goToPosition(int position,ActionsAdapter actionsAdapter){
    	
        Uri uri = actionsAdapter.getItem(position);
        if (EffectsExampleActivity.URI.equals(uri)) 
            startActivity(new Intent(getBaseContext(), EffectsExampleActivity.class));
         else {
        	updateContent(uri, actionsAdapter);
            viewActionsContentView.showContent();
        	}
    }
         	
    @Override 
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * The tag is null until updateContent has shown a fragment.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_URI, currentUri.toString());
        outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
    }
    
    /**
     * Overwrites the values onCreate already read from the same bundle.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentUri = Uri.parse(savedInstanceState.getString(STATE_URI));
        currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestart() {
    	
    	// Clears Managament's anteprima flag whenever the activity comes back from being stopped.
    	if(Managament.isAnteprima())
    		Managament.setAnteprima(false);
    	super.onRestart();
    }

    /**
     * Toggles between the action list and the content area.
     */
    public void onActionsButtonClick(View view) {
        if (viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
        } else {
            viewActionsContentView.showActions();
        }
    }
    
	/**
	 * Paints the action bar, then uses reflection to set ViewConfiguration's private
	 * sHasPermanentMenuKey to false so the framework treats the device as having no hardware menu
	 * key and shows the overflow button. Any failure, such as the field not existing, is printed
	 * and ignored.
	 */
	private void gestioneComponentiView()
	{
   		//Background Color
   		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color));
   		//Menu Hardware
   		try {
   		 ViewConfiguration config = ViewConfiguration.get(this);
   		 Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
   		 if(menuKeyField != null) 
   		 {
   		  menuKeyField.setAccessible(true);
   		  menuKeyField.setBoolean(config, false);
   		 }
   		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Always re-finds the ad area into adv, but loads the banner, attaches its show-on-load and
	 * hide-on-fail listener and sets up Presage only while adRequest is null. updateContent calls
	 * it after every content change, so later calls only refresh adv. Failures are logged, not
	 * thrown.
	 */
	private void gestionePubblicitaAttiva(){
		try {
			
			adv = findViewById(R.id.ad_content);
			final AdView adView = findViewById(R.id.ad);
			
			if(adRequest==null)
			{	
			  	adRequest = new AdRequest.Builder()
			  		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			  		.build();
			  	adView.loadAd(adRequest);
			  	adView.setAdListener(new AdListener() {
			  		@Override public void onAdFailedToLoad(int errorCode) {
					   adView.setVisibility(View.GONE);
			  		 super.onAdFailedToLoad(errorCode);
				    }
				    @Override public void onAdLoaded() {
				    	adView.setVisibility(View.VISIBLE);
				    	super.onAdLoaded();
				    }
				});	
			  	 	
			    // presage must exist before advManagerPA, which wraps it; a false return from
			    // InitPresage is only logged and both objects are kept.
			    presage = new PresageManager(getBaseContext());
		  		advManagerPA = new ADVManagerPA(presage);
		  		if(!presage.InitPresage(advManagerPA))
		  			Log.e("AD-Error", "AdError: presage.InitPresage()");
			    
	    	  }
			
			
		} catch (Exception e) {
			Log.e("AD-Error", "AdError: " + e.getMessage());
			
		}
	}

	/**
	 * Swaps the content area to the fragment for uri. The work is posted to the main looper, so
	 * callers return at once and the swap runs after the current message, e.g. after a row tap's
	 * showContent. The Uri string picks the fragment by substring in the order sdcard, local,
	 * external, drive, dropbox, about, privacy, first match wins, so a Uri containing both "local"
	 * and "drive" gets ListLocalFragment. Each fragment is looked up by its TAG and built only if
	 * missing.
	 */
	public void updateContent(final Uri uri,final ActionsAdapter actionsAdapter) {
	     Handler handler = new Handler();
	     handler.post(new Runnable() {
	    	 @Override
			public void run() {
		       
                // Keeps the first context so every fragment built later gets the same one.
                context = context !=null ? context : getBaseContext();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // The old fragment is hidden only when the Uri changes; picking the same row again
                // just shows its fragment.
                if (!currentUri.equals(uri)) {
                	Fragment currentFragment = fm.findFragmentByTag(currentContentFragmentTag);
                	if (currentFragment != null)
                		ft.hide(currentFragment);
                }
                
                String tagContent = null;
                Fragment contentFragment = null;
                if (uri.toString().contains("sdcard")) {
                	tagContent = ListSystemFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new ListSystemFragment(context,advManagerPA);

                } else if (uri.toString().contains("local")) {
                	tagContent = ListLocalFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new ListLocalFragment(context,advManagerPA);

                }else if (uri.toString().contains("external")) {
                	tagContent = ListExternalFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new ListExternalFragment(context,advManagerPA);

                }else if (uri.toString().contains("drive")) {
                	tagContent = DriveFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new DriveFragment(context,R.layout.new_view,advManagerPA);
                }else if (uri.toString().contains("dropbox")) {
                    tagContent = DropboxClientFragment.TAG;
                    contentFragment = fm.findFragmentByTag(tagContent);
                    if (contentFragment == null)
                        contentFragment = new DropboxClientFragment(context,R.layout.new_view,advManagerPA);
                }else if (uri.toString().contains("about")) {
                	tagContent = AboutFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new AboutFragment(context);
                
                } else if (uri.toString().contains("privacy")) {
                	tagContent = PrivacyFragment.TAG;
                	contentFragment = fm.findFragmentByTag(tagContent);
                	if (contentFragment == null)
                		contentFragment = new PrivacyFragment(context);
                
                } else {
                	// An unmatched Uri returns before anything is committed or stored, so
                	// currentUri and the tag keep the last shown screen.
                	return;
                }

                // An attached fragment is only shown, keeping its state; otherwise replace puts it
                // into R.id.content under its tag, which is what later findFragmentByTag calls
                // find.
                if (contentFragment.isAdded()) {
                	ft.show(contentFragment);
                } else {
                	ft.replace(R.id.content, contentFragment, tagContent);
                }
          
                if(!isChangingConfigurations())//niente commit durante un cambio di configurazione
                {
        	        // Commit throws once state has been saved; the error is printed and the
        	        // transaction dropped, while currentUri and the tag below still move to the
        	        // new screen.
        	        try {
						ft.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                
                currentUri = uri;
                currentContentFragmentTag = tagContent;
                
                // Redraws the action list rows, then lets gestionePubblicitaAttiva refresh the ad
                // area.
                actionsAdapter.notifyDataSetChanged();
                gestionePubblicitaAttiva();
			}
	    });
    }

	/**
	 * Puts the pressed drawable on the row at position and, when it differs, clears the row at
	 * holdPosition and stores the new one; nothing happens if that row view does not exist yet.
	 * getChildAt counts visible children, so position matches an adapter row only while the list
	 * is at its top. Example: holdPosition 1, tap on 3 paints 3, clears 1 and stores 3.
	 */
	public void setItemColorPosition(int position)
	{
        if(viewActionsList != null && viewActionsList.getChildAt(position) != null) 
        {
        	viewActionsList.getChildAt(position).setBackgroundDrawable(getResources().getDrawable(R.drawable.list_pressed_holo_light));
        	if(holdPosition != position)
        	{
        		viewActionsList.getChildAt(holdPosition).setBackgroundColor(Color.TRANSPARENT);
        		holdPosition = position;
        	}
        }
	}

}
