/*
 * Narrows FragmentTabHost's addTab to the case with no arguments; both constructors only delegate.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * Main's tab host: each tab is a fragment added with no arguments.
 */
public class MyFragmentTabHost extends FragmentTabHost {

	public MyFragmentTabHost(Context context) {
		super(context);
	}

	public MyFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTab(TabSpec tabSpec, Class<?> clss) {
		// The fragment for this tab is then created with no arguments Bundle.
		addTab(tabSpec, clss, null);
	}
}
