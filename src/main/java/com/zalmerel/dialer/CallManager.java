/*
 * Connects the native call library's status callbacks to the dialer's UI, audio, ringtone, call
 * log and foreground service. The constructor registers this object, an auth handler and a balance
 * handler with the library singleton. onState then drives each call: ECalling or ECallReceiving
 * builds the audio handler and call record, ECallEstablished starts audio and stamps times, and
 * ERegistered after an active call tears audio down and writes the call to the local log. Call
 * state lives in static fields that all threads and instances share. Dialing, accepting and
 * cancelling run the library call on a new thread.
 */
package com.zalmerel.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalmerel.dialer.audio.CallAudio;
import com.zalmerel.dialer.audio.CallAudioImpl;
import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.auth.BalanceUpdater;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogDb;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.ckslib.StatusListener;
import com.component.ConnectionState;

import java.util.Calendar;

public final class CallManager implements StatusListener {
    /**
     * Set by the constructor and possibly null; every static helper checks it before use.
     */
    public static CksNativeLibrary library                 = null;
    /**
     * Set true by ECalling, ERinging and ECallReceiving, and cleared only in the ERegistered
     * branch, where it gates teardown and the call log write.
     */
    public static boolean          callActive;
    /**
     * Decides whether an established call is relogged as INCOMING instead of keeping the MISSED
     * type from createCallRecord.
     */
    public static boolean          incomingCall;
    /**
     * Holds the last balance text of at most 20 characters from JBalanceReceived; disconnect
     * empties it.
     */
    public static String           balance                 = "";
    public static boolean          callEstablished;
    /**
     * Built by createCallRecord, filled in as the call progresses, and inserted into the call log
     * when the call ends.
     */
    public static CallEntry        currentCall;
    public static Ringtone         ringtone;
    public static int              maxAttempts             = 6;
    public static float            micGain                 = 2f;
    public static float            speakerGain             = 1f;
    public static int              retryCount              = 0;
    public static int              maxRedials              = 6;
    /**
     * Read by AuthManager when it builds addresses and credentials; resetFlags restores these
     * overrides to their defaults.
     */
    public static boolean          customAuthIp            = false;
    public static boolean          customDnsIp             = false;
    /**
     * Consumed once by AuthManager.applyAddresses, which clears it and sends an auth address count
     * of 0.
     */
    public static boolean          resetAddresses          = false;
    public static boolean          overrideMccMnc          = false;
    public static String           overrideMcc             = "0";
    public static String           overrideMnc             = "0";
    public static boolean			hotKeysEnabled			= false;
    public static boolean			rtpReorderEnabled		= false;

    /**
     * Lets AuthManager connect even when the device looks rooted; resetFlags leaves it untouched.
     */
    public static boolean forceAuth = false;
    /**
     * Together with lastState, records every state except JBalanceReceived, so a balance update
     * never hides the last call or auth info.
     */
    public static String stateInfo = "";
    public static ConnectionState lastState = ConnectionState.EAccessPoint;

    public DialerStateListener listener;
    AuthManager authHandler = null;
    BalanceUpdater balanceListener = null;

    /**
     * Created for each call and stopped and nulled when the call ends, so its presence means a
     * call is in progress.
     */
    public CallAudio callAudio;

    public static void resetFlags() {
        customAuthIp = false;
        customDnsIp = false;
        resetAddresses = false;
        overrideMcc = "0";
        overrideMnc = "0";
        overrideMccMnc = false;
        hotKeysEnabled = false;
        rtpReorderEnabled = false;
    }

    /**
     * If the library singleton is null, no auth or balance handler is built, and disconnect and
     * reRegister then do nothing.
     */
    public CallManager() {
        library = CksNativeLibrary.getInstance();

        if (library != null) {
            library.addStatusListener(this);

            authHandler = new AuthManager(library);
            library.addAuthResponseListener(authHandler);

            balanceListener = new BalanceUpdater();
            library.addBalanceListener(balanceListener);
        }
    }

    /**
     * Has no effect until createCallAudio has built a handler for the current call.
     */
    private void startAudioThreads(final int direction) {
        // Direction 2 starts the capture side and -2 the playback side, matching the isRecording
        // and isPlaying checks in onState.
        if (callAudio != null) {
            callAudio.startThreads(direction);
        }
    }

