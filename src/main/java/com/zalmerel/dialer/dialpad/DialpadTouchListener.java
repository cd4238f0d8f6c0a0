/*
 * Touch handler for the number field: it passes each touch to the field's own handling, so the
 * cursor still moves, then hides the soft keyboard and reports the touch as consumed.
 */
package com.zalmerel.dialer.dialpad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class DialpadTouchListener implements View.OnTouchListener {	
	final DialpadFragment owner;
	
	DialpadTouchListener(DialpadFragment owner) {
		
		this.owner = owner;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		
		  v.onTouchEvent(evt);
		  
	     // Hides default keyboard on touch.
         InputMethodManager imm = (InputMethodManager)owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(owner.phoneNumber.getWindowToken(), 0);         

         return true; 
	}
}
