/*
 * Inflates its keypad layout into itself and routes every button's click, plus long presses of 0
 * and delete, back to itself. It then turns the pressed view into a key code and a tone through
 * three parallel arrays and calls the one registered listener. Without a listener, presses are
 * dropped.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmerel.dialer.R;

/**
 * The Dialer's keypad. Digits, * and # report their key code with their DTMF tone; a long press on
 * 0 reports +, a long press on delete clears. The other keys report their own codes with tone -1.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface DialpadKeyListener {
		void onClick(int key, int tone);
	}

	/**
	 * ids, keys and tones are read by the same index, so they must keep the same length and order:
	 * ids[i] is the button whose code is keys[i] and whose tone is tones[i].
	 */
	private static final int[] ids = {
		R.id.dialpad0, R.id.dialpad1, R.id.dialpad2, R.id.dialpad3, R.id.dialpad4,
		R.id.dialpad5, R.id.dialpad6, R.id.dialpad7, R.id.dialpad8, R.id.dialpad9,
		R.id.dialpadStar, R.id.dialpadPound,
		R.id.dialpadDelete, R.id.dialpadCall, R.id.dialpadAdd
	};
	/**
	 * The last three codes are negative, so they never equal a KeyEvent key code; a listener can
	 * therefore tell the delete, call and add buttons apart from real keys.
	 */
	private static final int[] keys = {
		KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
		KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
		KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
		-110324, -15624, -1324
	};
	private static final int[] tones = {
		ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
		ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
		ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
		ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P,
		-1, -1, -1
	};

	private DialpadKeyListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.dialpad, this);

		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.dialpad0).setOnLongClickListener(this);
		findViewById(R.id.dialpadDelete).setOnLongClickListener(this);
	}

	public void setOnDialpadKeyListener(DialpadKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < ids.length; i++) {
			// The loop does not stop at a match, but since the ids are distinct only one callback
			// fires.
			if (ids[i] == v.getId() && listener != null) {
				listener.onClick(keys[i], tones[i]);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (listener != null) {
			if (v.getId() == R.id.dialpad0) {
				listener.onClick(KeyEvent.KEYCODE_PLUS, -1);
			} else {
				listener.onClick(-110323, -1); // Clear Key
			}
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
