package com.zalmerel.dialer;

import android.view.View;

public final class Main$1 implements Runnable {
	
	final Main main;
	
	public Main$1(Main main)
	{
		this.main = main;
	}

	@Override
	public void run() {
		if(main.errorLayout.getVisibility() == View.GONE)
		{
			main.errorTextView.setText(main.errorText);
			main.errorLayout.setVisibility(View.VISIBLE);
			main.errorLayout.startAnimation(main.slideInAnimation);
		}
	}
	
}
