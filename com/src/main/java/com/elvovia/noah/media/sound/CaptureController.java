/*
 * Worker-thread loop that reads line audio into the media in chunks until a stop or close request,
 * or until the media buffer is full.
 */
package com.elvovia.noah.media.sound;

import javax.sound.sampled.TargetDataLine;

class CaptureController extends ProcessController {

	public CaptureController(String name) {
		super(name);
	}

	@Override
	protected Class getDataLineClass() {
		return TargetDataLine.class;
	}

	@Override
	protected void process() {
		int length = getLineBufferSize();
		line.start();
		while (!stopRequest && !closeRequest) {
			if (media.writeContent((TargetDataLine) line, length) == -1)
				break;
		}
	}	
}
