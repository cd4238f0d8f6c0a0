/*
 * Opens the system picker for a contact's phone number on behalf of the Main activity, using
 * request code 88. The result therefore goes to Main rather than to this fragment. A
 * non-cancelable "Opening Contact..." dialog is built in onActivityCreated, shown in onStart, and
 * cancelled and dropped in onPause.
 */
package com.zalmerel.dialer.dialpad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.R;

public class ContactFragment extends Fragment
{
    private ProgressDialog progressDialog;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.contact_fragment, container, false);
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        setRetainInstance(false);
        
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Opening Contact...");
        progressDialog.setCancelable(false);

    }
    
    @Override
    public final void onStart()
    {
        super.onStart();
        
        if (progressDialog != null)
            progressDialog.show();
        
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        
        Main main = (Main)getActivity();
        
        try
        {
            Uri data = Uri.parse("content://contacts");
            Intent intent = new Intent(Intent.ACTION_PICK, data);
            // setType clears the data URI set above, so the picker is chosen by the phone-number
            // content type alone.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            main.startActivityForResult(intent, 88);
        }
        catch (Exception e)
        {
            // If the launch throws, the dialog is closed and a toast is shown instead.
            if (progressDialog != null)
                progressDialog.cancel();
            Toast.makeText(main, "Unable to open contacts", Toast.LENGTH_SHORT).show();
        }
        
    }

    
    @Override
    public final void onPause()
    {
        super.onPause();
        
        if (progressDialog != null)
        {
            progressDialog.cancel();
            // Once this is null, a later onStart shows no dialog unless onActivityCreated builds a
            // new one.
            progressDialog = null;
        }
    }
    
}
