package com.zalmerel.dialer.audio;

import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.codecs.Codec;
import com.zalmerel.dialer.codecs.G729;

/*
 * Implementation of the CallAudio interface, which owns
 * the two audio threads, recorder and playback.
 */
public final class CallAudioImpl implements CallAudio 
{
	RecordThread recorder = null;
	PlaybackThread player = null;
	int mode;

	public CallAudioImpl(CksNativeLibrary library) 
	{
		Codec codec = new G729();
		try 
		{
			// With mode fixed at 0 both threads are built, and they share one codec instance.
			mode = 0;

			if (mode >= 0)
				recorder = new RecordThread(codec, library);
			if (mode <= 0)
				player = new PlaybackThread(codec, library);
			
			codec.init();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public final boolean stop() 
	{
		// Only clears the flags; each thread then ends its loop and frees its own resources. The
		// fields are dropped, so these threads are never started again.
		if (recorder != null) 
		{
			recorder.running = false;
			recorder = null;
		}

		if (player != null) 
		{
			player.running = false;
			player = null;
		}

		return true;
	}

	@Override
	public final boolean startThreads(int mode) 
	{
		try {
			// The recorder starts for mode 0 or above and the player for mode 0 or below, the ranges
			// the constructor builds them for.
			if (mode >= 0 && recorder != null && !recorder.running) {
				recorder.running = true;
				recorder.start();
			}
			if (mode <= 0 && player != null && !player.running) {
				player.running = true;
				player.start();
			}

		} catch (IllegalThreadStateException e)
		{

		}

		return true;
	}
	
	@Override
	public final boolean isRecording() 
	{
		if(recorder != null)
			return recorder.running;
		else
			return false;
	}
	
	@Override
	public final boolean isPlaying() 
	{
		if(player != null)
			return player.running;
		else
			return false;
	}
}
