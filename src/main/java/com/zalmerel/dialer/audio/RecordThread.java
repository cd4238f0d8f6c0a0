/*
 * Captures microphone audio for a call and sends it through the native library. run() sets the
 * audio mode and capture buffer size, then loops while running is true: it builds an AudioRecord
 * with echo, noise and gain effects when none exists or restartRecord is set, reads 80-sample
 * frames, applies microphone gain, encodes each frame to 10 bytes and sends it as an RTP or silent
 * packet. During an incoming call the encoded bytes are replaced by bytes read from the alerting
 * asset.
 */
package com.zalmerel.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.codecs.Codec;
import com.component.ConnectionState;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Thread that records from the microphone, encodes the samples
 * and sends them through the native library as RTP.
 */
public final class RecordThread extends Thread 
{

	public static boolean enabled;
	/**
	 * Setting this makes the loop tear down the current recorder, reapply the communication mode
	 * and build a new one; the loop clears it afterwards.
	 */
	public static boolean restartRecord;
	/**
	 * The loop ends once this is false; CallAudioImpl sets it before start() and clears it in
	 * stop().
	 */
	volatile boolean running = false;
	/**
	 * Defaults to 2 and is raised to 3 when the manufacturer string contains one of three names;
	 * the capture loop scales by CallManager.micGain.
	 */
	public float gain;
	/**
	 * Set to 160 here and reset to 80 in run(), which sizes both the sample and encoded buffers
	 * from it.
	 */
	int frameSize;
	Codec codec;
	int frameCount = 0;
	private CksNativeLibrary library;
	private AudioEffects effects;
	
	static 
	{
		enabled = true;
	}
	
	public RecordThread(Codec codec, CksNativeLibrary library) 
	{
		effects = new AudioEffects();
		gain = 2;
		this.codec = codec;
		this.frameSize = 160;
		this.library = library;
		
		// Both sides are lowercased, so the match ignores case.
		if(android.os.Build.MANUFACTURER.toLowerCase().contains("Lenovo".toLowerCase()) || 
				 android.os.Build.MANUFACTURER.toLowerCase().contains("Sony".toLowerCase()) || 
				 android.os.Build.MANUFACTURER.toLowerCase().contains("Asus".toLowerCase())){
		    	gain = 3;
		}
	}
	
	/**
	 * Only an initialized recorder is stopped and has its effects released; an uninitialized one
	 * is released alone.
	 */
	private void stopRecord(AudioRecord record) 
	{
		if (record != null
				&& record.getState() == AudioRecord.STATE_INITIALIZED) {
			record.stop();
			record.release();
			effects.release();

		} else if (record != null
				&& record.getState() != AudioRecord.STATE_INITIALIZED)
			record.release();

	}
	
	/**
	 * Writes each sample little-endian, low byte first, and zeroes the source array as it goes, so
	 * the shorts passed in are cleared on return.
	 */
	private static byte[] toBytes(short[] shorts) 
	{
		byte bytes[] = new byte[shorts.length * 2];

		for (int i = 0; i < shorts.length; i++) 
		{
			bytes[i * 2] = (byte) (shorts[i] & 0xff);
			bytes[(i * 2) + 1] = (byte) (shorts[i] >> 8);
			shorts[i] = 0;
		}
		
		return bytes;
	}
	
