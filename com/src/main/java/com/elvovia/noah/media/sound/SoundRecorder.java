package com.elvovia.noah.media.sound;

/**
 * Contract for a recorder that opens one SoundMedia and then records, plays, stops and seeks it.
 * The state constants carry the same values as NoahSoundRecorder's, and that class compares its
 * state against them.
 */
public interface SoundRecorder {

	SoundMedia getMedia();
	
	int getState();

	public double getRecordedDuration();
	public String getRecordedTime();
	
	public double getPlayedDuration();
	public String getPlayedTime();
	
	void open(SoundMedia media) throws Exception;
	void record();
	void stop();
	void play();
	
	boolean canRewind();
	void rewind(int seconds);
	void rewindToStart();
	
	boolean canForward();
	void forward(int seconds);
	void forwardToEnd();
	
	public final static int NOT_READY	= 0;
	public final static int IDLE		= 1;
	public final static int PLAYING		= 2;
	public final static int RECORDING	= 3;
}
