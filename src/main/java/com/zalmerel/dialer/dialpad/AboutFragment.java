/*
 * Shows the about screen: a version line, buttons that open external social pages, a button that
 * dials a number stored in preferences, and an update button that opens the store listing for the
 * running service's package. onCreateView inflates the layout. onActivityCreated then fills the
 * version text, looks up the buttons and registers this fragment as their click listener. onClick
 * dispatches on the clicked view's id.
 */
package com.zalmerel.dialer.dialpad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.DialerReceiver;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.R;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

public class AboutFragment extends Fragment
    implements View.OnClickListener
{

    public AboutFragment()
    {
    }

    /**
     * Builds the text from the package's versionName, adding a dot and the native library's
     * component version when getInstance returns a library. For example, versionName 2.1 and
     * component version 7 give 2.1.7. Any exception during the lookup yields an empty string, so
     * the label then reads only "Version " with a trailing space.
     */
    private String getVersionText()
    {
        String versionText;
        try
        {
            versionText = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            CksNativeLibrary library = CksNativeLibrary.getInstance();
            if(library != null)
                versionText += ("." + library.GetComponentVersion());
            return versionText;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            versionText = "";
        }
        return versionText;
    }

    public final android.view.View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState)
    {
        return layoutinflater.inflate(R.layout.more_fragment, viewgroup, false);
    }

    /**
     * Runs after onCreateView has inflated the layout, so getView returns the inflated tree here.
     * setRetainInstance keeps this fragment instance across configuration changes of the host
     * activity.
     */
    public final void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        setRetainInstance(true);
        ((TextView)getView().findViewById(R.id.version)).setText((new StringBuilder("Version ")).append(getVersionText()).toString());
        ivrButton = (ImageButton)getView().findViewById(R.id.about_ivr);
        vasButton = (ImageButton)getView().findViewById(R.id.about_vas);
        updateButton = (Button)getView().findViewById(R.id.about_update_container);
        gplusButton = (ImageButton)getView().findViewById(R.id.gplus);
        facebookButton = (ImageButton)getView().findViewById(R.id.fb);
        twitterButton = (ImageButton)getView().findViewById(R.id.twitter);
        // The update button is hidden whenever isNewerDialerVersion returns false.
        if(!DialerSettings.isNewerDialerVersion(getActivity()))
            getView().findViewById(R.id.about_update_container).setVisibility(View.GONE);
        // All six buttons share this fragment as listener, including the update button while it is
        // hidden.
        ivrButton.setOnClickListener(this);
        vasButton.setOnClickListener(this);
        gplusButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    /**
     * Ids not listed in the switch return without action, and the vas case also returns without
     * doing anything.
     */
    public void onClick(View view)
    {
        switch(view.getId())
        {
        default:
            return;

        case R.id.gplus:
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://plus.google.com/000000000000000000000/"));
            startActivity(intent);
            return;
        }

        case R.id.fb:
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/pages/Example-App/000000000000000"));
            startActivity(intent);
            return;
        }

        case R.id.twitter:
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/exampleapp"));
            startActivity(intent);
            return;
        }

        case R.id.about_ivr:
        {
            // Skips the dial when the fragment is detached or the host is finishing. getActivity
            // is used again just below, so it must be non-null.
            if(getActivity() != null && !getActivity().isFinishing())
            {
                String ivrNumber = PrefsHelper.getString(getActivity(), DialerSettings.dialerIvrKey, "");
                // An empty stored IVR number skips the call. Empty is also the default when the
                // key is absent.
                if(!ivrNumber.equals(""))
                    DialerReceiver.getSession().callNumber(ivrNumber);
            }
            return;
        }

        case R.id.about_update_container:
        {
            if(getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    String packageName = CksTabService.getInstance().getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((new StringBuilder()).append("market://details?id=").append(packageName).toString())));
                }
                catch(Exception exception)
                {
                    Log.e("Update download failed", exception.getMessage());
                }
            }
            return;
        }

        case R.id.about_vas:
            return;
        }
    }

    /**
     * Set in onActivityCreated and used only to attach the click listener.
     */
    private ImageButton facebookButton;
    private ImageButton gplusButton;
    private ImageButton ivrButton;
    private ImageButton twitterButton;
    private Button updateButton;
    private ImageButton vasButton;
}
