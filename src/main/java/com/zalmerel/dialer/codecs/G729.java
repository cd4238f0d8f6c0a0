/*
 * Cuts PCM into 80-sample frames for the restcomm encoder and cuts encoded bytes into 10-byte
 * frames for its decoder, converting between short samples and little-endian byte arrays on each
 * side. The encoder and decoder exist only between init and close.
 */
package com.zalmerel.dialer.codecs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

/*
 * G.729 over the restcomm codec: each 10 ms frame of 80 samples
 * (160 bytes of little-endian PCM) is one 10-byte G.729 frame.
 */
public final class G729 implements Codec 
{
	private static final int FRAME_SAMPLES = 80;
	private static final int FRAME_BYTES = 10;

	private Encoder encoder;
	private Decoder decoder;

	@Override
	public void init() 
	{
		encoder = new Encoder();
		decoder = new Decoder();
	}

	@Override
	public int getSampleRate() 
	{
		return 8000;
	}

	@Override
	public int encode(short[] lin, int offset, byte[] enc, int samples) 
	{
		int written = 0;

		// Only whole frames are encoded: 200 samples give two frames, or 20 bytes, and the last 40
		// samples are dropped. enc needs room for 10 bytes per frame.
		for (int i = 0; i + FRAME_SAMPLES <= samples; i += FRAME_SAMPLES) 
		{
			ByteBuffer pcm = ByteBuffer.allocate(FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
			pcm.asShortBuffer().put(lin, offset + i, FRAME_SAMPLES);
			byte[] frame = encoder.process(pcm.array());
			System.arraycopy(frame, 0, enc, written, FRAME_BYTES);
			written += FRAME_BYTES;
		}

		return written;
	}

	@Override
	public int decode(byte[] enc, short[] lin, int length) 
	{
		int samples = 0;

		// Trailing bytes short of a full frame are skipped, and lin needs room for 80 samples per
		// whole frame.
		for (int i = 0; i + FRAME_BYTES <= length; i += FRAME_BYTES) 
		{
			byte[] pcm = decoder.process(Arrays.copyOfRange(enc, i, i + FRAME_BYTES));
			ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(lin, samples, FRAME_SAMPLES);
			samples += FRAME_SAMPLES;
		}

		return samples;
	}

	@Override
	public void close() 
	{
		encoder = null;
		decoder = null;
	}
}
