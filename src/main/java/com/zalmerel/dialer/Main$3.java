package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class Main$3 implements DialogInterface.OnClickListener {
	
	final Main main;

	public Main$3(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.cancel();
	}
}
