/*
 * Drives the dialer screen: it turns connection-state events into status text, a status light, a
 * sliding error banner, a rotating footer and a balance line, and it turns dialpad key presses
 * into edits of the number field, calls, or hidden service codes. Connection events arrive through
 * onStateChanged, which queues them on statusHandler so that all view updates run on that
 * handler's thread after a short delay. Two more handlers drive timed work: dotsHandler animates
 * the trailing dots and footerHandler rotates the footer text. The view fields are bound in
 * onActivityCreated and must be set before any queued message or key press reaches them. onResume
 * rebuilds the display from CallManager's static state, onStop saves the contact and clears the
 * display, and onDestroy drops pending status and dots work.
 */
package com.zalmerel.dialer.dialpad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.DialerReceiver;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.DialerStateListener;
import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.NetworkDiagnostics;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.R;
import com.zalmerel.dialer.device.DeviceInfo;
import com.zalmerel.dialer.device.UssdCodes;
import com.zalmerel.dialer.view.Dialpad;
import com.component.ConnectionState;

public class DialpadFragment extends Fragment implements DialerStateListener, Dialpad.DialpadKeyListener {

	// Gui
	private TextView stateText; 
	/**
	 * Shows the online, waiting or offline drawable, always set together with stateText.
	 */
	private ImageView stateLight; 
	private TextView nameText;
	private TextView errorText;
	/**
	 * Filled as "Balance: " plus the JBalanceReceived message, or plus CallManager.balance on
	 * resume.
	 */
	private TextView balanceText; 
	/**
	 * Holds the contact name for the current number; the submit key reads it before clearing it,
	 * and a nonempty value skips the contacts lookup.
	 */
	private TextView contactText;
	/**
	 * Shows one footer entry at a time and is marked selected, which TextView needs for marquee
	 * scrolling.
	 */
	private TextView footerText;
	
	// Layout
	private FrameLayout errorLayout;

	// Animation
	private Animation slideInAnimation;
	/**
	 * Loaded once in onActivityCreated and reused; hideErrorLayer replaces its listener on every
	 * call.
	 */
	private Animation slideOutAnimation;
	
	// Phone number
	EditText phoneNumber;

	// Status dots animation
	private final int dotsPeriod = 700;
	/**
	 * Stays in the range 1 to maxDotCount; dotsAnimator increments it before drawing.
	 */
	private int dotCount = 1;
	/**
	 * With 5, the text cycles Registering.. through Registering..... and then back to
	 * Registering., because startDotsAnimation sets 1 and the first run increments it to 2.
	 */
	private int maxDotCount = 5;
	/**
	 * Text that the dots are appended to, set by startDotsAnimation.
	 */
	private String baseStatus = "";
    
	/**
	 * Index of the next footerTexts entry; it wraps to 0 when it reaches the array length and is
	 * not reset when footerTexts is reloaded.
	 */
	int footerIndex = 0;
	/**
	 * Split on '|' from the stored footer preference each time startFooterRotation runs.
	 */
	String[] footerTexts;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	final Handler footerHandler = new Handler();
	/**
	 * Each run shows one entry and reposts itself 10 s later, so the loop continues until
	 * startFooterRotation or resetDisplay removes it. For "A|B|C" it shows A after 1 s, then B at
	 * 11 s, C at 21 s and A again at 31 s.
	 */
	final Runnable footerRotator = new Runnable() {
		public void run() {

    		// The wrap check comes before the read, so a shorter reloaded array is never indexed
    		// past its end.
    		if (footerIndex >= footerTexts.length)
    				footerIndex = 0;
    		
    		footerText.setText(footerTexts[footerIndex]);
    		footerText.setSelected(true);
    		footerIndex++;
    		
    		// Forever loop.
    		footerHandler.postDelayed(this, 10000);
		}
    };
	
