/*
 * Serves as the dialer's main screen. On first create it resets the cached opcode and auth time
 * whenever the installed version name differs from the stored one, then runs a build integrity
 * check. If the check passes, it registers itself as the auth callback, starts the foreground
 * service, builds a five-tab host and launches the splash activity. A single Handler carries
 * follow-up work by message code: store version lookup (0, 4), tab rebuild (1, 5), version
 * comparison (2) and native library start (3). Tabs stay locked on Settings until a profile
 * exists. The static listener classes hold the activity so dialogs elsewhere can reset data,
 * toggle loop back or start a DNS lookup.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.calllog.CallLogDb;
import com.zalmerel.dialer.ckslib.CksLogger;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.device.AppIntegrity;
import com.zalmerel.dialer.device.DeviceInfo;
import com.zalmerel.dialer.dialpad.AboutFragment;
import com.zalmerel.dialer.dialpad.CallLogFragment;
import com.zalmerel.dialer.dialpad.ContactFragment;
import com.zalmerel.dialer.dialpad.DialpadFragment;
import com.zalmerel.dialer.dialpad.SettingsFragment;
import com.zalmerel.dialer.view.MyFragmentTabHost;
import com.component.ConnectionState;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Because the activity is itself a Runnable, it can be posted so that run() shows the error banner
 * with the current errorText.
 */
public class Main extends FragmentActivity implements TabHost.OnTabChangeListener, AuthManager.AuthCallback, Runnable {
	/**
	 * Set in onCreate only after the duplicate-launch check, so a finished duplicate never
	 * replaces it; it stays null until then and is not cleared anywhere in this class.
	 */
	private static Main instance = null;
	/**
	 * Set true by lockTabs and set false by onBackPressed on the Settings tab once a profile
	 * exists; that is also when the blocking touch listeners are removed.
	 */
	private boolean tabsLocked = false;
	/**
	 * Holds -1 until onTabChanged maps a tab id. The values 0 to 4 follow the addTab order in
	 * setupTabs: History, Settings, Dialer, Contact, More.
	 */
	private int currentTabIndex = -1;
	/**
	 * Set by onResume and cleared by onPause and the exit dialog; showUpdateDialog does nothing
	 * while this is false.
	 */
	private boolean inForeground = false;
	/**
	 * Holds the result of checkIntegrity. It gates the delayed native library start, both version
	 * check messages and the internal error dialog.
	 */
	boolean valid = true;
	/**
	 * When true, the next tab setup (onCreate, or message 1 or 5) shows the update dialog and then
	 * resets it to false.
	 */
	boolean updatePending = false;
	/**
	 * Set only by onSettingsChanged; until it is true, message 1 keeps re-posting itself instead
	 * of rebuilding the tabs.
	 */
	private boolean splashFinished = false;
	/**
	 * Message 0 starts these animations only when both are non-null; clearSplashAnimations stops
	 * them and sets both back to null.
	 */
	private Animation splashLayoutAnimation = null, splashObjAnimation = null;
	/**
	 * Created and shown by EnterAddressListener and dismissed by DnsResolveTask.onPostExecute, so
	 * one lookup must finish before it is replaced.
	 */
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set; setupTabs calls
		// setContentView later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// While this activity is focused, the hardware volume keys change the music stream rather
		// than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A launcher MAIN intent arriving at an instance that is not the task root means the task
        // already exists, so this extra instance finishes before touching any shared state.
        boolean notTaskRoot = !Main.this.isTaskRoot();
        if (notTaskRoot && getIntent() != null)
        {
            Intent launchIntent = getIntent();
            String intentAction = launchIntent.getAction();

            boolean isLauncher = launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
            if (isLauncher && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
                return;
            }
        }
		/***********************************************/
		
		// save instance for global access
		
		Main.instance = this;
		
		/***********************************************/
		
		// first check if version has modified and clear opcode cache and last auth time if so
		
		Context context = this.getApplicationContext();
		// Compares the current versionName with the stored "dialerversion" value, so the reset
		// below happens once per version change.
		if(context != null)
		{
			// Both values default to "". If the package lookup throws, both stay empty, they
			// compare equal, and nothing is reset.
			String dialerVersion = "", storedDialerVersion = "";
			
			try
			{
				PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				dialerVersion = packInfo.versionName;
				storedDialerVersion = PrefsHelper.getString(context, "dialerversion", "");
			}
			catch(Exception e)
			{
				Log.e("", e.getMessage());
			}
			
			// For example, on first install the stored value is "" and the current one might be
			// "2.1". The opcode cache and auth time go to 0 and "2.1" is stored, so the next
			// launch skips this block.
			if(!dialerVersion.equals(storedDialerVersion))
			{
				PrefsHelper.putInt(context, DialerSettings.cacheOpcodeKey, 0);
				if(context != null)
				{
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// Writes the auth time straight into the default shared preferences rather
					// than going through PrefsHelper.
					editor.putLong(DialerSettings.authTimeKey, 0L);
					editor.commit();
				}
				// Storing the new version last means a crash during the reset makes the reset run
				// again on the next launch.
				PrefsHelper.putString(context, "dialerversion", dialerVersion);
			}
		}
		
