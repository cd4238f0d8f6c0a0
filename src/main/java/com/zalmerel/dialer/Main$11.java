package com.zalmerel.dialer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class Main$11 implements DialogInterface.OnClickListener {
	final Main main;
	final EditText text;

	public Main$11(Main main, EditText text) {
		this.main = main;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		main.progressDialog = new ProgressDialog(main);
		main.progressDialog.setTitle("Loading");
		main.progressDialog.setCancelable(false);
		main.progressDialog.show();
		main.new DnsResolveTask().execute(new String[]{text.getText().toString()});
	}
}
