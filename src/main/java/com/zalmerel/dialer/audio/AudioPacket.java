/*
 * Wraps a received byte array and records its length when constructed.
 */
package com.zalmerel.dialer.audio;

public final class AudioPacket 
{
	byte[] data;
	int length;

	public AudioPacket(byte[] data) 
	{
		this.data = data;
		length = data.length;
	}
}
