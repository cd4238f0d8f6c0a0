package com.zalmerel.dialer.audio;

/*
 * CallAudio is an interface with the methods to start, stop
 * and query the audio threads of a call. This interface
 * is implemented by CallAudioImpl class.
 */
public interface CallAudio 
{
	boolean stop();
	/**
	 * mode picks which threads start; see CallAudioImpl.startThreads for the ranges.
	 */
	boolean startThreads(int mode);
	boolean isRecording();
	boolean isPlaying();
}
