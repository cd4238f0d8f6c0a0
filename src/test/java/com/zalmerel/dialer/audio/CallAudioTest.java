/*
 * Tests call audio end to end under Robolectric. A shadow AudioTrack collects every played frame,
 * and a ShadowAudioRecord source feeds a burst of tone, then silence. The stub engine echoes each
 * sent RTP frame back. The expected speaker output is rebuilt in the test by gaining,
 * G.729-encoding, decoding and gaining each tone frame again. Other tests start the threads
 * directly and drive CksNativeLibrary's reorder window through rtpQueue. The recorder thread and
 * the test thread share the counters and the played list, so these are atomic, volatile or
 * synchronized, and After clears them.
 */
package com.zalmerel.dialer.audio;

import android.media.AudioTrack;

import com.component.ConnectionState;
import com.zalmerel.dialer.AppTest;
import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.DialerReceiver;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.codecs.G729;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Registers Track, so every AudioTrack built in these tests is shadowed by it.
 */
@Config(shadows = CallAudioTest.Track.class)
public class CallAudioTest extends AppTest {
	/** The phone's speaker: keeps the samples the app plays. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		/**
		 * Written by the playback thread while the test reads it; each entry is a copy, so later
		 * writes into the same buffer leave it unchanged.
		 */
		static final List<short[]> played = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			played.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	private static final int BURST = 20;
	/**
	 * Tone reads left in the current burst; the test sets it back to BURST to ask for another.
	 */
	private final AtomicInteger voiceLeft = new AtomicInteger(BURST);
	/**
	 * spoken gives the frame index k, so consecutive bursts continue one tone; silent counts
	 * silent reads for the test to wait on.
	 */
	private volatile int spoken;
	private volatile int silent;

	@After
	public void restoreGains() {
		// The gains are static, so they are put back or they would leak into later tests.
		CallManager.micGain = 2f;
		CallManager.speakerGain = 1f;
		Track.played.clear();
		ShadowAudioRecord.clearSource();
	}

