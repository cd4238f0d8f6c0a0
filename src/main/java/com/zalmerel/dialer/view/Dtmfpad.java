/*
 * Only inflates its layout into a vertical container. No listeners are set here, so its buttons
 * are wired by whoever holds the view.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalmerel.dialer.R;

/**
 * The in-call keypad that IncallActivity shows and hides.
 */
public class Dtmfpad extends LinearLayout {

	public Dtmfpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.dtmfpad, this);
	}
}
