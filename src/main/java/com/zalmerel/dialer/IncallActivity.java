/*
 * Runs the in-call screen for the call held in CallManager.currentCall and turns taps on its
 * controls into CallManager, native library and AudioManager actions. onCreate binds the views and
 * resets the per-call flags. onResume reads CallManager.lastState to set the state text, the
 * accept button and the timer. When CallManager.callActive is false, onResume shows the ended
 * state and posts handler message 0, which leaves the screen two seconds later. The timerStarted
 * flag is shared by onResume, handler message 1 and onStart so that the chronometer base is set
 * from connectedAt once and only resumed afterwards. onStart takes a screen wake lock and disables
 * the keyguard, and onStop gives both back.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.device.DeviceInfo;
import com.zalmerel.dialer.view.Dtmfpad;
import com.component.ConnectionState;

public class IncallActivity extends Activity implements View.OnClickListener {
    /**
     * Created in onStart and reenabled, then nulled, in onStop, so each start/stop pair owns
     * exactly one lock.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager.WakeLock wakeLock;

    private Button acceptCallButton;
    private AudioManager audioManager;
    private ImageView contactIcon;
    private Dtmfpad dtmfPad;
    private Button endCallButton;

    private Chronometer callTimer;
    private TextView nameView;
    private int lastState = -1;

    private TextView numberView;
    private ImageButton speakerButton;
    private ImageButton dtmfButton;
    private ImageButton micButton;
    private ImageButton bluetoothButton;

    private TextView stateView;

    /**
     * Mirrors the mute value last sent through CallManager.library.SetMute; onCreate resets it to
     * false.
     */
    private boolean muted;
    /**
     * Set once the chronometer has been given its base, either in onResume or by handler message
     * 1, so neither starts it again; onStart uses it to restart a timer that onStop stopped.
     */
    private boolean timerStarted;

    /**
     * Static, so the values outlive an activity instance; onCreate resets both and onResume clears
     * them when the call has ended. The speaker and Bluetooth cases each refuse to act while the
     * other flag is on, so at most one is true.
     */
    public static boolean speakerOn, bluetoothOn;

    @Override
    public void onClick(View v) {
        // While the DTMF pad is showing, every tap routed here is ignored, including the dtmf
        // button, so from this screen the pad is closed by the Back key in onKeyDown.
        if (dtmfPad.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_end_call:
                CallManager.cancelCall();
                break;
            case R.id.button_accept_call:
                // Hiding the button before accepting keeps a second tap from reaching acceptCall.
                acceptCallButton.setVisibility(View.GONE);
                CallManager.acceptCall();
                break;

            case R.id.speaker:
                if (bluetoothOn)
                    return;
                // Acts only while the call is established or ringing; a null lastState matches
                // neither.
                if (CallManager.lastState != null && CallManager.lastState == ConnectionState.ECallEstablished
                        || CallManager.lastState == ConnectionState.ERinging) {
                    // The icon is picked from the value before the flip: with speakerOn false the
                    // else branch shows incall_speaker, then speakerOn becomes true. Only the flag
                    // and icon change here.
                    if (speakerOn) {
                        speakerButton.setImageResource(R.drawable.incall_speaker2);
                    } else {
                        speakerButton.setImageResource(R.drawable.incall_speaker);
                    }
                    speakerOn = !speakerOn;
                }
                break;
            case R.id.dtmf:
                // The pad can only be opened once the call is established.
                if (CallManager.lastState != null
                        && CallManager.lastState == ConnectionState.ECallEstablished) {
                    if (dtmfPad.getVisibility() == View.GONE) {
                        dtmfPad.setVisibility(View.VISIBLE);
                    } else {
                        dtmfPad.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.mic:
                if (CallManager.lastState != null
                        && CallManager.lastState == ConnectionState.ECallEstablished) {

                    // The value sent is the inverse of muted: with muted false, SetMute(true)
                    // runs, the icon becomes incall_mic, then muted becomes true. If library is
                    // null, only the flag flips.
                    if (muted) {
                        if (CallManager.library != null) {
                            CallManager.library.SetMute(false);
                            micButton.setImageResource(R.drawable.incall_mic2);
                        }
                    } else {
                        if (CallManager.library != null) {
                            CallManager.library.SetMute(true);
                            micButton.setImageResource(R.drawable.incall_mic);
                        }
                    }
                    muted = !muted;
                }
                break;
            case R.id.btooth:
                if (speakerOn)
                    return;
                if (CallManager.lastState != null
                        && CallManager.lastState == ConnectionState.ECallEstablished || CallManager.lastState == ConnectionState.ERinging) {

                    // Turning off: SCO errors are only printed, so the flag and icon are updated
                    // even if stopBluetoothSco throws.
                    if (bluetoothOn) {
                        try {
                            audioManager.stopBluetoothSco();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bluetoothOn = false;
                        bluetoothButton.setImageResource(R.drawable.incall_btooth2);
                    } else {
                        try {
                            // Any existing SCO link is stopped before a new one is started;
                            // bluetoothOn becomes true even if either call throws.
                            audioManager.stopBluetoothSco();
                            audioManager.startBluetoothSco();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bluetoothOn = true;
                        bluetoothButton.setImageResource(R.drawable.incall_btooth);
                    }
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen and ignores cheek touches while the phone
        // is held to the ear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // requestWindowFeature must come before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incall_layout);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        dtmfPad = (Dtmfpad) findViewById(R.id.dtmfpad);

        callTimer = (Chronometer) findViewById(R.id.callElapsed);

        nameView = (TextView) findViewById(R.id.incall_name);
        numberView = (TextView) findViewById(R.id.incall_number);
        stateView = (TextView) findViewById(R.id.incall_state);
        contactIcon = (ImageView) findViewById(R.id.contact_icon);

        endCallButton = (Button) findViewById(R.id.button_end_call);
        acceptCallButton = (Button) findViewById(R.id.button_accept_call);
        speakerButton = (ImageButton) findViewById(R.id.speaker);
        dtmfButton = (ImageButton) findViewById(R.id.dtmf);
        micButton = (ImageButton) findViewById(R.id.mic);
        bluetoothButton = (ImageButton) findViewById(R.id.btooth);

        endCallButton.setOnClickListener(this);
        acceptCallButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        dtmfButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        micButton.setOnClickListener(this);

        // The static speaker and Bluetooth flags are reset here because they would otherwise carry
        // over from a previous call.
        timerStarted = false;
        muted = false;
        speakerOn = false;
        bluetoothOn = false;
        if (CallManager.currentCall != null) {

            nameView.setText(CallManager.currentCall.name);
            numberView.setText(CallManager.currentCall.number);

            if (CallManager.currentCall != null) {

                // The contact photo is found by the call's number; if none is found, the layout's
                // default icon stays.
                Bitmap photo = DeviceInfo.getContactPhoto(
                        DeviceInfo.getContactIdByNumber(
                                CallManager.currentCall.number,
                                getApplicationContext()),
                        getApplicationContext());
                if (photo != null)
                    contactIcon.setImageBitmap(photo);

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys go to PlaybackThread.adjustVolume and return true, so the system volume
        // handling does not run. Back is always consumed, so it never closes this screen; it only
        // hides a visible DTMF pad. Other keys return false for default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                PlaybackThread.adjustVolume(keyCode);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                PlaybackThread.adjustVolume(keyCode);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (dtmfPad.getVisibility() == View.VISIBLE) {
                    dtmfPad.setVisibility(View.GONE);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Created during construction on the main thread, so messages run on the UI thread. Message 0
     * opens BringToFrontActivity and finishes this one; message 1 starts the call timer unless it
     * is already running.
     */
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent();
                    intent.setClass(IncallActivity.this,
                            BringToFrontActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    if (!timerStarted && CallManager.currentCall != null) {

                        callTimer.setTextColor(Color.BLUE);
                        // Chronometer reads its base on the SystemClock.elapsedRealtime clock, so
                        // connectedAt must be a value from that clock for the elapsed time to be
                        // right.
                        callTimer
                                .setBase(CallManager.currentCall.connectedAt);
                        callTimer.start();

                        timerStarted = true;
                        stateView.setText("Call Established");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {

        super.onResume();

        if (CallManager.lastState != null) {
            switch (CallManager.lastState) {
                case ECalling:

                    stateView.setText("Calling...");
                    break;
                case ERinging:

                    stateView.setText("Ringing...");

                    break;
                // Only an incoming call that has not yet been answered shows the accept button.
                case ECallReceiving:
                    stateView.setText("Ringing...");
                    acceptCallButton.setVisibility(View.VISIBLE);
                    break;
                case ECallEstablished:

                    // Without a current call there is no connectedAt, so the state text is left
                    // unchanged.
                    if (CallManager.currentCall != null) {

                        if (!timerStarted) {

                            callTimer.setTextColor(Color.BLUE);
                            callTimer
                                    .setBase(CallManager.currentCall.connectedAt);
                            callTimer.start();

                            timerStarted = true;

                        }
                        stateView.setText("Call Established");
                    }
                    break;
                default:
                    break;
            }
        }

        // Checked after the state switch, so an ended call overrides whatever text the switch set.
        if (!CallManager.callActive) {
            stateView.setTextColor(Color.RED);
            stateView.setText("Call Terminated");

            callTimer.stop();
            if (bluetoothOn) {
                audioManager.stopBluetoothSco();
            }

            // After 2000 ms, message 0 moves to BringToFrontActivity, which gives the user two
            // seconds to see "Call Terminated".
            handler.sendEmptyMessageDelayed(0, 2000);

            speakerOn = false;
            bluetoothOn = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright and turns it on when acquired. The lock is acquired with no
        // timeout, so it stays held until onStop releases it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PlDialer.PWLock");
        wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("PlDialer.KYLock");
        keyguardLock.disableKeyguard();

        // Resumes a timer that onStop stopped, using the same connectedAt base so the elapsed time
        // shown stays continuous; a timer that was never started is left alone.
        if (callTimer != null) {
            if (CallManager.currentCall != null) {
                if (timerStarted) {
                    callTimer.setBase(CallManager.currentCall.connectedAt);
                    callTimer.start();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The isHeld check skips release when the lock is no longer held, and nulling it lets
        // onStart build a fresh one.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (callTimer != null) {
            callTimer.stop();
        }

    }
}
