package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class Main$2 implements DialogInterface.OnClickListener {
	
	final Main main;
	
	public Main$2(Main main)
	{
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsHelper.clearAll(main.getApplicationContext());
		main.lockTabs();
		main.tabHost.setCurrentTab(1);
	}
}
