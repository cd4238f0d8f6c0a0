package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class Main$8 implements DialogInterface.OnClickListener {
	
	final Main main;
	
	public Main$8(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsHelper.putBoolean(main.getApplicationContext(), "enable_loop_back", false);
	}
}
