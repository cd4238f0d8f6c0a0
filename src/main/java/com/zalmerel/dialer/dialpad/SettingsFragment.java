/*
 * Edits the dialer account settings and audio options, keeping them in preferences through
 * PrefsHelper. onActivityCreated binds the views and wires the echo checkbox and the speaker and
 * mic gain sliders, so each change is written to preferences and CallManager at once; it also
 * restores the stored gains. onResume fills the fields from preferences and shows or hides the
 * demo request and custom server rows. onClick validates the account fields on save, writes them
 * only when something differs from the stored values, then re-registers the session and closes the
 * screen. Cancel closes without saving.
 */
package com.zalmerel.dialer.dialpad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DemoActivity;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.DialerReceiver;
import com.zalmerel.dialer.DialogHelper;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.R;
import com.zalmerel.dialer.auth.AuthManager;
import com.rey.material.widget.Slider;

import java.util.Random;

public class SettingsFragment extends Fragment
    implements View.OnClickListener
{

    public SettingsFragment()
    {
    }

    /**
     * Closes the screen through the host activity's back handling, after cancel, save or
     * reconnect.
     */
    private void goBack()
    {
        getActivity().onBackPressed();
    }

    /**
     * Converts a dB setting to a linear gain factor.
     */
    private static float gainFromDb(int db)
    {
        // Amplitude scaling, 10 raised to dB/20: 0 dB gives 1.0, 20 dB gives 10.0, and -6 dB gives
        // about 0.501. A negative setting therefore attenuates.
        return (float)Math.pow(10D, db / 20D);
    }

    /**
     * Accepts one or more ASCII digits and nothing else, so an empty string, a sign or spaces all
     * fail. There is no length limit; the save handler checks opcode length on its own.
     */
    private static boolean isNumeric(String s)
    {
        if(s.matches("[0-9]+"))
            return true;
        else
            return false;
    }

    /**
     * Shows a cancelable dialog whose OK button only dismisses it. Used to report validation
     * errors on save.
     */
    private void showMessage(String title, String message)
    {
        (new android.app.AlertDialog.Builder(getActivity())).setMessage(message).setTitle(title).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        }
).setCancelable(true).show();
    }

    public final android.view.View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState)
    {
        return layoutinflater.inflate(R.layout.settings_fragment, viewgroup, false);
    }

    public final void onActivityCreated(Bundle bundle)
    {
        int gainDb = 0;
        super.onActivityCreated(bundle);
        setRetainInstance(true);
        reqDemoTextView = (TextView)getView().findViewById(R.id.reqDemoTextView);
        reqDemoLayout = (LinearLayout)getView().findViewById(R.id.reqDemoLayout);
        opcodeLayout = (LinearLayout)getView().findViewById(R.id.opcodeLayout);
        opcodeSeparator = getView().findViewById(R.id.opcodSeparator);
        opcodeField = (EditText)getView().findViewById(R.id.opcode);
        usernameField = (EditText)getView().findViewById(R.id.username);
        passwordField = (EditText)getView().findViewById(R.id.password);
        phoneField = (EditText)getView().findViewById(R.id.phone);
        echoCancelBox = (CheckedTextView)getView().findViewById(R.id.echoCancel);
        saveButton = (Button)getView().findViewById(R.id.save);
        cancelButton = (Button)getView().findViewById(R.id.cancel);
        reconnectLayout = (LinearLayout)getView().findViewById(R.id.settings_reconnect);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        reqDemoLayout.setOnClickListener(this);
        reconnectLayout.setOnClickListener(this);
        // Stores the negation of the current checked state, then flips the box, so the preference
        // and the box agree afterwards. onResume reads the same key back.
        echoCancelBox.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.echoOption2Key, !echoCancelBox.isChecked());
                echoCancelBox.setChecked(!echoCancelBox.isChecked());
            }

        }
);
        volumeGainSlider = (Slider)getView().findViewById(R.id.incall_volumeGainSlider);
        volumeGainSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

            public final void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue)
            {
                // newValue is the slider's integer dB value. It goes to CallManager as a linear
                // factor but is stored as raw dB, so the next load restores the same slider
                // position.
                CallManager.speakerGain = gainFromDb(newValue);
                PrefsHelper.putInt(CksTabService.getInstance(), "speaker_gain_in_db", newValue);
            }

        }
);
        // Pushes the stored dB, default 0 and so gain 1.0, into CallManager here as well, so the
        // gain applies before the slider reports any change.
        gainDb = PrefsHelper.getInt(CksTabService.getInstance(), "speaker_gain_in_db", 0);
        CallManager.speakerGain = gainFromDb(gainDb);
        volumeGainSlider.setValue(gainDb, false);
        micGainSlider = (Slider)getView().findViewById(R.id.incall_micGainSlider);
        micGainSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

            public final void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue)
            {
                CallManager.micGain = gainFromDb(newValue);
                PrefsHelper.putInt(CksTabService.getInstance(), "mic_gain_in_db", newValue);
            }

        }
);
        gainDb = PrefsHelper.getInt(CksTabService.getInstance(), "mic_gain_in_db", 0);
        CallManager.micGain = gainFromDb(gainDb);
        micGainSlider.setValue(gainDb, false);
    }

    /**
     * j is a flag. During validation, 1 means no error so far and 0 means an error was found.
     * After validation it is reused to mean that something differs from the stored settings, and
     * i1 carries that result for the account fields.
     */
    public void onClick(View view)
    {
        String errorMessage;
        int j = 1;
        int i1 = 0;
        switch(view.getId())
        {
        default:
            return;

        case R.id.cancel:
            goBack();
            return;

        case R.id.reqDemoLayout:
            startActivity(new Intent(getActivity(), DemoActivity.class));
            return;

        case R.id.save:
            // The opcode is checked only while its row is visible. "NA" means no error so far.
            if(opcodeLayout.getVisibility() == View.VISIBLE)
                if(opcodeField.getText().toString().length() <= 0)
                {
                    j = 0;
                    errorMessage = "Please enter Opcode";
                } else
                if(!isNumeric(opcodeField.getText().toString()))
                {
                    j = 0;
                    errorMessage = "Opcode must be numeric";
                } else
                if(opcodeField.getText().toString().length() > 9)
                {
                    j = 0;
                    errorMessage = "Opcode is too long";
                } else
                {
                    errorMessage = "NA";
                }
            else
                errorMessage = "NA";
            // The account fields are checked only if the opcode passed. The first failing check
            // sets the message, in the order username, password, phone. An empty phone is allowed.
            if(j != 0)
            {
                if(usernameField.getText().toString().length() <= 0)
                {
                    j = 0;
                    errorMessage = "Please enter Username";
                } else
                if(passwordField.getText().toString().length() <= 0)
                {
                    j = 0;
                    errorMessage = "Please enter Password";
                } else
                if(phoneField.getText().toString().length() > 0 && !isNumeric(phoneField.getText().toString()))
                {
                    errorMessage = "Phone number must be numeric";
                    j = 0;
                } else
                {
                    errorMessage = "NA";
                }
            } else
            {
                // Keeps the opcode error message that was already set.
                j = 0;
            }
            if(j == 0)
            {
                showMessage("Error", errorMessage);
            } else
            {
                // find out whether anything differs from the stored settings
                j = 0;
                // The custom auth and DNS addresses are compared as raw text with the stored
                // values, before any trimming. One difference is enough, so later comparisons are
                // skipped.
                if(CallManager.customAuthIp)
                {
                    String storedAuthIp = PrefsHelper.getString(getActivity(), "auth_ip_1", "");
                    TextView authField = (TextView)getView().findViewById(R.id.authET);
                    if(!authField.getText().toString().equals(storedAuthIp))
                        j = 1;
                }
                if(j == 0 && CallManager.customDnsIp)
                {
                    String storedDnsIp = PrefsHelper.getString(getActivity(), "dns_ip_custom", "");
                    TextView dnsField = (TextView)getView().findViewById(R.id.dnsET);
                    if(!dnsField.getText().toString().equals(storedDnsIp))
                        j = 1;
                }
                if(j == 0)
                {
                    // Missing preferences default to opcode 0 and empty strings, so on a first
                    // save any non-empty username already counts as a change.
                    int storedOpcode = PrefsHelper.getInt(CksTabService.getInstance(), DialerSettings.opcodeKey, 0);
                    String storedUsername = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.usernameKey, "");
                    String storedPassword = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.passwordKey, "");
                    String storedPhone = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.phoneNoKey, "");
                    if(opcodeLayout.getVisibility() == View.VISIBLE)
                    {
                        // The opcode is compared as an int, so "007" equals a stored 7. The digit
                        // and length checks above allow parseInt here.
                        if(Integer.parseInt(opcodeField.getText().toString()) == storedOpcode && usernameField.getText().toString().equals(storedUsername) && passwordField.getText().toString().equals(storedPassword) && phoneField.getText().toString().equals(storedPhone))
                            i1 = 0;
                        else
                            i1 = 1;
                    } else
                    if(usernameField.getText().toString().equals(storedUsername) && passwordField.getText().toString().equals(storedPassword) && phoneField.getText().toString().equals(storedPhone))
                        i1 = 0;
                    else
                        i1 = 1;
                    j = i1;
                }
                if(j != 0)
                {
                    // The opcode-edit flag, opcode, username and password are written before the
                    // phone fallback and the address checks run.
                    PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.dialerOpcodeEditKey, DialerSettings.registrationPending);
                    PrefsHelper.putInt(CksTabService.getInstance(), DialerSettings.opcodeKey, Integer.parseInt(opcodeField.getText().toString()));
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.usernameKey, usernameField.getText().toString());
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.passwordKey, passwordField.getText().toString());
                    // The stored phone is the entered phone if there is one, otherwise the
                    // username if it is all digits, otherwise a random nine-digit string. So an
                    // empty phone with username 12345 stores 12345, while username alice stores
                    // nine random digits.
                    String phone = usernameField.getText().toString();
                    if(phoneField.getText().toString().length() > 0)
                        phone = phoneField.getText().toString();
                    else
                    if(!isNumeric(phone))
                    {
                        // no phone number and a non-numeric username: use a random 9-digit number
                        Random random = new Random();
                        // Each of the nine characters is drawn independently from randomChars, so
                        // leading zeros can occur.
                        char digits[] = new char[9];
                        for(int k = 0; k < 9; k++)
                            digits[k] = randomChars[random.nextInt(randomChars.length)];

                        phone = new String(digits);
                    }
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.phoneNoKey, phone);
                    // Writing the chosen number back into the field shows the user which value was
                    // stored.
                    phoneField.setText(phone);
                    // onResume reads noProfileKey as true and hides the demo request rows. The
                    // reauthentication count restarts at 0.
                    PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.noProfileKey, true);
                    PrefsHelper.putInt(CksTabService.getInstance(), DialerSettings.reauthenticatingCountKey, 0);
                    if(CallManager.customAuthIp)
                    {
                        String authIp = ((TextView)getView().findViewById(R.id.authET)).getText().toString().trim();
                        // An address that fails isIpAddress shows an alert and returns, so the
                        // user stays on the screen. Values already written above remain stored.
                        if(!AuthManager.isIpAddress(authIp))
                        {
                            DialogHelper.showAlert(getActivity(), "Please Enter valid IP Address");
                            return;
                        }
                        PrefsHelper.putString(getActivity(), "auth_ip_1", authIp);
                    }
                    if(CallManager.customDnsIp)
                    {
                        String dnsIp = ((TextView)getView().findViewById(R.id.dnsET)).getText().toString().trim();
                        if(!AuthManager.isIpAddress(dnsIp))
                        {
                            DialogHelper.showAlert(getActivity(), "Please Enter valid IP Address");
                            return;
                        }
                        PrefsHelper.putString(getActivity(), "dns_ip_custom", dnsIp);
                    }
                    Toast.makeText(getActivity(), "Settings Updated", Toast.LENGTH_SHORT).show();
                    // Re-registration runs after every preference above has been written, so it
                    // uses the new values.
                    DialerReceiver.getSession().reRegister();
                    goBack();
                    return;
                } else
                {
                    // Nothing differs from the stored settings, so the screen closes without
                    // writing or re-registering.
                    goBack();
                    return;
                }
            }
            return;

        case R.id.settings_reconnect:
            // Reconnect leaves the fields untouched. It only resets the reauthentication count and
            // re-registers with whatever is currently stored.
            if(getActivity() != null && !getActivity().isFinishing())
            {
                PrefsHelper.putInt(getActivity(), DialerSettings.reauthenticatingCountKey, 0);
                DialerReceiver.getSession().reRegister();
                goBack();
                return;
            }
            return;
        }
    }

    /**
     * Runs on every resume and overwrites the fields with stored values, so edits left unsaved are
     * discarded.
     */
    public final void onResume()
    {
        int opcode;
        boolean echoEnabled;
        boolean profileSaved;
        super.onResume();
        profileSaved = PrefsHelper.getBoolean(CksTabService.getInstance(), DialerSettings.noProfileKey, false);
        opcode = PrefsHelper.getInt(CksTabService.getInstance(), DialerSettings.opcodeKey, 0);
        String username = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.usernameKey, "");
        String password = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.passwordKey, "");
        String phone = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.phoneNoKey, "");
        // The echo option falls back to DialerSettings.registrationDone when unset. Each resume
        // writes registrationPending to the opcode-edit key, the same value that save writes.
        echoEnabled = PrefsHelper.getBoolean(CksTabService.getInstance(), DialerSettings.echoOption2Key, DialerSettings.registrationDone);
        PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.dialerOpcodeEditKey, DialerSettings.registrationPending);
        if(profileSaved)
        {
            reqDemoTextView.setVisibility(View.GONE);
            reqDemoLayout.setVisibility(View.GONE);
        } else
        {
            reqDemoTextView.setVisibility(View.VISIBLE);
            reqDemoLayout.setVisibility(View.VISIBLE);
        }
        String opcodeText;
        // A stored opcode of 0, which is also the default, shows as an empty field rather than
        // "0".
        if(opcode == 0)
            opcodeText = "";
        else
            opcodeText = Integer.toString(opcode);
        opcodeField.setText(opcodeText);
        usernameField.setText(username);
        passwordField.setText(password);
        phoneField.setText(phone);
        echoCancelBox.setChecked(echoEnabled);
        // The custom auth and DNS rows are shown only when the matching CallManager flag is set.
        // Otherwise they are hidden.
        if(CallManager.customAuthIp)
        {
            String authIp = PrefsHelper.getString(getActivity(), "auth_ip_1", "");
            getView().findViewById(R.id.custom_auth_container).setVisibility(View.VISIBLE);
            if(authIp != null)
                ((TextView)getView().findViewById(R.id.authET)).setText(authIp);
        } else
        {
            getView().findViewById(R.id.custom_auth_container).setVisibility(View.GONE);
        }
        if(CallManager.customDnsIp)
        {
            String dnsIp = PrefsHelper.getString(getActivity(), "dns_ip_custom", "");
            getView().findViewById(R.id.custom_dns_container).setVisibility(View.VISIBLE);
            if(dnsIp != null)
                ((TextView)getView().findViewById(R.id.dnsET)).setText(dnsIp);
            return;
        } else
        {
            getView().findViewById(R.id.custom_dns_container).setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Digit pool for the random phone number. It holds each of the ten digits exactly once, so
     * every digit is equally likely.
     */
    private static char randomChars[] = "0123456879".toCharArray();
    private Button cancelButton;
    /**
     * Package-private and read and written by the anonymous echo listener set up in
     * onActivityCreated.
     */
    CheckedTextView echoCancelBox;
    private EditText opcodeField;
    private LinearLayout opcodeLayout;
    private View opcodeSeparator;
    private EditText passwordField;
    private EditText phoneField;
    private LinearLayout reconnectLayout;
    private LinearLayout reqDemoLayout;
    private TextView reqDemoTextView;
    private Button saveButton;
    private EditText usernameField;
    private Slider volumeGainSlider;
    private Slider micGainSlider;

}
