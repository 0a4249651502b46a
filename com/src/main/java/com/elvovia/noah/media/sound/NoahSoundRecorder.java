/*
 * Drives recording and playback of one SoundMedia through a capture controller and a playback
 * controller, which both open on that same media. The state starts as NOT_READY and becomes IDLE
 * after open; record and play move to RECORDING or PLAYING only from IDLE, and seeking works only
 * in IDLE. Worker threads end runs on their own, so getState polls the active controller and calls
 * stop when its run has finished, bringing the state back to IDLE.
 */
package com.elvovia.noah.media.sound;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NoahSoundRecorder implements SoundRecorder {

	SoundMedia media;
	CaptureController capture;
	PlaybackController playback;

	public final static int NOT_READY	= 0;
	public final static int IDLE		= 1;
	public final static int PLAYING		= 2;
	public final static int RECORDING	= 3;
	int state;
	
	/**
	 * UTC keeps the time-zone offset out of durations, which are formatted as minutes and seconds;
	 * for example, 75.4 s becomes 75400 ms and prints as "01:15".
	 */
	DateFormat formatter = new SimpleDateFormat("mm:ss");

	public NoahSoundRecorder() {
		capture = new CaptureController("capture");
		playback = new PlaybackController("playback");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		state = NOT_READY;
	}

	@Override
	public SoundMedia getMedia() {
		return media;
	}
	
	@Override
	public int getState() {
		ProcessController controller = null;
		if (state == RECORDING)
			controller = capture;
		else if (state == PLAYING)
			controller = playback;
		// When the active worker is no longer PROCESSING, such as after the media filled or
		// playback reached the end, stop returns the state to IDLE.
		if (controller != null && controller.getState() != ProcessController.PROCESSING)
			this.stop();
		return state;
	}

	@Override
	public double getRecordedDuration() {
		return media.getWriteDuration();
	}

	@Override
	public String getRecordedTime() {
		long time = (long)(this.getRecordedDuration() * 1000);
		return formatter.format(new Date(time));
	}

	@Override
	public double getPlayedDuration() {
		return media.getReadDuration();
	}

	@Override
	public String getPlayedTime() {
		long time = (long)(this.getPlayedDuration() * 1000);
		return formatter.format(new Date(time));
	}

	@Override
	public void open(SoundMedia media) throws Exception {
		// Any running capture or playback is stopped before the controllers are reopened on the
		// new media.
		this.stop();
		if (media == null)
			throw new NullPointerException();
		this.media = media;
		capture.open(media);
		playback.open(media);
		state = IDLE;
	}

	@Override
	public void record() {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			state = RECORDING;
			// Recording starts at the current play position, so everything after it is recorded
			// over and the new end becomes wherever capture stops.
			media.setWritePosition(media.getReadPosition());
			capture.start();
		}
	}

	@Override
	public void stop() {
		if (state == NOT_READY)
			return;
		else if (state == RECORDING)
			capture.stop();
		else if (state == PLAYING)
			playback.stop();
		// Reached from IDLE as well, so calling stop while idle has no effect.
		state = IDLE;
	}

	@Override
	public void play() {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			state = PLAYING;
			playback.start();
		}
	}

	@Override
	public boolean canRewind() {
		return state == IDLE ? media.canRewind() : false; 
	}

	@Override
	public void rewind(int seconds) {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			media.rewind(seconds);
		}
	}

	@Override
	public void rewindToStart() {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			media.rewindToStart();
		}
	}

	@Override
	public boolean canForward() {
		return state == IDLE ? media.canForward() : false;
	}

	@Override
	public void forward(int seconds) {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			media.forward(seconds);
		}
	}

	@Override
	public void forwardToEnd() {
		if (state == NOT_READY)
			return;
		else if (state == IDLE) {
			media.forwardToEnd();
		}
	}
	
	public void close() {
		// Before open, the controllers may have no line, so close is skipped.
		if (state == NOT_READY)
			return;
		capture.close();
		playback.close();
	}
}
