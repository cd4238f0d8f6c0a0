package com.zalmerel.dialer;

import android.content.DialogInterface;

import com.zalmerel.dialer.calllog.CallLogDb;

public final class Main$4 implements DialogInterface.OnClickListener {
	
	final Main main;
	
	public Main$4(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsHelper.clearAll(main.getApplicationContext());
		main.lockTabs();
		
		CallLogDb db = new CallLogDb(main.getApplicationContext());
		db.open();
		db.clearAll();
		db.close();
		
		main.tabHost.setCurrentTab(1);
	}
	
}