	/** Frame k of a 440 Hz tone of amplitude 12000. */
	private static short[] voice(int k) {
		short[] frame = new short[80];
		for (int i = 0; i < 80; i++) {
			// 80 samples at 8000 Hz make a 10 ms frame; offsetting by 80k samples joins the frames
			// into one continuous tone.
			frame[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (80 * k + i) / 8000));
		}
		return frame;
	}

	/** The gain rule: scaled, clamped to 16 bits, rounded by adding 0.5. */
	private static short[] gain(short[] in, float scale) {
		short[] out = new short[in.length];
		for (int i = 0; i < in.length; i++) {
			float v = in[i] * scale;
			// At gain 3, 12000 gives 36000 and clamps to 32767. Adding 0.5 and then truncating
			// toward zero turns 10.5 into 11 and -10.7 into -10.
			out[i] = v >= Short.MAX_VALUE ? Short.MAX_VALUE : v <= Short.MIN_VALUE ? Short.MIN_VALUE : (short) (int) (v + 0.5f);
		}
		return out;
	}

	/** The microphone: bursts of tone when asked, else silence once the first echo is in. */
	private int speak(short[] data, int offset, int size) {
		// getAndDecrement gives exactly BURST tone reads per reset; the counter then keeps falling
		// below zero.
		if (voiceLeft.getAndDecrement() > 0) {
			System.arraycopy(voice(spoken++), 0, data, offset, size);
			return size;
		}
		long end = System.currentTimeMillis() + 5000;
		// Waits, for up to 5 s, until DialerSettings.lastRtpId is no longer negative.
		while (DialerSettings.lastRtpId < 0 && System.currentTimeMillis() < end) {
			sleep(5);
		}
		sleep(5);
		Arrays.fill(data, offset, offset + size, (short) 0);
		silent++;
		return size;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** Recorded tone is gained, G.729-encoded and sent; echoed frames are decoded, gained and played; silence is not sent; loop-back resends. */
	@Test
	public void callAudioGoesOutAndComesBack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				return speak(data, offset, size);
			}
		});
		CallManager.micGain = 3f;
		CallManager.speakerGain = 1.5f;
		registeredMain();
		// With this set, exactly BURST frames may be played even after 30 silent reads, so the
		// silence must bring no echo.
		PrefsHelper.putBoolean(app, DialerSettings.ignoreSilenceKey, true);
		// Turns reordering on, so echoes pass through the window tested in rtpReorderWindow.
		CksNativeLibrary.getInstance().BufferAndSerializeRtp(true);
		DialerReceiver.getSession().callNumber("5551234");
		await(() -> CallManager.lastState == ConnectionState.ECallEstablished && DialerReceiver.getSession().callAudio != null);
		CallAudioImpl audio = (CallAudioImpl) DialerReceiver.getSession().callAudio;

		await(() -> Track.played.size() >= BURST && silent >= 30);
		// Thirty silent reads give stray frames time to arrive; equality shows none came beyond
		// the burst.
		assertEquals(BURST, Track.played.size());
		G729 codec = new G729();
		codec.init();
		for (int k = 0; k < BURST; k++) {
			byte[] frame = new byte[10];
			short[] decoded = new short[80];
			// 80 samples encode to 10 bytes. One codec handles all frames in order from init,
			// since G.729 carries state from frame to frame.
			assertEquals(10, codec.encode(gain(voice(k), 3f), 0, frame, 80));
			assertEquals(80, codec.decode(frame, decoded, 10));
			assertArrayEquals("frame " + k, gain(decoded, 1.5f), Track.played.get(k));
		}

		PrefsHelper.putBoolean(app, "enable_loop_back", true);
		voiceLeft.set(BURST);
		// 20 frames were already played and the new burst is 20 more, so reaching 120 needs frames
		// played again.
		await(() -> Track.played.size() >= 6 * BURST);

		// Kept before cancelCall, so the threads can be joined afterwards and do not outlive the
		// test.
		RecordThread recorder = audio.recorder;
		PlaybackThread player = audio.player;
		CallManager.cancelCall();
		await(() -> !CallManager.callActive);
		recorder.join(5000);
		player.join(5000);
	}

	/** Mode 0, the mode the constructor builds both threads for, starts the recorder and the player. */
	@Test
	public void modeZeroStartsBothThreads() throws Exception {
		CallAudioImpl audio = new CallAudioImpl(CksNativeLibrary.getInstance());
		RecordThread recorder = audio.recorder;
		PlaybackThread player = audio.player;
		audio.startThreads(0);
		// Read straight after startThreads: NEW here would mean that thread was never started.
		Thread.State recording = recorder.getState();
		Thread.State playing = player.getState();
		audio.stop();
		recorder.join(5000);
		player.join(5000);
		assertNotEquals(Thread.State.NEW, recording);
		assertNotEquals(Thread.State.NEW, playing);
	}

	private static void rtp(CksNativeLibrary lib, int... ids) {
		for (int id : ids) {
			// The payload is the id as decimal text, which queued parses back.
			lib.receivedRtp(String.valueOf(id).getBytes(), 0, id);
		}
	}

	private static List<Integer> queued() {
		List<Integer> ids = new ArrayList<>();
		// Drains the queue, so each call sees only packets released since the previous one.
		for (AudioPacket packet; (packet = CksNativeLibrary.rtpQueue.poll()) != null; ) {
			ids.add(Integer.parseInt(new String(packet.data)));
		}
		return ids;
	}

	/** Without reordering packets queue as they come; with it ids come out in order, a window of 5 releases the oldest, late ids drop, 65400 wraps to 5. */
	@Test
	public void rtpReorderWindow() {
		CksNativeLibrary lib = CksNativeLibrary.getInstance();
		lib.initRtpQueue();
		rtp(lib, 3, 1);
		assertEquals(List.of(3, 1), queued());

		lib.BufferAndSerializeRtp(true);
		lib.initRtpQueue();
		rtp(lib, 10, 12, 13);
		// 10 goes out; 12 and 13 wait for the missing 11.
		assertEquals(List.of(10), queued());
		rtp(lib, 11);
		assertEquals(List.of(11, 12, 13), queued());
		rtp(lib, 15, 16, 17, 18);
		// 14 is missing, so 15 to 18 are all held.
		assertEquals(List.of(), queued());
		rtp(lib, 19, 14, 19, 21, 20);
		// 19 makes five held, so 15 goes out without 14 and 16 to 19 follow. The late 14 and the
		// second 19 are dropped, and 21 waits for 20.
		assertEquals(List.of(15, 16, 17, 18, 19, 20, 21), queued());

		lib.initRtpQueue();
		rtp(lib, 65400, 5, 6, 7, 8);
		// 65400 starts the sequence; 5 to 8 lie ahead of it across the wrap past 65535, so they
		// are held.
		assertEquals(List.of(65400), queued());
		rtp(lib, 9, 65401, 10);
		// 9 makes five held, which releases 5 onward; 65401 is then behind and is dropped, and 10
		// follows in order.
		assertEquals(List.of(5, 6, 7, 8, 9, 10), queued());
	}
}
