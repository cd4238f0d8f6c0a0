package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class Main$27 implements DialogInterface.OnClickListener {
	final Main main;

	public Main$27(Main main){
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
