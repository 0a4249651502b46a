/*
 * Contract for an audio buffer with separate read and write byte positions. The capture controller
 * fills it through writeContent, and the playback controller drains it through readContent; both
 * methods return -1 to end the controller's loop. The seek methods move only the read position.
 * The constants name the compressed content types used when the media is serialized.
 */
package com.elvovia.noah.media.sound;

import com.elvovia.noah.common.NoahException;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public interface SoundMedia extends Serializable {

	void open() throws NoahException;
	void close() throws NoahException;
	String getContentType();
	int getContentLength();
	boolean endOfStream();
	double getReadDuration();
	double getWriteDuration();
	int getBufferSize();
	void setReadPosition(int readPos);
	int getReadPosition();
	int getWritePosition();
	void setWritePosition(int writePos);
	AudioFormat getFormat();
	AudioInputStream createAudioInputStream();
	int readContent(SourceDataLine line, int length);
	int writeContent(TargetDataLine line, int length);
	boolean canRewind();
	void rewind(int seconds);
	void rewindToStart();
	boolean canForward();
	void forward(int seconds);
	void forwardToEnd();
	
	public final static String CONTENT_PCM_BZIP2	= "audio/pcm-bz2";
	public final static String CONTENT_PCM_GZIP		= "audio/pcm-gz";
	public final static String CONTENT_ULAW			= "audio/ulaw";
}
