/*
 * Contract between the audio threads and a codec: init comes before any encode or decode, and
 * close comes after the last one. The PCM side counts samples and the encoded side counts bytes.
 */
package com.zalmerel.dialer.codecs;

/*
 * Codec is the interface the audio threads use to encode recorded
 * samples and decode received frames. It is implemented by G729.
 */
public interface Codec 
{
	void init();
	int getSampleRate();
	/**
	 * Encodes samples from lin at offset into enc; returns the bytes written.
	 */
	int encode(short[] lin, int offset, byte[] enc, int samples);
	/**
	 * Decodes length bytes of enc into lin; returns the samples written.
	 */
	int decode(byte[] enc, short[] lin, int length);
	void close();
}