	@Override
	public final void run() 
	{
		// Capture runs at urgent audio priority, above the playback thread's audio priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	
		int recordBuffSize;
		int audioSource;
		Context context;
		AudioManager am;
		AudioRecord record = null;
		InputStream alertingStream = null;
		int i;
		short[] lin;
		byte[] encodedBytes;
		boolean silenceDetection;
		boolean silence;

		// These static flags on the playback thread are set from substrings of the device model
		// string.
		PlaybackThread.samsungDevice = android.os.Build.MODEL.contains("SAMSUNG") 
				|| android.os.Build.MODEL.contains("SPH-") 
				|| android.os.Build.MODEL.contains("SGH-") 
				|| android.os.Build.MODEL.contains("GT-");
		
		PlaybackThread.lenovoDevice = android.os.Build.MODEL.contains("Lenovo") 
				|| android.os.Build.MODEL.contains("lenovo");
		
		context = CksTabService.getContext();
		if (context != null) 
		{
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Speakerphone is turned off and the mode set to communication above API 10, in-call
			// otherwise, before capture begins.
			if (am.isSpeakerphoneOn())
				am.setSpeakerphoneOn(false);
			
			if (Build.VERSION.SDK_INT > 10)
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			else
				am.setMode(AudioManager.MODE_IN_CALL);
		}
		
		recordBuffSize = AudioRecord.getMinBufferSize(codec.getSampleRate(),
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// A minimum buffer of 4096 bytes or less is raised to 6144; larger minimums are kept.
		if (recordBuffSize <= 4096)
			recordBuffSize = 6144;
 
		// VOICE_COMMUNICATION is used from API 11, plain microphone input before.
		if (Build.VERSION.SDK_INT >= 11)
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		else
			audioSource = MediaRecorder.AudioSource.MIC;
		
		frameSize = 80;
		// 80 samples encode to 80 / 8 = 10 bytes, the size of every packet sent.
		encodedBytes = new byte[frameSize / 8];
		lin = new short[frameSize];
		
		context = CksTabService.getContext();
		if (context != null) 
		{
			try {
				// If the asset cannot be opened the stream stays null and incoming-call
				// substitution is skipped.
				alertingStream = context.getAssets().open("alerting");
			} catch (IOException e) {
			}
		}
		
		// CallAudioImpl hands this same codec instance to the playback thread, so init() here and
		// close() on exit act on state both threads use.
		codec.init();
		frameCount = 0;
		// Read once per run, so later preference changes apply only to the next run.
		silenceDetection = PrefsHelper.getBoolean(CksTabService.getContext(), DialerSettings.ignoreSilenceKey, false);

		while (running)
		{
			// A failed build leaves record null, so the next pass tries again straight away.
			if (record == null || restartRecord) 
			{
				
				try 
				{
					if (restartRecord) 
					{
						stopRecord(record);
						record = null;
						restartRecord = false;

						context = CksTabService.getContext();
						if (context != null) {
							am = (AudioManager) context
									.getSystemService(Context.AUDIO_SERVICE);

							if (Build.VERSION.SDK_INT >= 11)
								am.setMode(AudioManager.MODE_IN_COMMUNICATION);
							else
								am.setMode(AudioManager.MODE_IN_CALL);
							// Ring stream solo is cleared after each restart.
							am.setStreamSolo(AudioManager.STREAM_RING,
									false);
						}
					}
					
					record = new AudioRecord(audioSource, codec.getSampleRate(),
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, recordBuffSize);

					// An AudioRecord that failed to initialize is released and the build is
					// retried on the next pass.
					if (record.getState() != AudioRecord.STATE_INITIALIZED) 
					{
						stopRecord(record);
						record = null;
					}

					if (record != null) 
					{
						// Effects are bound to the capture session only on API 16 or later and
						// when the platform reports them available.
						if (Build.VERSION.SDK_INT >= 16 && record != null) 
						{
							if (AcousticEchoCanceler.isAvailable()) 
							{
								effects.echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
								if (effects.echoCanceler != null && !effects.echoCanceler.getEnabled())
									effects.echoCanceler.setEnabled(true);
							}
							if (NoiseSuppressor.isAvailable()) 
							{
								effects.noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
								if (effects.noiseSuppressor != null && !effects.noiseSuppressor.getEnabled())
									effects.noiseSuppressor.setEnabled(true);
							}
							if (AutomaticGainControl.isAvailable()) 
							{
								effects.gainControl = AutomaticGainControl.create(record.getAudioSessionId());
								if (effects.gainControl != null)
									effects.gainControl.setEnabled(true);
							}
						}
						// Every build, restarts included, waits one second before recording
						// starts.
						Thread.sleep(1000);
				
						record.startRecording();
				
						// If recording did not start, the recorder is torn down for another
						// attempt.
						if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) 
						{
							stopRecord(record);
							record = null;
						}
					}
				} catch (Exception e) {
					Log.e("", e.toString());
					stopRecord(record);
					record = null;
				}
			}

			if (record != null) 
			{
				// read is the number of samples captured, at most frameSize.
				int read = record.read(lin, 0, frameSize);
				
				// A bad-value error skips the frame and the loop reads again.
				if (read == AudioRecord.ERROR_BAD_VALUE) {
					continue;
				}

				// frames without any loud sample are sent as silent packets
				if ((CallManager.lastState == ConnectionState.ECallEstablished
						|| CallManager.lastState == ConnectionState.ERinging)
						&& silenceDetection && DialerSettings.lastRtpId >= 0) 
		        {
            
					// A frame counts as silent only when every sample lies within -999..999; one
					// sample at 1000 or beyond makes it voice. Detection runs only while ringing
					// or established, with the preference set and lastRtpId not negative.
					int level = -1000;
		
					for (i = 0; i < frameSize; i++)
						if (lin[i] >= 1000 || lin[i] <= -1000) {
							level = 1000;
		    
						}

					if (level == -1000) 
					{
						silence = true;
						// Each frame logs its classification while detection is active.
						Log.e("record", "silence");
					} 
					else 
					{
						silence = false;
						Log.e("record", "voice data");
					}
				} 
				else
					silence = false;

				// Because toBytes zeroes lin, a short read leaves zeros in the unread tail on the
				// next pass rather than old samples.
				byte[] bytes= toBytes(lin);
				// bNetwork is the same array, scaled in place; the write index count never passes
				// the read index j.
				byte bNetwork[] = bytes;
				
				int count = 0;
				float scale = CallManager.micGain;

				// Same clamp and rounding as playback, scaled by micGain: 12000 at scale 3 clamps
				// to 32767.
				for (int j = 0; j < bNetwork.length;) 
				{
					int val = (bNetwork[j++ + 0] & 0xFF) | (bNetwork[j++ + 0] << 8);
					float scaled = val * scale;

					if (scaled >= Short.MAX_VALUE) {
						bNetwork[count++ + 0] = (byte) 0xFF;    // LSB
						bNetwork[count++ + 0] = (byte) 0x7F;    // MSB
					} else if (scaled <= Short.MIN_VALUE) {
						bNetwork[count++ + 0] = (byte) 0x00;    // LSB
						bNetwork[count++ + 0] = (byte) 0x80;    // MSB
					} else {
						val = (int) (scaled + 0.5f);
						bNetwork[count++ + 0] = (byte) (val & 0x000000FF);    // LSB
						bNetwork[count++ + 0] = (byte) ((val >> 8) & 0x000000FF);     // MSB
					}
				}
						
				// The scaled bytes are read back as little-endian shorts for the encoder.
				short[] pcmInt = new short[bNetwork.length / 2];
				ByteBuffer.wrap(bNetwork).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmInt);
			
				// Encodes read samples into encodedBytes, which is reused for every frame.
				codec.encode(pcmInt, 0, encodedBytes, read);
				
				if (CallManager.incomingCall && alertingStream != null) 
				{
					try 
					{
						// When fewer bytes than one packet remain, the stream is reset before
						// reading; read and reset errors are ignored.
						if (alertingStream.available() < encodedBytes.length) 
						{
							alertingStream.reset();
						}
						// The asset bytes overwrite the encoded frame, so they are sent in place
						// of microphone audio.
						alertingStream.read(encodedBytes, 0, encodedBytes.length);
					}
					catch (Exception e) 
					{
					}
				}
							
				
				// Silent frames go through SilentPacket and all others through SendRtp; both take
				// the 10 encoded bytes.
				if (silence) 
				{
					library.SilentPacket(encodedBytes);
				} 
				else 
				{
					library.SendRtp(encodedBytes);
				}	
			}
		}

		// On exit the recorder, codec and alerting asset are closed and the audio mode returns to
		// normal with the speaker off.
		stopRecord(record);
		codec.close();
		IOUtils.closeQuietly(alertingStream);

		context = CksTabService.getContext();
		if (context != null) {
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
