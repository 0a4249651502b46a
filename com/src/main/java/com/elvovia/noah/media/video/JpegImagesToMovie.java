/*
 * convert drives a JMF processor whose input is FrameSource, whose single FrameStream hands out
 * one file's bytes per read, and whose output goes to a DataSink on the file. Each asynchronous
 * step is followed by a blocking wait on a Waiter. Both the processor and the sink report to it
 * from their event threads, and its flags and failure text are shared with the caller under its
 * monitor. The frames must end before the processor is closed and the file is awaited.
 */
package com.elvovia.noah.media.video;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.Time;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Writes a QuickTime movie from JPEG frames with JMF: the files are fed to a processor as one JPEG
 * video track, which the QuickTime multiplexer stores unchanged.
 */
public class JpegImagesToMovie {

	public static void convert(int width, int height, int frameRate, List<File> jpegs, String outputPath) throws Exception {
		// The maximum data length is left unspecified because each JPEG file has its own size.
		// This one format object is set on the track and on every buffer.
		VideoFormat format = new VideoFormat(VideoFormat.JPEG, new Dimension(width, height), Format.NOT_SPECIFIED,
				Format.byteArray, frameRate);
		Processor processor = Manager.createProcessor(new FrameSource(new FrameStream(format, jpegs)));
		Waiter waiter = new Waiter();
		processor.addControllerListener(waiter);
		try {
			processor.configure();
			// configure only starts the transition, and the content descriptor and track controls
			// need the Configured state, so the wait must come first.
			waiter.waitForState(processor, Processor.Configured);
			processor.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.QUICKTIME));
			// Track 0 is the only track, since FrameSource offers one stream. A null result means
			// the QuickTime output takes no JPEG track.
			if (processor.getTrackControls()[0].setFormat(format) == null)
				throw new IOException("JPEG frames can't be written to a QuickTime movie");
			processor.realize();
			waiter.waitForState(processor, Processor.Realized);

			DataSink sink = Manager.createDataSink(processor.getDataOutput(), new MediaLocator(new File(outputPath).toURI().toURL()));
			sink.addDataSinkListener(waiter);
			sink.open();
			try {
				sink.start();
				processor.start();
				// the processor reaches the end of the frames first, then the file is finished
				waiter.waitFor(true);
				// framesEnded is already true here, so the ControllerClosedEvent this close sends
				// is not recorded as a failure. The next wait is for the sink's end of stream.
				processor.close();
				waiter.waitFor(false);
			} finally {
				sink.close();
			}
		} finally {
			processor.close();
		}
	}

	/** Follows the processor's states and the end of the written stream */
	static class Waiter implements ControllerListener, DataSinkListener {
		String failure;
		boolean framesEnded, fileEnded;

		/**
		 * Processor states are ordered numbers, so the loop also ends when the processor has
		 * already moved past the target state.
		 */
		synchronized void waitForState(Processor processor, int state) throws Exception {
			while (processor.getState() < state && failure == null)
				wait();
			check();
		}

		/**
		 * true waits for the processor's end of media, false for the sink's end of stream.
		 */
		synchronized void waitFor(boolean frames) throws Exception {
			while (!(frames ? framesEnded : fileEnded) && failure == null)
				wait();
			check();
		}

		private void check() throws IOException {
			if (failure != null)
				throw new IOException(failure);
		}

		public synchronized void controllerUpdate(ControllerEvent event) {
			// A close before end of media is a failure. Every event, even one that sets nothing,
			// wakes all waiters, so waitForState checks the state again.
			if (event instanceof EndOfMediaEvent)
				framesEnded = true;
			else if (event instanceof ControllerClosedEvent && !framesEnded)
				failure = "movie processor closed: " + event;
			notifyAll();
		}

		public synchronized void dataSinkUpdate(DataSinkEvent event) {
			// An error event records its text, and the woken caller throws it from check.
			if (event instanceof EndOfStreamEvent)
				fileEnded = true;
			else if (event instanceof DataSinkErrorEvent)
				failure = "movie file not written: " + event;
			notifyAll();
		}
	}

	static class FrameSource extends PullBufferDataSource {
		PullBufferStream[] streams;

		FrameSource(FrameStream stream) {
			streams = new PullBufferStream[] { stream };
		}

		public PullBufferStream[] getStreams() {
			return streams;
		}

		public String getContentType() {
			return ContentDescriptor.RAW;
		}

		public void connect() {
		}

		public void disconnect() {
		}

		public void start() {
		}

		public void stop() {
		}

		public Time getDuration() {
			return DURATION_UNKNOWN;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}

	/** One JPEG file per buffer, then the end of media */
	static class FrameStream implements PullBufferStream {
		VideoFormat format;
		List<File> jpegs;
		int next;

		FrameStream(VideoFormat format, List<File> jpegs) {
			this.format = format;
			this.jpegs = jpegs;
		}

		public void read(Buffer buffer) throws IOException {
			buffer.setOffset(0);
			// Past the last file, each read gives an empty end-of-media buffer and next stays at
			// the list size, so endOfStream keeps returning true.
			if (next == jpegs.size()) {
				buffer.setEOM(true);
				buffer.setLength(0);
				return;
			}
			byte[] data = Files.readAllBytes(jpegs.get(next).toPath());
			buffer.setData(data);
			buffer.setLength(data.length);
			buffer.setFormat(format);
			// Time stamps are in nanoseconds, taken from the frame index: at 25 frames per second,
			// frame 3 is stamped 3 * 1e9 / 25 = 120,000,000.
			buffer.setTimeStamp((long) (next * 1e9 / format.getFrameRate()));
			// Each frame is marked a key frame, as each JPEG is coded on its own.
			buffer.setFlags(buffer.getFlags() | Buffer.FLAG_KEY_FRAME);
			next++;
		}

		public boolean willReadBlock() {
			return false;
		}

		public Format getFormat() {
			return format;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return next == jpegs.size();
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}
}
