package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class Main$10 implements DialogInterface.OnClickListener {
	
	final Main main;

	public Main$10(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
