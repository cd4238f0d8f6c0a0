package com.zalmerel.dialer;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public final class Main$17 implements DialogInterface.OnClickListener
{
	final Main main;

	public Main$17(Main main)
	{
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Context ctx = CksTabService.getInstance();
		DialerSettings.resetProfile(ctx);
		Toast.makeText(ctx, "All settings cleared", Toast.LENGTH_LONG).show();
		DialerReceiver.getSession().reset();
	}
}
