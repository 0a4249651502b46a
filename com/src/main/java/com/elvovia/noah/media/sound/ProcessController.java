/*
 * Runs audio work on one dedicated thread per controller. open gets and opens a data line matching
 * the media's format, reopening it only when the format changes, and starts the thread through the
 * Swing event queue. The thread waits on this object's monitor; start sets a request and notifies
 * it, and the subclass's process then moves chunks between the line and the media until a stop or
 * close request. state, stopRequest and closeRequest are volatile because callers and the worker
 * read and write them from different threads.
 */
package com.elvovia.noah.media.sound;

import com.elvovia.noah.common.tools.ObjectTools;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingUtilities;

public abstract class ProcessController implements Runnable {

	SoundMedia media;
	AudioFormat format;
	
	public final static int CLOSED			= 0;
	public final static int IDLE			= 1;
	public final static int PROCESSING		= 2;
	protected volatile int state;

	protected volatile boolean closeRequest;
	protected volatile boolean stopRequest;
	/**
	 * Guarded by this object's monitor and read only inside synchronized blocks.
	 */
	private boolean startRequest;
	
	protected DataLine line;
	Thread thread;

	public ProcessController(String name) {
		thread = new Thread(this, name);
		state = CLOSED;
		closeRequest = false;
		stopRequest = false;
	}

	public String getName() {
		return thread.getName();
	}

	public int getState() {
		return state;
	}

	protected abstract Class getDataLineClass();

	public void open(SoundMedia media) throws Exception {
		if (media == null)
			throw new NullPointerException();
		this.media = media;
		// When the format is unchanged, the open line is kept and only flushed, which drops
		// leftover buffered audio.
		if (ObjectTools.safeEquals(media.getFormat(), this.format) == false) {
			this.format = media.getFormat();
			DataLine.Info info = new DataLine.Info(getDataLineClass(), format);
			if (AudioSystem.isLineSupported(info) == false)
				throw new Exception("Line matching " + info + " not supported");
			try {
				if (line != null) {
					line.stop();
					line.close();
				}
				line = (DataLine)AudioSystem.getLine(info);
				// The line is opened at its own default buffer size, which getLineBufferSize later
				// reads.
				if (getDataLineClass() == TargetDataLine.class)
					((TargetDataLine)line).open(format, line.getBufferSize());
				else
					((SourceDataLine)line).open(format, line.getBufferSize());
			} catch (LineUnavailableException ex) {
				throw new Exception("Unable to open the line: " + ex);
			} catch (Exception ex) {
				throw ex;
			}
			// The worker is started only once; later opens that change the format reuse the
			// running thread.
			if (thread != null && !thread.isAlive())
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						thread.start();						
					}
				});
		} else if (line != null)
			line.flush();
		state = IDLE;
	}

	public void start() {
		if (state != IDLE)
			return;
		synchronized (this) {
			// The request is kept until the worker takes it, even if it is not yet blocked in wait;
			// the state is PROCESSING from here, so a stop before the worker wakes cancels the run.
			startRequest = true;
			state = PROCESSING;
			this.notify();
		}
	}

	public void stop() {
		if (state != PROCESSING)
			return;
		// Stopping the line lets a read or write blocked in process return, so the loop can see
		// stopRequest.
		stopRequest = true;
		line.stop();
	}

	public void close() {
		closeRequest = true;
		// An idle worker is blocked in wait, so it must be notified to see closeRequest and leave
		// run.
		if (state == IDLE) {
			synchronized (this) {
				this.notify();
			}
		}
		if (thread != null) {
			// Waits for the worker to finish before the line is closed, so process never touches a
			// closed line.
			while (thread.isAlive()) {
				try {
					Thread.sleep(0);
				} catch (Exception ex) {
				}
			}
		}
		state = CLOSED;
		closeRequest = false;
		thread = null;
		line.stop();
		line.close();
		line = null;
	}

	@Override
	public void run() {
		while (state != CLOSED && !closeRequest) {
			try {
				synchronized (this) {
					// The loop guards against spurious wake-ups, and it also exits on a close
					// request.
					while (!startRequest && !closeRequest)
						wait();
					startRequest = false;
				}
				// A stop that came between start and this check cancels the run before process is
				// called.
				if (state != CLOSED && !closeRequest && !stopRequest) {
					state = PROCESSING;
					process();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Clearing stopRequest here lets the next start run; IDLE tells
				// NoahSoundRecorder.getState that the run ended.
				stopRequest = false;
				state = IDLE;
			}
		}
	}

	// bytes for 0.3 seconds of frames, capped by the line and media buffer sizes
	protected int getLineBufferSize() {
		AudioFormat format = media.getFormat();
		int bytesPerFrame = format.getFrameSize();
		return Math.min(Math.min((int)(format.getFrameRate() * 0.3), line.getBufferSize() / bytesPerFrame) * bytesPerFrame,
				media.getBufferSize());
	}
	
	protected abstract void process();
}
