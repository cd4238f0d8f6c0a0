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
import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.R;
import com.zalmerel.dialer.auth.AuthManager;
import com.rey.material.widget.Slider;

import java.util.Random;

/**
 * Account settings (opcode, username, password, phone), echo option, gain sliders and optional
 * custom auth and DNS IPs. Save writes the preferences and reconnects only when a value differs
 * from what is stored.
 */
public class SettingsFragment extends Fragment
    implements View.OnClickListener
{

    public SettingsFragment()
    {
    }

    private void goBack()
    {
        ((Main)getActivity()).onBackPressed();
    }

    /**
     * Requires at least one ASCII digit, so an empty string, a sign or spaces all fail.
     */
    private static boolean isNumeric(String s)
    {
        if(s.matches("[0-9]+"))
            return true;
        else
            return false;
    }

    /**
     * The first argument is the title and the second the message. OK only dismisses the dialog.
     */
    private void showMessage(String s, String s1)
    {
        (new android.app.AlertDialog.Builder(getActivity())).setMessage(s1).setTitle(s).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i)
            {
                dialoginterface.cancel();
            }
        }
).setCancelable(true).show();
    }

    public final android.view.View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState)
    {
        // The inflated view is not attached here; the container attaches it.
        return layoutinflater.inflate(R.layout.settings_fragment, viewgroup, false);
    }

    public final void onActivityCreated(Bundle bundle)
    {
        int i = 0;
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

            public final void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int i)
            {
                // convert the dB setting to a linear gain factor
                CallManager.speakerGain = (float)Math.pow(10D, (double)i / 20D);
                PrefsHelper.putInt(CksTabService.getInstance(), "speaker_gain_in_db", i);
            }

        }
);
        i = PrefsHelper.getInt(CksTabService.getInstance(), "speaker_gain_in_db", 0);
        CallManager.speakerGain = (float)Math.pow(10D, (double)i / 20D);
        volumeGainSlider.setValue(i, false);
        micGainSlider = (Slider)getView().findViewById(R.id.incall_micGainSlider);
        micGainSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

            public final void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int i)
            {
                // convert the dB setting to a linear gain factor
                CallManager.micGain = (float)Math.pow(10D, (double)i / 20D);
                PrefsHelper.putInt(CksTabService.getInstance(), "mic_gain_in_db", i);
            }

        }
);
        i = PrefsHelper.getInt(CksTabService.getInstance(), "mic_gain_in_db", 0);
        CallManager.micGain = (float)Math.pow(10D, (double)i / 20D);
        micGainSlider.setValue(i, false);
    }

    public void onClick(View view)
    {
        String s4;
        int i;
        int j = 1;
        int i1 = 0;
        i = view.getId();
        switch(i)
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
            // The opcode is checked only while its row is visible (0 is View.VISIBLE). "NA" means
            // no error so far.
            if(opcodeLayout.getVisibility() == 0)
                if(opcodeField.getText().toString().length() <= 0)
                {
                    j = 0;
                    s4 = "Please enter Opcode";
                } else
                if(!isNumeric(opcodeField.getText().toString()))
                {
                    j = 0;
                    s4 = "Opcode must be numeric";
                } else
                if(opcodeField.getText().toString().length() > 9)
                {
                    j = 0;
                    s4 = "Opcode is too long";
                } else
                {
                    s4 = "NA";
                }
            else
                s4 = "NA";
            // Checks run in the order opcode, username, password, phone and stop at the first
            // failure, so only one message is shown.
            if(j != 0)
            {
                if(usernameField.getText().toString().length() <= 0)
                {
                    j = 0;
                    s4 = "Please enter Username";
                } else
                if(passwordField.getText().toString().length() <= 0)
                {
                    j = 0;
                    s4 = "Please enter Password";
                } else
                if(phoneField.getText().toString().length() > 0 && !isNumeric(phoneField.getText().toString()))
                {
                    s4 = "Phone number must be numeric";
                    j = 0;
                } else
                {
                    s4 = "NA";
                }
            } else
            {
                j = 0;
            }
            if(j == 0)
            {
                showMessage("Error", s4);
            } else
            {
                // find out whether anything differs from the stored settings
                j = 0;
                // The custom auth IP is compared first. Each later comparison runs only while
                // nothing has differed yet.
                if(CallManager.customAuthIp)
                {
                    String s5 = PrefsHelper.getString(getActivity(), "auth_ip_1", "");
                    TextView textview = (TextView)getView().findViewById(R.id.authET);
                    if(!textview.getText().toString().equals(s5))
                        j = 1;
                }
                if(j == 0 && CallManager.customDnsIp)
                {
                    String s3 = PrefsHelper.getString(getActivity(), "dns_ip_custom", "");
                    TextView textview2 = (TextView)getView().findViewById(R.id.dnsET);
                    if(!textview2.getText().toString().equals(s3))
                        j = 1;
                }
                if(j == 0)
                {
                    int l = PrefsHelper.getInt(CksTabService.getInstance(), DialerSettings.opcodeKey, 0);
                    String s6 = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.usernameKey, "");
                    String s7 = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.passwordKey, "");
                    String s8 = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.phoneNoKey, "");
                    if(opcodeLayout.getVisibility() == 0)
                    {
                        // The opcode is compared as an int, so "007" equals a stored 7. The digit
                        // and length checks above allow parseInt here.
                        if(Integer.parseInt(opcodeField.getText().toString()) == l && usernameField.getText().toString().equals(s6) && passwordField.getText().toString().equals(s7) && phoneField.getText().toString().equals(s8))
                            i1 = 0;
                        else
                            i1 = 1;
                    } else
                    if(usernameField.getText().toString().equals(s6) && passwordField.getText().toString().equals(s7) && phoneField.getText().toString().equals(s8))
                        i1 = 0;
                    else
                        i1 = 1;
                    j = i1;
                }
                if(j != 0)
                {
                    // Registration is marked pending before the new credentials are written.
                    PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.dialerOpcodeEditKey, DialerSettings.registrationPending);
                    PrefsHelper.putInt(CksTabService.getInstance(), DialerSettings.opcodeKey, Integer.parseInt(opcodeField.getText().toString()));
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.usernameKey, usernameField.getText().toString());
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.passwordKey, passwordField.getText().toString());
                    // The stored phone is the entered phone if there is one, else the username if
                    // numeric, else a random 9-digit string. The field is updated to show the
                    // result.
                    String s = usernameField.getText().toString();
                    if(phoneField.getText().toString().length() > 0)
                        s = phoneField.getText().toString();
                    else
                    if(!isNumeric(s))
                    {
                        // no phone number and a non-numeric username: use a random 9-digit number
                        Random random = new Random();
                        // randomChars holds only digits, so the result always passes isNumeric and
                        // may start with 0.
                        char ac[] = new char[9];
                        for(int k = 0; k < 9; k++)
                            ac[k] = randomChars[random.nextInt(randomChars.length)];

                        s = new String(ac);
                    }
                    PrefsHelper.putString(CksTabService.getInstance(), DialerSettings.phoneNoKey, s);
                    phoneField.setText(s);
                    PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.noProfileKey, true);
                    // The reauthentication counter is reset to 0 before the reconnect below.
                    PrefsHelper.putInt(CksTabService.getInstance(), DialerSettings.reauthenticatingCountKey, 0);
                    // The IPs are validated after the credentials are already saved. An invalid IP
                    // shows the alert and returns, leaving those values stored with no reconnect
                    // and no navigation back.
                    if(CallManager.customAuthIp)
                    {
                        String s1_2 = ((TextView)getView().findViewById(R.id.authET)).getText().toString().trim();
                        if(!AuthManager.isIpAddress(s1_2))
                        {
                            DialogHelper.showAlert(getActivity(), "Please Enter valid IP Address");
                            return;
                        }
                        PrefsHelper.putString(getActivity(), "auth_ip_1", s1_2);
                    }
                    if(CallManager.customDnsIp)
                    {
                        String s2 = ((TextView)getView().findViewById(R.id.dnsET)).getText().toString().trim();
                        if(!AuthManager.isIpAddress(s2))
                        {
                            DialogHelper.showAlert(getActivity(), "Please Enter valid IP Address");
                            return;
                        }
                        PrefsHelper.putString(getActivity(), "dns_ip_custom", s2);
                    }
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getActivity(), "Settings Updated", 0).show();
                    DialerReceiver.getSession().reRegister();
                    goBack();
                    return;
                } else
                {
                    goBack();
                    return;
                }
            }
            return;

        // Reconnects with the current stored settings after resetting the reauthentication
        // counter, without saving the fields.
        case R.id.settings_reconnect:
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
     * Reloads every stored value into the fields each time it runs, discarding unsaved edits. It
     * also writes registrationPending to dialerOpcodeEditKey on every call.
     */
    public final void onResume()
    {
        int i;
        boolean flag;
        boolean flag1;
        super.onResume();
        flag1 = PrefsHelper.getBoolean(CksTabService.getInstance(), DialerSettings.noProfileKey, false);
        i = PrefsHelper.getInt(CksTabService.getInstance(), DialerSettings.opcodeKey, 0);
        String s = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.usernameKey, "");
        String s1 = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.passwordKey, "");
        String s2 = PrefsHelper.getString(CksTabService.getInstance(), DialerSettings.phoneNoKey, "");
        flag = PrefsHelper.getBoolean(CksTabService.getInstance(), DialerSettings.echoOption2Key, DialerSettings.registrationDone);
        PrefsHelper.putBoolean(CksTabService.getInstance(), DialerSettings.dialerOpcodeEditKey, DialerSettings.registrationPending);
        // The demo request entry is hidden once noProfileKey is true, which Save sets.
        if(flag1)
        {
            reqDemoTextView.setVisibility(8);
            reqDemoLayout.setVisibility(8);
        } else
        {
            reqDemoTextView.setVisibility(0);
            reqDemoLayout.setVisibility(0);
        }
        EditText edittext = opcodeField;
        String s3;
        // A stored opcode of 0 is the unset default and shows as an empty field.
        if(i == 0)
            s3 = "";
        else
            s3 = Integer.toString(i);
        edittext.setText(s3);
        usernameField.setText(s);
        passwordField.setText(s1);
        phoneField.setText(s2);
        echoCancelBox.setChecked(flag);
        // The custom auth and DNS rows are shown only when the matching CallManager flag is set.
        // Otherwise they are hidden (8 is View.GONE).
        if(CallManager.customAuthIp)
        {
            String s5 = PrefsHelper.getString(getActivity(), "auth_ip_1", "");
            getView().findViewById(R.id.custom_auth_container).setVisibility(0);
            if(s5 != null)
                ((TextView)getView().findViewById(R.id.authET)).setText(s5);
        } else
        {
            getView().findViewById(R.id.custom_auth_container).setVisibility(8);
        }
        if(CallManager.customDnsIp)
        {
            String s4 = PrefsHelper.getString(getActivity(), "dns_ip_custom", "");
            getView().findViewById(R.id.custom_dns_container).setVisibility(0);
            if(s4 != null)
                ((TextView)getView().findViewById(R.id.dnsET)).setText(s4);
            return;
        } else
        {
            getView().findViewById(R.id.custom_dns_container).setVisibility(8);
            return;
        }
    }

    /**
     * The digit alphabet for the random phone number.
     */
    private static char randomChars[] = "0123456879".toCharArray();
    private Button cancelButton;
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