	/**
	 * Inflates without attaching to the container; the child views are looked up later in
	 * onActivityCreated.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialer_fragment, container, false);
    }

	/**
	 * Every state message from onStateChanged, and the -1 message from onActivityCreated, is
	 * handled here on the handler's thread, which makes it the only place where queued state
	 * changes touch the views.
	 */
	@SuppressLint("HandlerLeak") public final Handler statusHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// what carries ConnectionState.code, and obj carries the optional text passed to
			// onStateChanged.
			int code = msg.what; 
			String message = (String)msg.obj; 
			
			// Any nonempty text opens the banner, except for balance and contact events, whose
			// text is data for the fields below rather than a message.
			if ( message != null && ! message.equals("") && 
					code != ConnectionState.JBalanceReceived.code && code != ConnectionState.JContact.code) {
				errorText.setText(message);
				showErrorLayer();
				
				// Only these three states hide the banner on their own: after 5 s for Registered,
				// 4 s for AuthTrying and 2 s for Reconnecting. For other states it stays until
				// hideErrorLayer runs.
				if (code == ConnectionState.ERegistered.code && message != null && ! message.isEmpty())
					postDelayed(new Runnable() { public void run() { hideErrorLayer(); }}, 5000);
				if (code == ConnectionState.EAuthTrying.code && message != null && ! message.isEmpty())
					postDelayed(new Runnable() { public void run() { hideErrorLayer(); }}, 4000);
				if (code == ConnectionState.EReconnecting.code && message != null && ! message.isEmpty())
					postDelayed(new Runnable() { public void run() { hideErrorLayer(); }}, 2000);
			}
			
