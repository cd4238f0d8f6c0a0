/*
 * Plays received call audio. run() builds an AudioTrack on the voice-call stream with echo, noise
 * and gain effects bound to its session, then loops while running is true, polling the native RTP
 * queue with a one-second timeout. Empty polls drive a ringback tone while the call state is
 * ringing. Each packet is decoded in 20-byte chunks into one sample buffer and handed to
 * writeSamples(), which applies speaker gain and writes 80-sample frames. updateLocks() holds
 * proximity, CPU and Wi-Fi locks across the loop, and the static ready flag makes the first packet
 * after setup prepare the track.
 */
package com.zalmerel.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.IncallActivity;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.codecs.Codec;
import com.component.ConnectionState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/*
 * Thread that takes received RTP packets from the native queue, decodes them
 * and plays them, with audio effects applied on the playback track.
 */
public final class PlaybackThread extends Thread 
{
	/*statics*/
	static boolean samsungDevice;
	static boolean lenovoDevice;
	/**
	 * Set to 1 once run() has built the track; the first packet seen while it is nonzero stops the
	 * ringback tone and starts the track, then the loop clears it to 0.
	 */
	public static int ready;

	private Codec codec;
	/**
	 * Accumulates the return values of track.write and is reset to 0 when the track is built.
	 */
	private int bytesWritten; 
	/**
	 * Checked on every loop pass; CallAudioImpl sets it true before start() and false in stop(),
	 * and the loop notices within about a second because the queue poll times out after 1000 ms.
	 */
	volatile boolean running;
	CksNativeLibrary library;
	private AudioManager audioManager;
	private ToneGenerator toneGenerator;
	AudioEffects effects;
	private PowerManager.WakeLock proximityLock;
	private PowerManager.WakeLock cpuWakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * While either of these flags is true, the next updateLocks(true) drops and retakes the locks;
	 * afterwards both are false.
	 */
	boolean wakeLockHeld;
	boolean screenLockHeld;
	private AudioTrack track;
	private AudioPacket packet;

	public PlaybackThread(Codec codec, CksNativeLibrary library) 
	{
		// Filled by run() with effects bound to the playback track's session and released after
		// the loop ends.
		effects = new AudioEffects();
		this.codec = codec;
		this.library = library;
	}

