/*
 * Worker-thread loop that writes media audio to the output line in chunks until a stop or close
 * request, or until every recorded byte has been played.
 */
package com.elvovia.noah.media.sound;

import javax.sound.sampled.SourceDataLine;

public class PlaybackController extends ProcessController {

	public PlaybackController(String name) {
		super(name);
	}

	@Override
	protected Class getDataLineClass() {
		return SourceDataLine.class;
	}

	@Override
	protected void process() {
		int length = getLineBufferSize();
		line.start();
		while (!stopRequest && !closeRequest) {
			if (media.readContent((SourceDataLine) line, length) == -1)
				break;
		}
	}
}