			switch (ConnectionState.fromCode(code)) {
			
				// Stops the dots first, so the fixed "Registered" text is not overwritten by a
				// pending dots run.
				case ERegistered:
					dotsHandler.removeCallbacks(dotsAnimator);
					stateText.setTextColor(android.graphics.Color.WHITE);
					stateText.setText("Registered");
					stateLight.setImageResource(R.drawable.online);
					
					startFooterRotation();
					
					break;
				case ERegistering:
					stateText.setTextColor(android.graphics.Color.WHITE);
					startDotsAnimation("Registering");
					stateLight.setImageResource(R.drawable.waiting);
					
					// Any banner is cleared on Registering, including one opened by the check
					// above for this same message.
					hideErrorLayer();
					
					startFooterRotation();
					
					break;
					
				case JBalanceReceived:
					 // The message text is shown as-is after the label.
					 balanceText.setText("Balance: " + message);
					break;
					
				case JContact:
					if(message!=null) {
						// The message is "name|number", and the character class makes '|' literal.
						// "Ann|555" sets both fields, "|555" sets only the number, and "Ann|"
						// splits to one element because the trailing empty part is dropped, so
						// both fields stay cleared.
						String[] data = message.split("[|]");
						
						contactText.setText(""); phoneNumber.getText().clear();
						
						if(data.length>=2) {
							
							if(!data[0].equals("")) 
								contactText.setText(data[0]);
							
							if(!data[1].equals("")) {
								phoneNumber.setText(data[1]);
									// Saves the contact field's current text, which stays empty
									// when data[0] was empty.
									DialerSettings.saveContactInfo(getActivity(), contactText.getText().toString(), phoneNumber.getText().toString());
							}
						}
					}
					break;					

				// Access-point events change nothing on the dialpad.
				case EAccessPoint:
					break;
					
				case EAuthTrying:
					stateText.setTextColor(android.graphics.Color.WHITE);
					startDotsAnimation("Authenticating");
					DialpadFragment.this.stateLight.setImageResource(R.drawable.offline);
					
					// Unlike Authenticating, AuthTrying also wipes the name, footer, balance,
					// contact and number.
					resetDisplay();
					break;	
					
				case EAuthenticating:
					stateText.setTextColor(android.graphics.Color.WHITE);
					startDotsAnimation("Authenticating");
					DialpadFragment.this.stateLight.setImageResource(R.drawable.offline);
					
					break;
					
				case EAuthenticationError:
					dotsHandler.removeCallbacks(dotsAnimator);
					stateText.setTextColor(Color.RED);
					stateText.setText("Unregistered");
					stateLight.setImageResource(R.drawable.offline);
					break;	
					
				case EConnectionError:
					dotsHandler.removeCallbacks(dotsAnimator);
					stateText.setTextColor(Color.RED);
					stateText.setText("Unregistered");
					stateLight.setImageResource(R.drawable.offline);
					break;	
					
				case EReconnecting:
					// Blanks the status text and leaves the light and the dots animation as they
					// are.
					stateText.setTextColor(android.graphics.Color.BLACK);
					stateText.setText("");
					break;
					
				case EUnregistered:
					dotsHandler.removeCallbacks(dotsAnimator);
					stateText.setTextColor(Color.RED);
					stateText.setText("Unregistered");
					stateLight.setImageResource(R.drawable.offline);
					break;
					
					default:
						// Registers this fragment with the session so that later state changes
						// reach onStateChanged; without a network it then injects a connection
						// error itself, which is handled 1 s later.
						DialerReceiver.getSession().listener = DialpadFragment.this;
						
						if ( ! DeviceInfo.isNetworkConnected(getActivity())) 
							onStateChanged(ConnectionState.EConnectionError, "No Internet Connection");
		        	break;
			}
		}	
	};
	
	// Animation
	private void startFooterRotation() {
		
		// Load footer texts.
		if(getActivity() ==null) return;
				
		// Both values are read from preferences through CksTabService's context, after the
		// getActivity check above has passed.
		String name = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dialerNameKey, "");
		String footer = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dialerFooterKey, "");
		
        footerTexts = footer.split("\\|");
		// Removing first keeps a single rotation chain. Each Registered or Registering event would
		// otherwise start another self-reposting loop.
		footerHandler.removeCallbacks(footerRotator);
		
		nameText.setText(name);
		// The first entry appears after 1 s.
		footerHandler.postDelayed(footerRotator, 1*1000);
	}
	
	/**
	 * Used on AuthTrying, on resume in an authenticating state, and in onStop; it leaves
	 * stateText, the light and the dots animation untouched.
	 */
	private void resetDisplay() {
		
		nameText.setText(""); 
		footerHandler.removeCallbacks(footerRotator); 
		footerText.setText(""); 
		balanceText.setText(""); 
		contactText.setText(""); 
		
		phoneNumber.getText().clear();
	}
	
	// Contact Fetch
	private String lookupContactName(String number) {

		// Stays empty when there is no match, the cursor is null, or the query throws.
		String contact = "";
		try {
									   			
			// Encoding keeps characters such as '#' or '+' in the number from being read as URI
			// syntax.
			Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));				
 			
			ContentResolver cResolver = getActivity().getContentResolver();
										   			
			// Projects only DISPLAY_NAME, so column 0 below is the name, and only the first
			// matching row is used.
			Cursor cursor = cResolver.query(lookupUri, new String[]{ PhoneLookup.DISPLAY_NAME}, null, null, null);
			
			if ( cursor != null && cursor.getCount() > 0 ) {
																
				cursor.moveToFirst();									
				contact = cursor.getString(0);

				cursor.close();
			} else if ( cursor != null ) {
				cursor.close();
			}
			
		} catch (Exception exc) { Log.e("Contact Fetching Error", exc.getMessage());}
		
		return contact;
	}
	
	/**
	 * Animates only from VISIBLE. The layer becomes GONE and its text is cleared when the
	 * slide-out ends, so a showErrorLayer call during the slide-out still sees VISIBLE and does
	 * nothing.
	 */
	public final void hideErrorLayer() { 
		if(errorLayout.getVisibility()==View.VISIBLE) {
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					DialpadFragment.this.errorLayout.setVisibility(View.GONE); errorText.setText("");
				}
			});	
			
			errorLayout.startAnimation(slideOutAnimation);
		}
	}
	
	/**
	 * Acts only from GONE, making the layer visible before starting the animation so that the
	 * slide-in is drawn.
	 */
	public final void showErrorLayer() { 
		if(errorLayout.getVisibility()==View.GONE) {
			errorLayout.setVisibility(View.VISIBLE); 
			errorLayout.startAnimation(slideInAnimation);
		}
	}
	
	/**
	 * Callers may be on any thread, because the work is handed to statusHandler as a pooled
	 * Message. Contact and authentication states wait 100 ms and all others wait 1 s, so messages
	 * can be handled out of send order: ERegistered sent at 0 ms and EAuthenticating sent at 500
	 * ms are handled at 1000 ms and 600 ms.
	 */
	@Override
	public void onStateChanged(ConnectionState state, String message) {
		
		if(state==null) return;
		
		Message msg = Message.obtain();
		
		msg.what = state.code; msg.obj = message;
		
		if(	state==ConnectionState.JContact || 
				state == ConnectionState.EAuthenticating || state == ConnectionState.EAuthTrying)
			statusHandler.sendMessageDelayed(msg, 100);
		else statusHandler.sendMessageDelayed(msg, 1*1000);		
	}	
	
	/**
	 * Restarts from one dot with an immediate first run; removing pending runs first keeps a
	 * single animation chain.
	 */
	private void startDotsAnimation(String state) {
		baseStatus = state;
		dotCount = 1;
		dotsHandler.removeCallbacks(dotsAnimator);
		dotsHandler.postDelayed(dotsAnimator, 0);
	}
	
	 final Handler dotsHandler = new Handler();
	    /**
	     * Redraws the status text every 700 ms and reposts itself until a registered or error
	     * state removes it.
	     */
	    final Runnable dotsAnimator = new Runnable() {
	        public void run() {
	            if(dotCount==maxDotCount)
					dotCount = 1;
				else
					dotCount++;		

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(baseStatus);
                for ( int i = 0; i < dotCount; i++)
                    stringBuilder.append(".");

            	// Exceptions from setText are swallowed so that the repost below still happens.
            	try {
                    stateText.setText(stringBuilder.toString());
            	} catch (Exception ex) {}

                dotsHandler.postDelayed(this, dotsPeriod);
	        }
	    }; 


	/**
	 * setRetainInstance keeps this instance, with its handlers and animations, across
	 * configuration changes, while the views are looked up again here for each new view hierarchy.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); setRetainInstance(true);
		
        this.stateText = (TextView)getView().findViewById(R.id.dialerState);
        this.stateLight = (ImageView)getView().findViewById(R.id.dialerStateLight);        
        this.nameText = (TextView)getView().findViewById(R.id.dialerName);
        this.errorText = (TextView)getView().findViewById(R.id.dialerError);
        this.balanceText = (TextView)getView().findViewById(R.id.dialerBalance);
        this.contactText = (TextView)getView().findViewById(R.id.dialerContact);
        this.footerText = (TextView)getView().findViewById(R.id.dialerFooter);
        
        errorLayout = (FrameLayout) getView().findViewById(R.id.errorLayout);
        
        phoneNumber = (EditText)getView().findViewById(R.id.EditTextPhoneNumber);
        // The touch listener keeps the soft keyboard hidden while still letting the field place
        // its cursor.
        phoneNumber.setOnTouchListener(new DialpadTouchListener(this));
        
		// Animation
		if ( slideInAnimation == null || slideOutAnimation == null ) {
			
			slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
            slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
            
             // Keep the soft keyboard hidden.
             getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
        
		Dialpad fragmentKeypad = (Dialpad)getView().findViewById(R.id.dialerFragmentKeypad);
		// Key presses from the on-screen keypad arrive in onClick.
		fragmentKeypad.setOnDialpadKeyListener(this);
		
        // Queues code -1 with no text right away, so the banner check skips it and only the state
        // switch handles it.
        statusHandler.sendEmptyMessage(-1);
	}
	
	// Keys
	private ToneGenerator toneGenerator;
	
	/**
	 * Injects a synthetic key-down so that the EditText inserts or deletes at its own cursor. '+'
	 * is accepted only if the field has none and is empty or has its cursor at 0: with "12" and
	 * the cursor at the end '+' is ignored, while with the cursor at 0 the field becomes "+12".
	 */
	private void dispatchKey(int keyCode) {
	    
		// Fake KeyEvent object passed to the number field.
		// The '+' sign is only accepted at the start of the number.
		if(keyCode ==  KeyEvent.KEYCODE_PLUS) {
		    if(!phoneNumber.getText().toString().contains("+") && (phoneNumber.getText().toString().equals("") || phoneNumber.getSelectionStart()==0))
 	    	{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
	            phoneNumber.onKeyDown(keyCode, event);
 	    	}
		} else {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            phoneNumber.onKeyDown(keyCode, event);
		}
	    
	}

	/**
	 * A tone of -1 means no tone, and other tones play for 100 ms when a generator exists. The
	 * negative key values select special keys, and any other value is passed on as a KeyEvent key
	 * code.
	 */
	@Override
	public void onClick(int key, int tone) {
		
		if(toneGenerator!=null && tone!=-1)
			toneGenerator.startTone(tone,100);
		
		switch(key) {
			case -110324://Delete Key
				dispatchKey(KeyEvent.KEYCODE_DEL);
				break;
			case -15624://Submit Key
				
				// Both values are read before contactText is cleared, because the name is needed
				// for the lookup and save below.
				String num = phoneNumber.getText().toString();
				String name = contactText.getText().toString();
				contactText.setText("");
												
				// Reads hotKeysEnabled once before the branches, so enabling it with *#000777#
				// first affects the next submit. Every code branch clears the number except the
				// *#05* ones, which clear it only when this is true.
				boolean auth = CallManager.hotKeysEnabled;
				
				if ( num.equals("*#000000#") ) {
	        		
	        		// The cast requires the hosting activity to be Main.
	        		Main main = ((Main)getActivity());
	        		
	        		// Shows the dialog only while the activity is not finishing, and drops any
	        		// exception so the field is still cleared below.
	        		try { if ( ! main.isFinishing()) {
	            		
	            		// Using view.
	        			LayoutInflater inflater = LayoutInflater.from(main);
                        View scrollView = inflater.inflate(R.layout.scrollable_view, null);
	       				
                        TextView info = (TextView) scrollView.findViewById(R.id.formattedText);          
                        UssdCodes.getInstance();
                        info.setText(UssdCodes.decryptAndListCodes());
 			    		
                        AlertDialog.Builder diag = new AlertDialog.Builder(main);
                        diag.setTitle("List of all hashcodes"); diag.setView(scrollView);           
 			    		diag.setCancelable(true); diag.setPositiveButton("Ok", new Main.CloseListener(main));
 			    		
 			    		diag.create().show(); 
	        		}} catch (Exception exc) { }
	        			        		
	        		phoneNumber.setText(""); break;

				} else if ( num.equals("*#000777#") ) {
					
					Main main = ((Main)getActivity());
					
					try { if ( ! main.isFinishing()) {
						
						// This code and *#000770# work even when hot keys are off.
						CallManager.hotKeysEnabled = true; 
						Toast.makeText(main, "Hot key Enabled", Toast.LENGTH_SHORT).show();						
					} } catch (Exception exc) { }
					
					phoneNumber.setText(""); break;

				} else if ( num.equals("*#000770#") ) {
					
					Main main = ((Main)getActivity());
					
					try { if ( ! main.isFinishing()) {
						
						CallManager.hotKeysEnabled = false;
						Toast.makeText(main, "Hot key Disabled", Toast.LENGTH_SHORT).show();
						
					} } catch (Exception exc) { }
					
					phoneNumber.setText(""); break;

				} else if ( num.equals("*#0101#") ) {
					
					// With hot keys off, the code is just cleared without any feedback.
					if ( auth ) {
						
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    	    			
	                		AlertDialog.Builder diag = new AlertDialog.Builder(main);
	                		
	                		diag.setTitle("Delete all cache data?");            		
	                		
	                		diag.setCancelable(true);		            
	                		diag.setPositiveButton("Delete", new Main.CleanupAcceptListener(main));
	                		diag.setNegativeButton("Cancel", new Main.CleanupCancelListener(main)); 
	                		diag.create().show();
	    		            
	            		}} catch (Exception exc) { exc.printStackTrace(); }
					}
					
					phoneNumber.setText(""); break;

				} else if ( num.equals("*#02#") ) {
					
					if ( auth ) {
							
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	            		
	                		// The loop-back flag is read here only to word the dialog's message.
	                		boolean enabled = PrefsHelper.getBoolean(main.getApplicationContext(), "enable_loop_back", false);
	                		
	                		AlertDialog.Builder diag = new AlertDialog.Builder(main);
	                		
	                		diag.setMessage("Loop Back is currently "+ ( enabled ? "enable." : "disable."));            		
	                		
	                		diag.setCancelable(true);		            
	                		diag.setPositiveButton("Ok", new Main.LoopResumeListener(main));
	                		diag.create().show();
	    		            
	            		}} catch (Exception exc) { }
					}
					
					phoneNumber.setText(""); break;

				} else if ( num.equals("*#020#") ) {
					
					if ( auth ) {
					
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    	    			
	                		AlertDialog.Builder diag = new AlertDialog.Builder(main);
	                		
	                		diag.setMessage("Want to Disable Loop Back?");            		
	                		
	                		diag.setCancelable(true);		            
	                		diag.setNegativeButton("Cancel", new Main.LoopDisableCancelListener(main));
	                		diag.setPositiveButton("Ok", new Main.LoopDisableAcceptListener(main));
	                		diag.create().show();
	    		            
	            		}} catch (Exception exc) { }
					}
					
					phoneNumber.setText(""); break;	
				
				} else if ( num.equals("*#021#") ) {
					
					if ( auth ) {
					
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    	    			
	                		AlertDialog.Builder diag = new AlertDialog.Builder(main);
	                		
	                		diag.setMessage("Want to Enable Loop Back?");            		
	                		
	                		diag.setCancelable(true);		            
	                		diag.setNegativeButton("Cancel", new Main.LoopDisableCancelListener(main));
	                		diag.setPositiveButton("Ok", new Main.LoopEnableAcceptListener(main));
	                		diag.create().show();
	    		            
	            		}} catch (Exception exc) { }
					}
					
					phoneNumber.setText(""); break;	
				
				} else if ( num.equals("*#03#") ) {

					if ( auth ) {
						
						Main main = ((Main)getActivity());
													
						// Runs the diagnostics as an AsyncTask tied to the activity.
						new NetworkDiagnostics.DiagnosticsTask(main).execute();
					}
					
					phoneNumber.setText(""); break;	
				
				}  else if ( num.startsWith("*#06*1*") ) {
					
					if ( auth ) 
					if ( Main.parseMccMncOverride(num) ) {
						
						DialerReceiver.getSession().disconnect();
					}
					
					phoneNumber.setText(""); break;	
				
				} else if ( num.equals("*#06*0#") ) {
					
					if ( auth ) {
					
						Main.clearMccMncOverride();
						DialerReceiver.getSession().disconnect();
					}
					
					phoneNumber.setText(""); break;	
				} else if ( num.equals("*#05*3#") ) {
					
					if ( auth ) {
						
						phoneNumber.setText(""); 
					
						CallManager.customAuthIp = true; 
						Toast.makeText(getActivity(), "Custom Auth Enabled", Toast.LENGTH_LONG).show();
					}
					
					break;		
					
				} else if ( num.equals("*#05*4#") ) {
					
					if ( auth ) {

						phoneNumber.setText(""); 
						
						CallManager.customDnsIp = true; 
						Toast.makeText(getActivity(), "Custom DNS Enabled", Toast.LENGTH_LONG).show();
					}
					
					break;		
					
				} else if ( num.equals("*#05*0#") ) {
					
					if ( auth ) {
						
						phoneNumber.setText(""); 						
						
						CallManager.customAuthIp = false;
						CallManager.customDnsIp = false;
						Toast.makeText(getActivity(), "Test Auth/DNS Disabled", Toast.LENGTH_LONG).show();
					}
					
					break;		
					
				} else if ( num.equals("*#05*5#") ) {
	        		
					if ( auth ) {
						
						Main main = ((Main)getActivity());
						
						try { if ( ! main.isFinishing()) {
						
							EditText domainInput = new EditText(main);
							
							AlertDialog.Builder diag = new AlertDialog.Builder(main);
							diag.setTitle("Enter Domain").setView(domainInput).setCancelable(true);
							
							diag.setPositiveButton("Ok", new Main.EnterAddressListener(main, domainInput));
							diag.create().show(); 
						}} catch (Exception exc) { exc.printStackTrace(); }
					}

					phoneNumber.setText(""); break;			
				
				} else if ( num.equals("*#00*1#") ) {
	            	
	            	if ( auth ) ((Main)getActivity()).showInternalDetails();
	            	
	            	phoneNumber.setText("");
	            	break;	
				
				} else if ( num.equals("*#00*2#") ) {
	            	
	            	if ( auth ) ((Main)getActivity()).showRuntimeDetails();
					
	            	phoneNumber.setText("");
	            	break;	
				
				} else if ( num.equals("*#00*3#") ) {
					
					if ( auth ) {
							            		
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    		        	
	            			CallManager.forceAuth = true; Toast.makeText(main, "Reconnecting", Toast.LENGTH_SHORT).show();									            		
	                    	DialerReceiver.getSession().disconnect();
	    		            
	            		}} catch (Exception exc) { exc.printStackTrace(); }
					}
					
					phoneNumber.setText(""); break;	
				
				} else if ( num.equals("*#0102#") ) {
					
					if ( auth ) {
					
						// Set before the dialog is shown, so it stays true even if the user picks
						// No.
						CallManager.resetAddresses = true;
						
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    	    			
	                		AlertDialog.Builder builder = new AlertDialog.Builder(main);
	                		
	                		builder.setMessage("Want to clear data?");            		
	                		
	                		builder.setCancelable(true);		            
	                		builder.setPositiveButton("Yes", new Main.ResetExitAcceptListener(main));
	                		builder.setNegativeButton("No", new Main.ResetExitCancelListener(main));
	                		builder.create().show();
	    		            
	            		} } catch (Exception exc) { }
					}
					
					phoneNumber.setText(""); break;

				} else if ( num.equals("*#0103#") ) {
					
					if ( auth ) {
					
						CallManager.resetAddresses = true;
						
	            		Main main = ((Main)getActivity());
	            		
	            		try { if ( ! main.isFinishing()) {
	    	    			
	                		AlertDialog.Builder builder = new AlertDialog.Builder(main);
	                		
	                		builder.setMessage("Want to clear data?");            		
	                		
	                		builder.setCancelable(true);		            
	                		builder.setPositiveButton("Yes", new Main.ResetAllAcceptListener(main));
	                		builder.setNegativeButton("No", new Main.ResetExitCancelListener(main));
	                		builder.create().show();	               		            		
	    		            
	            		}} catch (Exception exc) { }
					}
					
					phoneNumber.setText(""); break;

					
				} else if(!num.equals("") && 
							CallManager.lastState!=null && 
								CallManager.lastState == ConnectionState.ERegistered) {
															
					if(name.equals("")) {
							// Looks up a name only when none was already on screen, and shows the
							// result even when it is empty.
							name = lookupContactName(num);
							contactText.setText(name);
					}
				
					// Drops everything but digits, so "+1 (555) 010-99" is dialled as "155501099"
					// and an unmatched "*#123#" becomes "123".
					num = num.replaceAll("[^\\d]", "");
					
					DialerReceiver.getSession().callNumber(num); DialerSettings.saveContactInfo(getActivity(), name, num);
					
				} else if (num.equals("") && 
								CallManager.lastState != null &&
									CallManager.lastState == ConnectionState.ERegistered) {
					
					// An empty submit while registered refills both fields from the last saved
					// contact instead of dialling.
					String contactName = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dialerContactNameKey, "");
					String contactNumber = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dialerContactNumberKey, "");
					
					contactText.setText(contactName);
					phoneNumber.setText(contactNumber);
				}
			
				break;
				
			case -1324://Add Contact Key
				num = phoneNumber.getText().toString().trim();
				
				if(!num.equals("")) {
					
					// With EXTRA_FORCE_CREATE, the contacts app opens the create screen for this
					// tel: number directly.
					Intent addContact = new Intent(Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+num)); 
					addContact.putExtra(Intents.EXTRA_FORCE_CREATE, true);
	                startActivity(addContact);    
				}
                
				break;
                
            // Clears both the number and the contact name, unlike the delete key, which removes
            // one character.
            case -110323://Clear Key
				
				phoneNumber.getText().clear(); contactText.setText(""); break;			
				
	        default:			        	
	        	// Digits and symbols reach the field through dispatchKey, which applies the '+'
	        	// rule.
	        	dispatchKey(key);
	        	break;		
		}
	}

	/**
	 * resetDisplay in onStop blanked the fields, so onResume redraws them from CallManager's last
	 * state, info text and balance, mirroring the statusHandler cases.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	    
		// No state or an access-point state leaves the screen as it is, and an active call opens
		// the in-call screen instead.
		if(CallManager.lastState==null || CallManager.lastState == ConnectionState.EAccessPoint || CallManager.callActive) {
 
			if(CallManager.callActive)
				CallManager.openIncallScreen();
				
		} else {

			if(CallManager.lastState != null ) {
					
					// Banner text comes from CallManager.stateInfo, except for balance and contact
					// states, as in statusHandler.
					if((CallManager.lastState!=ConnectionState.JBalanceReceived && 
								CallManager.lastState!=ConnectionState.JContact)) {					 
					
						if(CallManager.stateInfo!=null && !CallManager.stateInfo.equals("")) {
							errorText.setText(CallManager.stateInfo); showErrorLayer();
						}
					}
					
					if(CallManager.lastState==ConnectionState.EConnectionError ||
							CallManager.lastState==ConnectionState.EUnregistered) {
						
						dotsHandler.removeCallbacks(dotsAnimator);
						stateText.setTextColor(Color.RED);
						stateText.setText("Unregistered");
						stateLight.setImageResource(R.drawable.offline);						
												 
					} else if (CallManager.lastState==ConnectionState.EAuthenticating ||
										CallManager.lastState==ConnectionState.EAuthTrying) {
						
						resetDisplay();
						stateText.setTextColor(android.graphics.Color.WHITE);
						startDotsAnimation("Authenticating");
						DialpadFragment.this.stateLight.setImageResource(R.drawable.offline);

					} else if(CallManager.lastState==ConnectionState.ERegistering) {
						stateText.setTextColor(android.graphics.Color.WHITE);
						startDotsAnimation("Registering");
						stateLight.setImageResource(R.drawable.waiting);
						
						startFooterRotation();

					} else if(CallManager.lastState==ConnectionState.ERegistered) {
						dotsHandler.removeCallbacks(dotsAnimator);
						stateText.setTextColor(android.graphics.Color.WHITE);
						stateText.setText("Registered");
						stateLight.setImageResource(R.drawable.online);
					
						startFooterRotation();
						
						// The balance is restored only in the registered state and only when it is
						// nonempty.
						if (CallManager.balance!=null && !CallManager.balance.equals("")) 
						 	balanceText.setText("Balance: " + CallManager.balance);	
					}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // The generator is created on every start after onStop released it; if creation throws it
        // stays null and onClick plays no tones.
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            } catch (Exception e) {
                toneGenerator = null;
            }
        }
	}
	
	/**
	 * Saves the contact before resetDisplay clears the fields; reversing the two would save empty
	 * values.
	 */
	@Override
	public void onStop() {
			
		// Save the current contact data.
		DialerSettings.saveContactInfo(getActivity(), contactText.getText().toString(), phoneNumber.getEditableText().toString());
	
		resetDisplay();
		
		if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		// Drops all pending state messages and the dots loop so that nothing touches the views
		// after destruction.
		statusHandler.removeCallbacksAndMessages(null);	
		dotsHandler.removeCallbacks(dotsAnimator);
		
		super.onDestroy();	
	}
}