	/**
	 * keyCode is a key code; only volume up raises, any other value lowers.
	 */
	public static void adjustVolume(int keyCode) 
	{
		// Does nothing when the service has no context.
		Context context = CksTabService.getContext();
		if (context != null) {
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * With acquire true and a flag set, all locks are dropped, then the proximity lock is taken and both
	 * flags end false, so later true calls skip this. The CPU and Wi-Fi locks are taken whenever
	 * not held. With acquire false all are released and screenLockHeld is set, so the next true call
	 * starts over.
	 */
	private void updateLocks(boolean acquire) 
	{
		try {
			if (acquire) {
				if (screenLockHeld || wakeLockHeld) {
					wakeLockHeld = false;
					// This release call also drops the CPU and Wi-Fi locks and sets
					// screenLockHeld, which is why the flag is cleared after it and the CPU block
					// below takes those locks again.
					updateLocks(false);
					screenLockHeld = false;
					if (proximityLock == null) {
						PowerManager pm;

						Context context = CksTabService.getContext();
						if (context != null) {
							pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Sipdroid.Receiver");
							proximityLock.acquire();
						}
					}
				}
			} else {
				screenLockHeld = true;
				if (proximityLock != null) {
					proximityLock.release();
					proximityLock = null;
				}
			}
		} catch (Exception e) {
		}
		if (acquire) {
			if (cpuWakeLock == null) {
				PowerManager pm;
				WifiManager wm;

				Context context = CksTabService.getContext();
				if (context != null) {
					pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sipdroid.Receiver");
					cpuWakeLock.acquire();
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Sipdroid.Receiver");
					wifiLock.acquire();
				}
			}
		} else {
			if (cpuWakeLock != null) {
				cpuWakeLock.release();
				cpuWakeLock = null;
				// wifiLock is created and released only alongside cpuWakeLock, so the null test on
				// cpuWakeLock decides for both.
				wifiLock.release();
			}
		}
	}

	private synchronized void writeSamples(short[] samples, int len) 
	{
		int offset = 0, g;
		short[] frame;

		// 96000 is the capacity of the sample buffer run() decodes into; longer lengths are
		// dropped whole.
		if (len > 96000)
			return;

		offset = 0;
		// Gain is read once per call, so a change applies from the next packet.
		float scale = CallManager.speakerGain;

		// only whole frames of 80 samples are written
		while (offset + 80 <= len) 
		{
			// A remainder below 80 samples is not written: len 170 gives two frames and leaves 10
			// samples unplayed.
			g = 80;

			try {

				frame = Arrays.copyOfRange(samples, offset, offset + g);               				// convert short to byte
				byte bNetwork[] = new byte[frame.length * 2];     					// two bytes per sample

				for (int i = 0; i < frame.length; i++) 
				{
					bNetwork[i * 2] = (byte) (frame[i] & 0xff);       	  			// LSB
					bNetwork[(i * 2) + 1] = (byte) (frame[i] >> 8);    	    		// MSB
					// Clears the copied frame only; the caller's array keeps its values.
					frame[i] = 0;
				}

				int count = 0;

				// Each sample is scaled by speakerGain, clamped to the 16-bit range and rounded by
				// adding 0.5 before truncating: 1000 at scale 0.5 gives 500, 20000 at scale 2
				// clamps to 32767.
				for (int i = 0; i < bNetwork.length;) 
				{
					// The low byte is masked and the high byte keeps its sign, which rebuilds the
					// signed 16-bit sample.
					int val = (bNetwork[i++ + 0] & 0xFF) | (bNetwork[i++ + 0] << 8);
					float scaled = val * scale;

					if (scaled >= Short.MAX_VALUE) 
					{
						bNetwork[count++ + 0] = (byte) 0xFF;
						bNetwork[count++ + 0] = (byte) 0x7F;
					} 
					else if (scaled <= Short.MIN_VALUE)
					{
						bNetwork[count++ + 0] = (byte) 0x00;
						bNetwork[count++ + 0] = (byte) 0x80;
					} 
					else 
					{
						val = (int) (scaled + 0.5f);
						bNetwork[count++ + 0] = (byte) (val & 0x000000FF);
						bNetwork[count++ + 0] = (byte) ((val >> 8) & 0x000000FF);
                	}
				}

				// The scaled bytes are little-endian, so this view turns them back into 80 shorts
				// for the track.
				short[] pcmInt = new short[bNetwork.length / 2];
				ByteBuffer.wrap(bNetwork).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmInt);

				bytesWritten += track.write(pcmInt, 0, 80);           // write audio data
				offset += g;                                               // increment
			} 
			catch (Exception e) 
			{
				// Any failure ends this call; later frames of the same buffer are not written.
				Log.e("track write", e.getMessage());
				return;
			}
		}
	}

	@Override
	public final void run() 
	{
		PlaybackThread v = this;

		int i, k, h, free;
		int ring = 0;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		synchronized (this) {
			// The track buffer is twice the platform minimum for mono 16-bit output at the codec's
			// sample rate.
			k = AudioTrack.getMinBufferSize(codec.getSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT) * 2;

			// A track left from an earlier run is stopped and released before the new one replaces
			// it.
			if (track != null) 
			{
				track.stop();
				track.release();
			}

			float maxVolume = AudioTrack.getMaxVolume();

			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codec.getSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, k, AudioTrack.MODE_STREAM);

			track.setStereoVolume(maxVolume, maxVolume);

			// Each effect is created only on API 16 or later and when the platform reports it
			// available; a null from create() leaves that slot empty for release().
			if (Build.VERSION.SDK_INT >= 16 && track != null) 
			{
				if (AcousticEchoCanceler.isAvailable()) 
				{
					effects.echoCanceler = AcousticEchoCanceler.create(track.getAudioSessionId());
					if (effects.echoCanceler != null && !effects.echoCanceler.getEnabled())
						effects.echoCanceler.setEnabled(true);
				}
				if (NoiseSuppressor.isAvailable()) 
				{
					effects.noiseSuppressor = NoiseSuppressor.create(track.getAudioSessionId());
					if (effects.noiseSuppressor != null && !effects.noiseSuppressor.getEnabled())
						effects.noiseSuppressor.setEnabled(true);
				}
				if (AutomaticGainControl.isAvailable()) 
				{
					effects.gainControl = AutomaticGainControl.create(track.getAudioSessionId());
					if (effects.gainControl != null)
						effects.gainControl.setEnabled(true);
				}
			}

			// Marks the new track as unprepared so the first packet triggers the tone stop, flush
			// and play steps.
			ready = 1;
			bytesWritten = 0;
		}
		
		Context context = CksTabService.getContext();
		if (context != null) 
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// Decoded samples for one packet are gathered here before writeSamples(); 96000 matches
		// the limit checked there.
		final short[] lin = new short[96000];

		// A failure to create the tone generator leaves it null, which turns off ringback tones.
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
					ToneGenerator.MAX_VOLUME);
		} catch (Exception e) {
			toneGenerator = null;
		}

		free = 0;
		System.gc();
		// The native queue must exist before the loop polls CksNativeLibrary.rtpQueue.
		CksNativeLibrary.getInstance().initRtpQueue();
		// Setting this makes the first updateLocks(true) take its release-and-reacquire path,
		// which obtains the proximity lock; later calls only check the CPU lock.
		screenLockHeld = true;

		while (v.running) 
		{
			updateLocks(true);

			try {
				// The one-second timeout lets the loop recheck running and count ring time while
				// no audio arrives.
				packet = CksNativeLibrary.rtpQueue.poll(1000, TimeUnit.MILLISECONDS);
				if (packet == null) 
				{
					// play a ring tone every five seconds while the other side is ringing
					if (CallManager.lastState != null && CallManager.lastState == ConnectionState.ERinging) 
					{
						// Each empty poll in the ringing state counts as 1000 ms, so the tone
						// starts on the fifth one (1000, 2000, 3000, 4000, 5000) and the count
						// restarts at 0; arriving packets do not reset it.
						ring += 1000;

						if (ring >= 5000 && toneGenerator != null) 
						{
							try 
							{
								toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
							}
							catch (Exception exc) 
							{
								// A failing tone generator is released and nulled, so no further
								// tones are tried.
								toneGenerator.stopTone();
								toneGenerator.release();
								toneGenerator = null;
							}
				  
							ring = 0;
						}
					}
					continue;
				}

				if (ready != 0) 
				{
					if (v.toneGenerator != null) 
					{
						// The first prepared packet ends ringback for good, since the generator is
						// released and nulled.
						v.toneGenerator.stopTone();
						v.toneGenerator.release();
						v.toneGenerator = null;
					}

					// Runs only for a packet that arrives while ready is set and the call is
					// already established; free then blocks any repeat for the life of the thread.
					if (CallManager.lastState != null && CallManager.lastState == ConnectionState.ECallEstablished
							&& free == 0) 
					{
						v.track.pause();
						v.track.flush();
						v.track.play();
						free = 1;
					}

					// An uninitialized track cancels the call; continue skips clearing ready, so
					// the next packet repeats these checks.
					if (v.track != null
							&& v.track.getState() != AudioTrack.STATE_INITIALIZED) 
					{
						CksNativeLibrary.getInstance().CancelCall();
						continue;
					}

					if (v.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
					{
						v.track.play();
					}
				}

				// Clearing ready lets the decode step below run; if an exception escapes before
				// this line, ready stays set and this packet is skipped.
				ready = 0;

				// The speakerphone state is made to follow IncallActivity.speakerOn on every
				// packet.
				if (IncallActivity.speakerOn != audioManager
						.isSpeakerphoneOn()) 
				{
					audioManager.setSpeakerphoneOn(IncallActivity.speakerOn);
				}
			  
			} 
			catch (Exception e) 
			{ 
				Log.e("", e.getMessage());
			}

			// Skips decoding when the loop should stop or the packet arrived before the track was
			// prepared.
			if (!v.running || ready != 0)
				continue;

			try {
			
				if (packet.data != null)
				{
                    int pkt_length = packet.length;
                    // buff holds the output of one chunk before it is appended to lin at offset h.
                    short[] buff = new short[400];
                    byte[] tmp_buf;

                    i = 0;
                    h = 0;
                    int read = 0;

                    // decode the packet in chunks of 20 bytes
                    while (i + 20 <= pkt_length)
                    {
                    	tmp_buf = Arrays.copyOfRange(packet.data, i,
                    			(i + 20));
                    	read = codec.decode(tmp_buf, buff,
                    			tmp_buf.length);
                    	System.arraycopy(buff, 0, lin, h, read);
                    	h += read;
                    	i += 20;
                    }

                    // The tail shorter than 20 bytes is decoded on its own: a 45-byte packet gives
                    // chunks at offsets 0 and 20 and a 5-byte tail at 40.
                    k = pkt_length % 20;

                    if (k > 0) 
                    {
                    	tmp_buf = Arrays.copyOfRange(packet.data, i, (k + i));
                    	read = codec.decode(tmp_buf, buff,
                    			tmp_buf.length);
                    	System.arraycopy(buff, 0, lin, h, read);
                    	h += read;
               	 	}

                    // h is the total decoded sample count across all chunks of this packet.
                    writeSamples(lin, h);
                    context = CksTabService.getContext();
                    // With the enable_loop_back preference on, each received payload is sent back
                    // out unchanged after it is played.
                    if (context != null && PrefsHelper.getBoolean(context, "enable_loop_back", false)) 
                    {
                    	library.SendRtp(packet.data);
                    }
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		// Releases the proximity, CPU and Wi-Fi locks taken during the loop.
		updateLocks(false);

		// Only an initialized track is stopped before release; any other track is just released.
		if (this.track != null
				&& this.track.getState() == AudioTrack.STATE_INITIALIZED) 
		{
			this.track.stop();
			this.track.release();
		} 
		else if (this.track != null
				&& this.track.getState() != AudioTrack.STATE_INITIALIZED) 
		{
			this.track.release();
		}

		effects.release();

		this.track = null;

		// The generator may already be null if a prepared packet or a failed tone released it.
		if (toneGenerator != null) 
		{
			toneGenerator.stopTone();
			toneGenerator.release();
		}
	}
}
