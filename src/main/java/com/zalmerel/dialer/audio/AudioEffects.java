package com.zalmerel.dialer.audio;

import android.annotation.SuppressLint;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/*
 * AudioEffects holds the echo canceler, noise suppressor and
 * automatic gain control created by the recorder and playback
 * threads, and releases all of them once release() is called.
 */
public final class AudioEffects 
{
	NoiseSuppressor noiseSuppressor = null;
	AcousticEchoCanceler echoCanceler;
	AutomaticGainControl gainControl;
	
	public AudioEffects()
	{
		echoCanceler = null;
		noiseSuppressor = null;
		gainControl = null;
	}
	
	/**
	 * Disables, then releases each effect that was created and clears its field, so a second call,
	 * or a call before any effect exists, does nothing.
	 */
	@SuppressLint("NewApi")
	public final void release() 
	{
		if (echoCanceler != null) {
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}

		if (noiseSuppressor != null) {
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			noiseSuppressor = null;
		}

		if (gainControl != null) {
			gainControl.setEnabled(false);
			gainControl.release();
			gainControl = null;
		}

	}
}