		/***********************************************/
		
		// perform integrity checking
		
		valid = this.checkIntegrity();
		// On failure only the error dialog is shown: no callback, service, tabs, splash or native
		// library start follow.
		if(!valid)
		{
			showInternalError();
			return;
		}
		
		/******************************************************************/
		
		// set callbacks
		
		AuthManager.setCallback(this);
		
		/******************************************************************/
		
		// start cks service
		
		ContextCompat.startForegroundService(
				this.getApplicationContext(),
				new Intent(this.getApplicationContext(), CksTabService.class));
		
		/******************************************************************/
		
		// setup tab layout
		
		this.setupTabs();
		// Handled after tab setup, message 4 starts a store version check when valid.
		messageHandler.sendEmptyMessage(4);
		
		if(!valid)
			showInternalError();
		
		// Shows a pending update notice immediately on the freshly built tabs, with an empty
		// version text.
		if(updatePending)
		{
			showUpdateDialog("");
			updatePending = false;
		}
		
		/******************************************************************/
		
		// initialize native library
		
		Message msg = Message.obtain();
		msg.what = 3;
		// Starts the native library one second after create, and skips it if valid became false.
		// onPause removes all handler callbacks, so a pause within that second cancels this start.
		messageHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				if(!valid)
					return;
				CksNativeLibrary.getInstance();
			}
			
		}, 1000);
		
		/******************************************************************/
		
		Intent intent = null;
		// With no profile yet, the splash gets a true "SplashTimeout" extra.
		boolean shortSplash = !DialerSettings.hasProfile(this.getApplicationContext());
		intent = new Intent(this, SplashActivity.class);
		// NEW_TASK lets the splash be started as a separate task entry, and SINGLE_TOP avoids
		// stacking a second splash on top of an existing one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("SplashTimeout", shortSplash);
		startActivity(intent);
		
		/******************************************************************/
	}
	
	/**
	 * Parses an override code by dropping the first seven characters and the last one, with '*'
	 * acting as the separator. For example, seven leading characters followed by "310*260#" give
	 * "310-260", which splits to MCC "310" and MNC "260", and the method returns true. Codes of
	 * seven characters or fewer, or with only one part after splitting, change nothing and return
	 * false. A null code throws.
	 */
	public static boolean parseMccMncOverride(String code)
	{
		String dashed = null, body = null;
		String parts[] = null;
		
		boolean applied = false;
		
		if(code.length() > 7)
		{
			body = code.substring(7);
			dashed = body.replace("*", "-");
			body = dashed.substring(0, dashed.length()-1);
			parts = body.split("-");
			if(parts != null && parts.length > 1)
			{
				CallManager.overrideMccMnc = true;
				CallManager.overrideMcc = parts[0];
				CallManager.overrideMnc = parts[1];
				applied = true;
			}
		}
		
		return applied;
	}
	
	/**
	 * Gathers the icon digest, app name and version name and code, then lets AppIntegrity decide
	 * whether this build is accepted.
	 */
	private boolean checkIntegrity()
	{
		String md = AppIntegrity.getIconDigest(this.getApplicationContext());
		String ap_nm = this.getString(R.string.app_name);
		String ver_nm = DeviceInfo.getAppVersionName(this.getApplicationContext());
		int ver_cd = DeviceInfo.getAppVersionCode(this.getApplicationContext());
		
		return AppIntegrity.isValidBuild(this.getApplicationContext(), ap_nm, md, ver_nm, ver_cd);
	}
	
	/**
	 * The dialog's button stops the service, resets the session, clears the log and finishes.
	 * Because the dialog is cancelable, dismissing it another way leaves the activity open with no
	 * tabs.
	 */
	public void showInternalError()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle("Internal Error!").setMessage("Please contact with your provider").setCancelable(true)
				.setPositiveButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopService(new Intent(getApplicationContext(), CksTabService.class));
						DialerReceiver.resetSession();
						CksLogger.clearLog();
						finish();
					}
				});

		alertDialog.create().show();
		
	}
		
	/**
	 * Returns null before the first create and otherwise the last activity that passed the
	 * duplicate-launch check, which may already be finishing.
	 */
	public static Main getInstance()
	{
		return Main.instance;
	}
	    
	/**
	 * Inflates the shared tab indicator layout into itself and sets only its icon, so the tabs
	 * show icons without text.
	 */
	private final class TabIndicator extends LinearLayout
	{
		public TabIndicator(Context context, int drawableId) {
			super(context);
			View v = LayoutInflater.from(context).inflate(R.layout.tab_indicator_layout, this);
			ImageView icon = (ImageView)v.findViewById(R.id.tab_icon);
			icon.setImageResource(drawableId);
		}
		
	}
	
	/**
	 * Puts the override back to "0"/"0" and disables it, so later reads fall back to the device's
	 * own MCC and MNC.
	 */
	public static void clearMccMncOverride()
	{
		CallManager.overrideMcc = "0";
		CallManager.overrideMnc = "0";
		CallManager.overrideMccMnc = false;
	}
	
	/**
	 * These views are looked up again on every setupTabs call, because each call replaces the
	 * content view.
	 */
	MyFragmentTabHost tabHost; FrameLayout errorLayout; TextView errorTextView; private Button errorButton;
	/**
	 * Can run more than once (from onCreate and messages 1 and 5). Each run calls setContentView,
	 * which discards the splash or the earlier tabs, and adds the tabs in the order that
	 * onTabChanged and onBackPressed rely on.
	 */
	private void setupTabs()
	{
		this.setContentView(R.layout.main);
				
		tabHost = (MyFragmentTabHost) this.findViewById(android.R.id.tabhost);
		tabHost.setup(this, this.getSupportFragmentManager());
		
		TabHost.TabSpec historyTab = tabHost.newTabSpec("History");
		historyTab.setIndicator(new TabIndicator(this, R.drawable.tab_history));
		tabHost.addTab(historyTab, CallLogFragment.class);
		
		TabHost.TabSpec settingsTab = tabHost.newTabSpec("Settings");
		settingsTab.setIndicator(new TabIndicator(this, R.drawable.tab_setting));
		tabHost.addTab(settingsTab, SettingsFragment.class);
		
		TabHost.TabSpec dialerTab = tabHost.newTabSpec("Dialer");
		dialerTab.setIndicator(new TabIndicator(this, R.drawable.tab_dialer));
		tabHost.addTab(dialerTab, DialpadFragment.class);
		
		TabHost.TabSpec contactTab = tabHost.newTabSpec("Contact");
		contactTab.setIndicator(new TabIndicator(this, R.drawable.tab_contact));
		tabHost.addTab(contactTab, ContactFragment.class);
		
		int resId;
		
		// The More tab gets an alternate icon when DialerSettings reports a newer dialer version.
		if(!DialerSettings.isNewerDialerVersion(this))
			resId = R.drawable.tab_more;
		else
			resId = R.drawable.tab_more_new_update;
		
		TabHost.TabSpec moreTab = tabHost.newTabSpec("More");
		moreTab.setIndicator(new TabIndicator(this, resId));
		tabHost.addTab(moreTab, AboutFragment.class);
		
		// The listener is registered before setCurrentTab, so the initial selection reaches
		// onTabChanged and sets currentTabIndex.
		tabHost.setOnTabChangedListener(this);
		
		// Opens on the Dialer tab by default. Without a profile the tabs are locked and Settings
		// (index 1) is shown instead.
		int idx = 2;
		
		if(!DialerSettings.hasProfile(this.getApplicationContext()))
		{
			lockTabs();
			idx = 1;
		}
		
		tabHost.setCurrentTab(idx);
		
		errorLayout = (FrameLayout)findViewById(R.id.errorLayoutTouchable);
		errorTextView = (TextView)findViewById(R.id.dialerErrorMessage);
		
		errorButton = (Button)findViewById(R.id.dialerErrorTouchable);
		errorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideErrorBanner();
			}
			
		});
		
		// The slide-in animation is used by run() and the slide-out animation by hideErrorBanner.
		slideInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_from_bottom);
		slideOutAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_to_bottom);
		
	}
	/**
	 * The message shown by run(); set it before posting this activity.
	 */
	public String errorText;
	Animation slideInAnimation; private Animation slideOutAnimation;
	
	/**
	 * Checks are made in order. A visible banner is hidden first. On Dialer, or on Settings with
	 * no profile, the exit dialog is offered. On Settings with a profile, the tabs are unlocked.
	 * Anything else returns to Dialer, so back from Contact (3) goes to Dialer (2).
	 */
	@Override
	public void onBackPressed()
	{
		// Without tabs, for example after a failed integrity check, back does nothing.
		if(tabHost == null)
			return;
		
		// An unknown tab id leaves -1, which also disables back.
		if(this.currentTabIndex == -1)
			return;
		
		if(errorLayout.getVisibility() == View.VISIBLE)
		{
			hideErrorBanner();
			return;
		}
			
		if(currentTabIndex == 2) // dialer
		{
			showExitDialog(this);
			return;
		}
		else if(currentTabIndex == 1) // settings
		{
			if(!DialerSettings.hasProfile(this.getApplicationContext()))
			{
				showExitDialog(this);
				return;
			}
			else
			{
				if(tabHost != null)
				{
					// Removes the touch listeners that lockTabs installed, now that a profile
					// exists.
					if(tabsLocked)
					{
						TabWidget tabWidget = tabHost.getTabWidget();
						tabsLocked = false;
						if(tabWidget != null)
						{
							for(int i = 0; i < tabWidget.getChildCount(); i++)
							{
								View v = tabWidget.getChildAt(i);
								v.setOnTouchListener(null);
							}
						}
					}
				}
			}
		}
		
		tabHost.setCurrentTab(2);
		
	}
	
	/**
	 * Does nothing if the banner is already hidden. The layout goes GONE and its text is cleared
	 * only when the slide-out ends, so run() cannot show it again mid-animation.
	 */
	public void hideErrorBanner()
	{
		if(errorLayout.getVisibility() == View.VISIBLE)
		{
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					errorLayout.setVisibility(View.GONE);
					errorTextView.setText("");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			
			errorLayout.startAnimation(slideOutAnimation);
		}
	}
	
	/**
	 * Puts a touch listener on every tab view that consumes ACTION_UP while no profile exists, so
	 * taps cannot switch tabs. Once a profile exists the listener passes events through, even
	 * before onBackPressed removes it.
	 */
	public void lockTabs()
	{
		if(tabHost != null)
		{
			TabWidget tabWidget = tabHost.getTabWidget();
			tabsLocked = true;
			if(tabWidget != null)
			{
				for(int i = 0; i < tabWidget.getChildCount(); i++)
				{
					View v = tabWidget.getChildAt(i);
					v.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP)
							{
								if(!DialerSettings.hasProfile(Main.this))
								{
									return true;
								}
							}
							return false;
						}
					});
				}
			}
		}
	}
	
	/**
	 * Request 88 is a contact pick. On success the first row's NUMBER and DISPLAY_NAME are read,
	 * because the query asked for only those columns. Back navigation then runs whatever the
	 * result code was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 switch(requestCode)
		 { 
			case 88: 
			if(resultCode == Activity.RESULT_OK) 
			{
				Uri contactData = data.getData();
				String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
				 Cursor c = getContentResolver().query(contactData, projection, null, null, null);
				 if (c != null && c.getCount() > 0)
		         {
		             String number, contactName;
		             
		             c.moveToFirst();
		                   
		             number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		             contactName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		             // Passing goBack 0 avoids a second back step, since onBackPressed follows the
		             // switch anyway.
		             this.submitContact(contactName, number, 0);
		                   
		         }
				 if(c != null)
					 c.close();
			 }

			onBackPressed();
			break;
		 }
	}
	
	/**
	 * '|' separates name from number in the payload, so any '|' inside the name becomes a space;
	 * for example "A|B" with "123" is sent as "A B|123". A positive goBack also performs back
	 * navigation.
	 */
	public void submitContact(String name, String number, int goBack)
	{
		name = name.replaceAll("[|]", " ");
		number = number.replaceAll("", "");
		
		DialerReceiver.getSession().notifyDialerState(ConnectionState.JContact, name + "|" + number);
		
		if(goBack > 0)
			onBackPressed();
	}
	
	/**
	 * Lets the waiting message 1 go ahead with the tab rebuild on its next pass.
	 */
	@Override
	public void onSettingsChanged() {
		splashFinished = true;
	}
	
	@Override
	public void restartAuth() {
		DialerReceiver.getSession().reRegister();
	}
	
	/**
	 * Maps tab ids to the indices used by onBackPressed; any id not listed leaves -1.
	 */
	@Override
	public void onTabChanged(String tabId) {
		this.currentTabIndex = -1;
		if(tabId.equals("History"))
			this.currentTabIndex = 0;
		else if(tabId.equals("Settings"))
			this.currentTabIndex = 1;
		else if(tabId.equals("Dialer"))
			this.currentTabIndex = 2;
		else if(tabId.equals("Contact"))
			this.currentTabIndex = 3;
		else if(tabId.equals("More"))
			this.currentTabIndex = 4;
		
	}
	
	/**
	 * The context must be an Activity; a failed cast, like any other exception, is logged and
	 * nothing is shown.
	 */
	private void showExitDialog(Context context)
	{
		try
		{
			Activity act = (Activity)context;
			// A dialog is not shown for an activity that is already finishing.
			if(!act.isFinishing())
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(context)
			    .setTitle(R.string.app_name)
		        .setIcon(R.drawable.ic_launcher)
		        .setMessage("Want to exit?")
		        .setCancelable(true)
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        // Exiting undoes the session state: it clears the MCC/MNC override, stops the
			        // service, resets the session, clears the log and resets the CallManager
			        // flags.
			        public void onClick(DialogInterface dialog, int id) 
			        {
		        		clearMccMncOverride();
	        			stopService(new Intent(getApplicationContext(), CksTabService.class));
	        			DialerReceiver.resetSession();
	        			CksLogger.clearLog();
	        			finish();
	        			inForeground = false;
	        			CallManager.resetFlags();
			        }
			    })
			    .setNegativeButton("", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			        }
			    });
			    builder.show();
			}
		}catch(Exception e)
		{
			Log.e("", e.toString());
		}
	}
	
	@Override
	public void onPause()
	{	
		super.onPause();
		
		inForeground = false;
		// Drops every pending handler message and callback, including the delayed native start,
		// the splash re-post loop and a queued version result.
		messageHandler.removeCallbacksAndMessages(null);
		
		clearSplashAnimations();
				
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		inForeground = true;
		
		// If the last known state is registered but the native library is not ready, the session
		// registers again.
		if(CallManager.lastState == ConnectionState.ERegistered)
		{
			CksNativeLibrary nat = CksNativeLibrary.getInstance();
			if(!nat.IsReady())
			{
				DialerReceiver.getSession().reRegister();
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Collects the app, component and protocol versions, the dialer id, the auth domains after
	 * DeviceInfo.xorDecrypt, and the DNS addresses after hostToInt, numbered from 1, into one
	 * scrollable dialog. Any exception only prints a stack trace, and no dialog appears.
	 */
	public void showInternalDetails()
	{
		try
		{
			if(!isFinishing())
			{
				int count;
				LayoutInflater li = LayoutInflater.from(this);

				View scrollView = li.inflate(R.layout.scrollable_view, null);
				
				//formatted text
				TextView tv = (TextView) scrollView.findViewById(R.id.formattedText);
				CksNativeLibrary nat = CksNativeLibrary.getInstance();
				
				String txt = "";
				
				// dialer version
				
				String appVersionName = DeviceInfo.getAppVersionName(this), appVersion = "";
				int appVersionCode = DeviceInfo.getAppVersionCode(this);
				appVersion = appVersionName + " (" + appVersionCode + ")";
				txt += "\nApplication version : " + appVersion + "\n";
				
				// component version
				
				txt += "\nComponent version : " + nat.GetComponentVersion() + "\n";
				
				// dialer id
				
				txt += "\nDialer ID : " + DialerConfig.dialerId + "\n";
				
				// auth protocol version
				
				txt += "\nAuth Protocol version : " + nat.GetAuthProtocolVersion() + "\n";
				
				// vpn protocol version
				
				txt += "\nVPN Protocol version : " + nat.GetVpnProtocolVersion() + "\n";
				
				// auth hosts
				
				count = 0; txt += "\nAuth Domains : \n";
				for(int i = 0; i < DialerConfig.authDomains.length; i++)
				{
					count = i + 1;
					txt += count + ". " + DeviceInfo.xorDecrypt("", DialerConfig.authDomains[i]) + "\n";
				}
				
				txt += "\n";
				
				// dns addresses
				
				count = 0; txt += "\nDNS IP list : \n";
				for(int i = 0; i < DialerConfig.dnsAddresses.length; i++)
				{
					count = i + 1;
					txt += count + ". " + DeviceInfo.hostToInt(DialerConfig.dnsAddresses[i]) + "\n";
				}
				
				txt += "\n";
				
				tv.setText(txt);
				
				new AlertDialog.Builder(this).setTitle("Internal Details").setView(scrollView).setCancelable(true)
				.setPositiveButton("", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}}).create().show();
				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * A raw AsyncTask. The first parameter is the domain name, appended to the resolver query. The
     * response is shown as text in a dialog, and failure shows an empty string.
     */
    public final class DnsResolveTask extends AsyncTask {
        private String resolveDomain(String... params)
        {
            final String resolveUrl = "https://dns.google.com/resolve?name=";
            try
            {
                String requestUrl = resolveUrl + params[0];
                String responseText = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(requestUrl)).getEntity());

                if (responseText != null && !responseText.isEmpty()) {
                    // Parsing and then re-serializing makes a non-JSON body throw into the catch
                    // below, so only valid JSON is returned.
                    return new JSONObject(responseText).toString();
                }
            }catch(Exception ex)
            {
                Log.e("Domain Resolve Error", ex.getMessage());
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast works because EnterAddressListener passes a String[], which becomes the
            // varargs array itself.
            return resolveDomain((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The progress dialog is dismissed even when the activity is finishing, before the
            // result dialog is considered.
            progressDialog.dismiss();
            try {
                if(!Main.this.isFinishing()) {
                    LayoutInflater li = LayoutInflater.from(Main.this);

                    View scrollView = li.inflate(R.layout.scrollable_view, null);

                    TextView tv = (TextView) scrollView.findViewById(R.id.formattedText);
                    tv.setText((String) result);

                    new AlertDialog.Builder(Main.this).setTitle("Google DNS Auth Domain Response").setView(scrollView).setCancelable(true)
                            .setPositiveButton("", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }}).create().show();

                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Shows the stored opcode, username, effective MCC and MNC, and three stored Base64 host lists
	 * decoded by DeviceInfo.bytesToHostList, plus the OS release and device model. Exceptions only
	 * print a stack trace.
	 */
	public void showRuntimeDetails()
	{
		try
		{
			if(!isFinishing())
			{
				int count;
				LayoutInflater li = LayoutInflater.from(this);
				
				View scrollView = li.inflate(R.layout.scrollable_view, null);
				
				//formatted text
				TextView tv = (TextView) scrollView.findViewById(R.id.formattedText);
				CksNativeLibrary nat = CksNativeLibrary.getInstance();
				
				String txt = "";
				
				// opcode
				
				txt += PrefsHelper.getInt(this, DialerSettings.opcodeKey, 0) + "\n";
				
				// username
				
				txt += "\nUsername : " + PrefsHelper.getString(this, DialerSettings.usernameKey, "") + "\n";
				
				// mcc
				
				String mcc = "", mnc = "";
				// A code applied by parseMccMncOverride takes precedence over the device's values
				// until clearMccMncOverride runs.
				if(CallManager.overrideMccMnc)
				{
					mcc = CallManager.overrideMcc;
					mnc = CallManager.overrideMnc;
				}
				else
				{
					mcc = DeviceInfo.getMobileCountryCode(this);
					mnc = DeviceInfo.getMobileNetworkCode(this);
				}
				
				txt += "" + mcc + "\n";
				
				// mnc
				
				txt += "" + mnc + "\n";
				
				// auth ip list
				
				String authList = PrefsHelper.getString(this, DialerSettings.authIpListKey, "");
				// Flag 0 is Base64.DEFAULT.
				byte[] authData = Base64.decode(authList, 0);
				List<String> authIpList = DeviceInfo.bytesToHostList(authData);
				count = 0; String authAddresses = "";
				for(int i = 0; i < authIpList.size(); i++)
				{
					count = i + 1;
					authAddresses += count + ". " + authIpList.get(i) + "\n";
				}
				
				txt += "\nAuth IP list : \n" + authAddresses + "\n";
				
				// dns ip list
				
				String dnsList = PrefsHelper.getString(this, DialerSettings.dnsIpListKey, "");
				byte[] dnsData = Base64.decode(dnsList, 0);
				List<String> dnsIpList = DeviceInfo.bytesToHostList(dnsData);
				count = 0; String dnsAddresses = "";
				for(int i = 0; i < dnsIpList.size(); i++)
				{
					count = i + 1;
					dnsAddresses += count + ". " + dnsIpList.get(i) + "\n";
				}
				
				txt += "\nDNS IP list : \n" + dnsAddresses + "\n";
								
				// vpn hosts
				
				String vpnIpList = PrefsHelper.getString(this, DialerSettings.vpnIpListKey, "");
				byte[] vpnIpData = Base64.decode(vpnIpList, 0);
				List<String> vpnHostList = DeviceInfo.bytesToHostList(vpnIpData);
				count = 0; String vpnHosts = "";
				for(int i = 0; i < vpnHostList.size(); i++)
				{
					count = i + 1;
					vpnHosts += count + ". " + vpnHostList.get(i) + "\n";
				}
				
				txt += "" + vpnHosts + "\n";
				
				// operating system version
				
				txt += "\nOperating System : Android " + Build.VERSION.RELEASE + "\n";	
				
				// device model
				
				txt += "\nDevice model : " + Build.MODEL + "\n"; 
				
				tv.setText(txt);
				
				new AlertDialog.Builder(this).setTitle("Runtime Details").setView(scrollView).setCancelable(true)
				.setPositiveButton("", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}}).create().show();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Acts only when both animations are set. Setting them to null afterwards stops message 0 from
	 * starting them again.
	 */
	private void clearSplashAnimations()
	{
		if(splashLayoutAnimation != null && splashObjAnimation != null)
		{
			LinearLayout layout = (LinearLayout)findViewById(R.id.splashLayout);
			if(layout != null)
			{
				layout.clearAnimation();
			}
			
			layout = (LinearLayout)findViewById(R.id.splashLayout);
			if(layout != null)
			{
				layout.clearAnimation();
			}
			
			splashLayoutAnimation = null;
			splashObjAnimation = null;
		}
	}
	
	/**
	 * Fetches the store listing page for this package and reads the first element marked
	 * softwareVersion. Any failure, including no such element, yields null, and then no message is
	 * posted.
	 */
	public final class VersionCheckTask extends AsyncTask {
	      private String fetchStoreVersion()
	      {
	    	  String storeVersion = null;
	    	  String packageName = getPackageName().trim();
	    	  final String queryUrl = "https://play.google.com/store/apps/details?id=" + packageName;
	    	  try 
	    	  {
	    		  org.jsoup.nodes.Document doc = Jsoup.connect(queryUrl).get();
	    		  storeVersion = doc.select("[itemprop=softwareVersion]").first().text();
	    	  }
	    	  catch(Exception ex)
	    	  {
	    		  storeVersion = null;
	    	  }
	    	  return storeVersion;
	      }

	      @Override
	      protected final Object doInBackground(Object[] params) {
	         return fetchStoreVersion();
	      }

	      @Override
	      public final void onPostExecute(Object result) {

	          super.onPostExecute(result);
	          String storeVersion = (String)result;
	          if(storeVersion != null)
	          {
	        	  Message msg = Message.obtain();
	        	  msg.what = 2;
	        	  msg.obj = storeVersion;
	    			
	        	  // Delivers message 2 with the version after 5.5 seconds; onPause removes it if
	        	  // the activity is paused before then.
	        	  messageHandler.sendMessageDelayed(msg, 5500);
	          }
	      }
	}
	
	/**
	 * Shown only in the foreground and only if the activity is not finishing. It cannot be
	 * cancelled. Both buttons record the offered version under "lastdialerversionupdate", but
	 * Download records it only if the store intent starts.
	 */
	public void showUpdateDialog(final String storeVersion)
	{	
		if(inForeground)
		{
			if(!isFinishing())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("New Update Available")
						.setMessage("A new version of " + this.getString(R.string.app_name) + " is available. Version Code " + storeVersion)
						.setCancelable(false)
						.setPositiveButton("Download", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								String packageName = Main.this.getPackageName();

								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
								} catch (Exception e) { return; }

								SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(Main.this.getApplicationContext()).edit();
								prefs.putString("lastdialerversionupdate", storeVersion); // dialer version
								prefs.commit();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(Main.this.getApplicationContext()).edit();
								prefs.putString("lastdialerversionupdate", storeVersion); // dialer version
								prefs.commit();
								
								dialog.cancel();
							}
						});
				alert.create().show();
			}
		}
	}
	
	/**
	 * msg.obj must be a String or null. After each case, any further queued messages with the same
	 * code are removed, so duplicate requests collapse into one.
	 */
	private final Handler messageHandler = new Handler()
	{
		@Override
        public final void handleMessage(Message msg)
        {
			super.handleMessage(msg);
			
			int what = msg.what;
			
			String data = "";
			
			if(msg.obj != null)
				data = (String) msg.obj;
			
			Log.i("SPLASH", "message handler: " + data + "  " + what);
		    
			switch(what)
			{
				// Shows the splash layout, restarts the splash animations if both exist, and
				// starts a version check when valid.
				case 0:
				{
					Main.this.setContentView(R.layout.splash_layout);
					
					if(Main.this.splashLayoutAnimation != null && Main.this.splashObjAnimation != null)
					{
		                LinearLayout layout = (LinearLayout)Main.this.findViewById(R.id.splashLayout);
		                layout.clearAnimation();
						layout.startAnimation(splashLayoutAnimation);
		                
		                layout = (LinearLayout)Main.this.findViewById(R.id.splashObj);
		                layout.clearAnimation();
						layout.startAnimation(splashObjAnimation);
					}
					
					if(valid)
					{
						new VersionCheckTask().execute();
					}
				}
				break;
				case 1:
				{
					// For example, a message sent before onSettingsChanged re-posts itself every
					// 2.5 seconds. Returning here skips the final removeMessages, which would
					// otherwise delete the re-posted copy.
					if(!Main.this.splashFinished) {
				    	Main.this.messageHandler.removeMessages(what);
				    	Message message = Message.obtain();
				        message.what = 1;
				        Main.this.messageHandler.sendMessageDelayed(message, 2500);
				        // keep the re-posted message pending
				        return;
				    }
					
					Main.this.clearSplashAnimations();
					
					Main.this.setupTabs();
					
					if(!valid)
						showInternalError();
					
					if(updatePending)
					{
						showUpdateDialog(data);
						updatePending = false;
					}
				}
				break;
				case 2:
				{
					if(valid)
					{
						// For example, "3.4.1" gives major 3 and minor 4, and "3" gives minor 0.
						// An empty or non-numeric part throws, and the break leaves the switch
						// without any notice.
						String v[] = data.split("\\.");
						int storeVersionMajor, storeVersionMinor;
						try {
							storeVersionMajor = Integer.parseInt(v[0]);
							storeVersionMinor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
						} catch (NumberFormatException e) { break; }
						// compare store version with installed version
						
						int[] parts = DeviceInfo.getVersionParts(getApplicationContext());
						// Compared with the installed parts: 3.4 against 3.2 and 4.0 against 3.9
						// count as newer, while 3.1 against 3.2 and 2.5 against 3.1 do not.
						if((storeVersionMajor > parts[0]) || (storeVersionMajor >= parts[0] && storeVersionMinor > parts[1]))
						{
							// DialerSettings decides between the full update dialog and a short
							// toast.
							boolean canUpdate = DialerSettings.needsVersionUpdate(Main.this.getApplicationContext(), data);
							if(canUpdate)
								showUpdateDialog(data);
							else
							{
				    	    	Toast.makeText(getApplicationContext(), "New Version Available!", Toast.LENGTH_SHORT).show();
							}
						}
					}
					
				}
				break;
				case 3:
				{
					if(valid)
						CksNativeLibrary.getInstance();
				}
				break;
				case 4:
				{
					
					if(valid)
					{
						new VersionCheckTask().execute();
					}
				}
				break;
				case 5:
				{
			        // Rebuilds the tabs right away, without the splash wait or animation cleanup
			        // that message 1 performs.
			        Main.this.setupTabs();
			        
					if(!valid)
						showInternalError();
					
					if(updatePending)
					{
						showUpdateDialog(data);
						updatePending = false;
					}
				}
				break;
			}
			
			Main.this.messageHandler.removeMessages(what);
		}
		
	};
	
	@Override
	public void run() {
		// Acts only when the banner is GONE, so a banner already showing keeps its text, and one
		// that is INVISIBLE is left alone.
		if(errorLayout.getVisibility() == View.GONE)
		{
			errorTextView.setText(errorText);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.startAnimation(slideInAnimation);
		}
	}
	
	/**
	 * Clears every stored preference, locks the tabs and moves to Settings so a new profile can be
	 * entered.
	 */
	public static final class ResetExitAcceptListener implements DialogInterface.OnClickListener {
		
		final Main main;
		
		public ResetExitAcceptListener(Main main)
		{
			this.main = main;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The preferences are cleared before lockTabs runs, so the lock's touch listeners see
			// the missing profile at once.
			PrefsHelper.clearAll(main.getApplicationContext());
			main.lockTabs();
			main.tabHost.setCurrentTab(1);
		}
	}
	
	public static final class ResetExitCancelListener implements DialogInterface.OnClickListener {
		
		final Main main;

		public ResetExitCancelListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	/**
	 * Does the same as the reset-exit listener and also empties the call log database, which is
	 * opened before clearAll and closed after it.
	 */
	public static final class ResetAllAcceptListener implements DialogInterface.OnClickListener {
		
		final Main main;
		
		public ResetAllAcceptListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PrefsHelper.clearAll(main.getApplicationContext());
			main.lockTabs();
			
			CallLogDb db = new CallLogDb(main.getApplicationContext());
			db.open();
			db.clearAll();
			db.close();
			
			main.tabHost.setCurrentTab(1);
		}
		
	}
	
	public static final class LoopEnableAcceptListener implements DialogInterface.OnClickListener {
		
		final Main main;
		
		public LoopEnableAcceptListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stores the loop back switch as a boolean preference; LoopDisableAcceptListener
			// writes false under the same key.
			PrefsHelper.putBoolean(main.getApplicationContext(), "enable_loop_back", true);
		}
		
	}
	
	/**
	 * Has no action of its own; the button click alone closes the dialog.
	 */
	public static final class CloseListener implements DialogInterface.OnClickListener {
		
		final Main main;
		
		public CloseListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
		
	}
	
	public static final class LoopDisableAcceptListener implements DialogInterface.OnClickListener {
		
		final Main main;
		
		public LoopDisableAcceptListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PrefsHelper.putBoolean(main.getApplicationContext(), "enable_loop_back", false);
		}
	}
	
	public static final class LoopResumeListener implements DialogInterface.OnClickListener {
		
		final Main main;

		public LoopResumeListener(Main main)
		{
			this.main = main;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
		
	}
	
	/**
	 * The text is read at click time. The progress dialog cannot be cancelled, so it stays until
	 * the lookup's onPostExecute dismisses it.
	 */
	public static final class EnterAddressListener implements DialogInterface.OnClickListener {
		final Main main;
		final EditText text;

		public EnterAddressListener(Main main, EditText text) {
			this.main = main;
			this.text = text;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			main.progressDialog = new ProgressDialog(main);
			main.progressDialog.setTitle("Loading");
			main.progressDialog.setCancelable(false);
			main.progressDialog.show();
			// An inner task needs an enclosing instance, which is why it is created through main.
			main.new DnsResolveTask().execute(new String[]{text.getText().toString()});
		}
	}
	
	public static final class CleanupCancelListener implements DialogInterface.OnClickListener
	{
		final Main main;

		public CleanupCancelListener(Main main)
		{
			this.main = main;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	public static final class CleanupAcceptListener implements DialogInterface.OnClickListener
	{
		final Main main;

		public CleanupAcceptListener(Main main)
		{
			this.main = main;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Uses the context returned by CksTabService.getInstance() rather than the activity
			// for the profile reset and the toast.
			Context ctx = CksTabService.getInstance();
			DialerSettings.resetProfile(ctx);
			Toast.makeText(ctx, "All settings cleared", Toast.LENGTH_LONG).show();
			// Flags are reset after the profile so that call state matches the cleared settings.
			CallManager.resetFlags();
		}
	}
	
	public static final class LoopDisableCancelListener implements DialogInterface.OnClickListener {
		final Main main;

		public LoopDisableCancelListener(Main main){
			this.main = main;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}
}