    // direction: 2 for outgoing, -2 for incoming
    public static void createCallRecord(int direction, String number) {
        currentCall = null;
        currentCall = new CallEntry();
        // A startTime of -1 marks a call that never connected; duration is only computed when
        // startTime is positive, so such calls are logged with duration 0.
        currentCall.connectedAt = 0;
        currentCall.name = "";
        currentCall.number = (number == null) ? "" : number;
        currentCall.duration = 0;
        // Wall-clock time of record creation, stored as the call log date.
        currentCall.date = Calendar.getInstance().getTimeInMillis();
        currentCall.startTime = -1;

        // 2 gives OUTGOING; -2, or any value of 1 or less, gives MISSED, which ECallEstablished
        // upgrades to INCOMING for incoming calls.
        if (direction > 1) {
            currentCall.type = CallLog.Calls.OUTGOING_TYPE;
        } else {
            currentCall.type = CallLog.Calls.MISSED_TYPE;
        }

        // Contact lookup is skipped for a null or empty number or a missing context, leaving the
        // name empty.
        if (number != null && !number.equals("")) {
            Context context = CksTabService.getContext();
            if (context != null) {
                Cursor fetchContact = null;
                try {
                    // The number is URI-encoded and appended to the phone lookup filter URI, so
                    // the provider matches it as a phone number.
                    final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    fetchContact = context.getContentResolver().query(contactUri,
                            new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                    if (fetchContact != null) {
                        if (fetchContact.getCount() > 0) {
                            if (fetchContact.moveToFirst()) {
                                // Only the first matching row's display name is used, and an empty
                                // name leaves the field as "".
                                if (!fetchContact.getString(0).equals("")) {
                                    currentCall.name = fetchContact.getString(0);
                                }
                            }
                        }
                    }
                } catch (Exception ef) {
                    Log.e("", ef.toString());
                } finally {
                    // The cursor is closed in finally, so it is released even when the query or
                    // read throws.
                    if (fetchContact != null) {
                        fetchContact.close();
                    }
                }
            }
        }
    }

    public static void connectionLost() {
        if (library != null) {
            library.ConnectionLost();
        }
    }

    /**
     * The library call runs on a new thread, so the caller, such as a UI click, returns at once.
     */
    public static void cancelCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (library != null) {
                    library.CancelCall();
                }
            }
        }).start();
    }

    public static void acceptCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ringtone is stopped before the library accepts, and both run on the worker
                // thread.
                stopRingtone();

                if (library != null) {
                    library.AcceptCall();
                }
            }
        }).start();
    }

    /**
     * Nulling the field after stop makes repeated calls harmless.
     */
    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public static void openIncallScreen() {
        Context context = CksTabService.getContext();

        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, IncallActivity.class);
            // NEW_TASK lets the launch work from a context that is not an activity; onState calls
            // this at several call stages to bring the screen forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void createCallAudio() {
        if (library != null) {
            // Replaces any earlier handler; the instance is kept in callAudio for the audio thread
            // starts and the teardown in onState.
            callAudio = new CallAudioImpl(library);
        }
    }

    /**
     * Shares the instance lock with onState; with no listener set, the state is dropped.
     */
    public synchronized void notifyDialerState(ConnectionState newState, String info) {
       if (listener != null) {
           listener.onStateChanged(newState, info);
       }
    }

    public void callNumber(final String number){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (library == null) {
                    return;
                }

                // The record is built on the worker thread before the library is asked to dial,
                // with direction 2 so it is typed OUTGOING.
                CallManager.createCallRecord(2, number);
                library.CallToNumber(number);
            }
        }).start();
    }

    /**
     * Cancels the balance timers, clears the shown balance, then cancels any running auth thread
     * and starts a new auth attempt at once.
     */
    public void disconnect() {
        if (balanceListener != null) {
            balanceListener.cancelTimers();
            balance = "";
        }

        if (authHandler != null) {
            authHandler.cancelAuth();
            authHandler.scheduleAuth(0);
        }
    }

    public void reRegister() {
        if (balanceListener != null) {
            balanceListener.cancelTimers();
        }

        if (authHandler != null) {
            // Reloads the cached auth server count so AuthManager knows whether resolution can be
            // skipped.
            authHandler.serverCount =
                    PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.authIpCountKey, 0);
            // A positive count marks addresses as loaded, so loadServerAddresses skips DNS
            // resolution on the next run.
            authHandler.addressesLoaded = (authHandler.serverCount > 0) ? true : false;
            // With retryPending set, the next auth run passes cacheOpcode 0 and cacheAuthTime 0
            // instead of cached values.
            authHandler.retryPending = true;
            authHandler.retryScheduled = false;
            authHandler.scheduleAuth(0);
        }
    }

    @Override
    public synchronized void onState(ConnectionState newState, String info) {
        Context context = CksTabService.getContext();
        long base = -1;

        if (newState != ConnectionState.JBalanceReceived) {
            lastState = newState;
            stateInfo = info;
        }

        // The default label sits mid-switch, which Java allows; unlisted states do nothing here
        // and only reach the service intent at the end.
        switch (newState) {
            case EAuthTrying:
                // Forwarded only when an auth handler exists, which needs the library to have been
                // available in the constructor.
                if (authHandler != null) {
                    notifyDialerState(newState, info);
                }

                break;
            default:
                break;
            case EAuthenticating:
            case ERegistering:
            case EUnregistered:
            case EAuthenticationError:
            case EReconnecting:
                notifyDialerState(newState, info);
                break;
            case ECalling:
                callActive = true;
                // The audio handler is created here for outgoing calls so that EInvited and
                // ECallEstablished can start its threads.
                createCallAudio();
                openIncallScreen();
                break;
            case EInvited:
                // Starts both directions early; ECallEstablished later starts only a side that is
                // not already running.
                startAudioThreads(2);
                startAudioThreads(-2);
                break;
            // Ringing marks the call active and shows the screen but builds no audio handler.
            case ERinging:
                callActive = true;
                openIncallScreen();
                break;
            case ECallReceiving:
                callActive = true;
                incomingCall = true;

                if (context != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager != null) {
                        // Audio mode is reset to normal before the ringtone is played.
                        audioManager.setMode(AudioManager.MODE_NORMAL);

                        // A ring stream volume of 0 skips the ringtone entirely.
                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                            String ringtoneUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();

                            if (!TextUtils.isEmpty(ringtoneUri)) {
                                ringtone = null;
                                ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));

                                if (ringtone != null) {
                                    ringtone.play();
                                }
                            }
                        }
                    }
                }

                // stateInfo was just set to info, so the incoming state's info text is used as the
                // caller's number.
                createCallRecord(-2, stateInfo);
                createCallAudio();
                openIncallScreen();
                break;
            case ECallEstablished:
                // An establishment report with no call marked active is ignored apart from the
                // service intent.
                if (callActive) {
                    stopRingtone();
                    callEstablished = true;

                    // This local shadows the static field and is fetched fresh from the singleton.
                    CksNativeLibrary library = CksNativeLibrary.getInstance();

                    if (library != null) {
                        library.initRtpQueue();
                    }

                    if (currentCall != null) {
                        // Wall-clock start used later to compute duration.
                        currentCall.startTime =  Calendar.getInstance().getTimeInMillis();
                        // connectedAt holds elapsedRealtime, not wall time. It is sent to the service
                        // as "base". Every other state sends base -1.
                        currentCall.connectedAt = SystemClock.elapsedRealtime();

                        // Only incoming calls change type here; outgoing calls keep OUTGOING.
                        if (incomingCall) {
                            currentCall.type = CallLog.Calls.INCOMING_TYPE;
                        }

                        base = currentCall.connectedAt;
                    }

                    PlaybackThread.ready = 1;

                    // Each side starts only if it is not already running, e.g. threads started in
                    // EInvited are not started again.
                    if (callAudio != null && !callAudio.isRecording()) {
                        startAudioThreads(2);
                    }

                    if (callAudio != null && !callAudio.isPlaying()) {
                        startAudioThreads(-2);
                    }

                    openIncallScreen();
                }

                break;
            // ERegistered is both the plain registration report and the end-of-call report; the
            // callActive check below tells them apart.
            case ERegistered:
                notifyDialerState(newState, info);

                try {
                    // finish is posted to the main looper so it runs on the UI thread; a null
                    // context makes this throw, which the catch logs.
                    new Handler(CksTabService.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            SplashActivity activity = SplashActivity.getInstance();

                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                } catch (Exception ef) {
                    ef.printStackTrace();
                }

                // Teardown runs only after an active call, so a plain registration skips it.
                if (callActive) {
                    callActive = false;
                    incomingCall = false;
                    callEstablished = false;

                    stopRingtone();

                    if (callAudio != null) {
                        callAudio.stop();
                        callAudio = null;
                    }

                    // Connected calls only: a startTime of 1000 and a current time of 61000 give a
                    // duration of 60000 ms.
                    if (currentCall != null && currentCall.startTime > 0) {
                        currentCall.duration = Calendar.getInstance().getTimeInMillis() - currentCall.startTime;
                    }

                    if (context != null) {
                        CallLogDb callLogDb = new CallLogDb(context);

                        try {
                            callLogDb.open();
                            CallEntry entry = currentCall;

                            // The row is written only when the database opened and a call record
                            // exists.
                            if (callLogDb.database != null && entry != null) {
                                ContentValues values = new ContentValues();

                                try {
                                    values.put("name", entry.name);
                                    values.put("number", entry.number);
                                    values.put("type", Integer.valueOf(entry.type));
                                    values.put("date", Long.valueOf(entry.date));
                                    values.put("duration", Long.valueOf(entry.duration));
                                    values.put("contact_id", Long.valueOf(entry.contactId));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Inserted even if a put above failed, in which case the row lacks
                                // the remaining columns.
                                callLogDb.database.insert("calllog", null, values);
                            }

                            callLogDb.close();
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }

                    openIncallScreen();
                }

                break;

            case EConnectionError:
                notifyDialerState(newState, info);
                // The disconnect, which restarts authentication, runs five seconds later on its
                // own thread, so this callback is not blocked.
                new Thread(new DelayedDisconnect(this)).start();
                break;

            case JBalanceReceived:
                if (balanceListener != null) {
                    // A balance arrived, so the balance timers are cancelled.
                    balanceListener.cancelTimers();
                }

                if (info != null) {
                    // Text of up to 20 characters, such as "12.50 USD", is stored and forwarded;
                    // longer or null text is dropped.
                    if (info.length() <= 20) {
                        notifyDialerState(newState, info);
                        balance = info;
                    }
                }

                break;
        }

        // Runs for every non-null state, balance updates included, so the service always sees the
        // latest state.
        if (context != null && newState != null) {
            Intent service = new Intent(context, CksTabService.class);
            service.putExtra("state", newState.ordinal());
            service.putExtra("base", base);
            ContextCompat.startForegroundService(context, service);
        }
    }
}
