/*
 * Holds PCM audio in one in-memory byte buffer with a write position set by capture and a read
 * position used for playback and seeking. Durations and seek steps are computed from the format's
 * frame size and frame rate. When serialized, the buffer is compressed by content type: bzip2 by
 * default, gzip, or a u-law WAVE. U-law content can only be decoded once the format field has been
 * read, so its decoding is deferred from decodeMediaBuffer to readObject.
 */
package com.elvovia.noah.media.sound;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2OutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2StreamPool;
import com.elvovia.noah.media.MemoryMedia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class MemorySoundMedia extends MemoryMedia implements SoundMedia {

	private static final long serialVersionUID = -3841276177141200437L;
	AudioMediaFormat format;
	// u-law content read before format; readObject decodes it
	private transient byte[] encodedULAW;
	
	public MemorySoundMedia(int maxSeconds, String contentType, AudioMediaFormat format) {
		// Buffer bytes = sampleRate * bitsPerSample * channels * maxSeconds / 8; for example, 8000 Hz
		// at 16 bits mono for 10 s gives 160000 bytes.
		super((int)(format.getSampleRate() * format.getSampleSizeInBits() * format.getAudioFormat().getChannels() * maxSeconds / 8f), contentType);
		this.format = format;
	}

	@Override
	public double getReadDuration() {
		// The field is read once into a local, so one value is used throughout even if the worker
		// thread advances it meanwhile.
		int readPos = this.readPos;
		AudioFormat audioFormat = format.getAudioFormat();
		// The byte position is cut to whole frames before dividing by the frame rate; for example,
		// readPos 16001 with 2-byte frames at 8000 frames/s gives 8000 frames, which is 1.0 s.
		return (double)(readPos / audioFormat.getFrameSize()) / audioFormat.getFrameRate();
	}

	@Override
	public double getWriteDuration() {
		int writePos = this.writePos;
		AudioFormat audioFormat = format.getAudioFormat();
		return (double)(writePos / audioFormat.getFrameSize()) / audioFormat.getFrameRate();
	}

	@Override
	public AudioFormat getFormat() {
		return format.getAudioFormat();
	}

	@Override
	public AudioInputStream createAudioInputStream() {
		AudioFormat audioFormat = format.getAudioFormat();
		// The stream spans the whole buffer, but the frame count limits reading to the content
		// length.
		ByteArrayInputStream stream = new ByteArrayInputStream(mediaBuffer);
		int frames = this.getContentLength() / audioFormat.getFrameSize();
		return new AudioInputStream(stream, audioFormat, frames);
	}

	@Override
	public int readContent(SourceDataLine line, int length) {
		// Returning -1 once playback reaches the recorded end makes the playback loop stop.
		if (readPos == writePos)
			return -1;
		int len = length;
		// A request past writePos is clamped to the bytes that remain, so unrecorded buffer space
		// is never played.
		if ((readPos + length) > writePos)
			len = Math.max(writePos - readPos, 0);
		if (len > 0) {
			int written = line.write(mediaBuffer, readPos, len);
			readPos += written;
			return written;
		}
		return -1;
	}

	@Override
	public int writeContent(TargetDataLine line, int length) {
		// The buffer is allocated on the first capture at the size fixed in the constructor.
		if (mediaBuffer == null)
			mediaBuffer = new byte[bufferSize];
		int read = -1;
		// Once the buffer is full, -1 is returned, which ends the capture loop; otherwise each
		// read is clamped to the space left.
		if (writePos < bufferSize) {
			int len = Math.min(length, bufferSize - writePos);
			read = line.read(mediaBuffer, writePos, len);
			writePos += read;
		}
		return read;
	}

	@Override
	public boolean canRewind() {
		return readPos > 0;
	}

	@Override
	public void rewind(int seconds) {
		AudioFormat audioFormat = format.getAudioFormat();
		float framesPerSec = audioFormat.getFrameRate();
		int bytesPerFrame = audioFormat.getFrameSize();
		// Seconds become bytes as seconds × frame size × frame rate; for example, 2 s at 8000
		// frames/s with 2-byte frames is 32000 bytes, and readPos is clamped at 0.
		int step = (int)(seconds * (bytesPerFrame * framesPerSec));
		readPos = Math.max(readPos - step, 0);
	}

	@Override
	public void rewindToStart() {
		readPos = 0;
	}

	@Override
	public boolean canForward() {
		return readPos < writePos;
	}

	@Override
	public void forward(int seconds) {
		AudioFormat audioFormat = format.getAudioFormat();
		float framesPerSec = audioFormat.getFrameRate();
		int bytesPerFrame = audioFormat.getFrameSize();
		int step = (int)(seconds * (bytesPerFrame * framesPerSec));
		// Forward seeks use the same byte step, clamped at writePos so playback never goes past
		// the recorded data.
		readPos = Math.min(readPos + step, writePos);
	}

	@Override
	public void forwardToEnd() {
		readPos = writePos;
	}

	@Override
	protected void decodeMediaBuffer(byte[] buffer) throws NoahException {
		// Content types that match none of the three branches leave the buffer undecoded here.
		if (contentType.equals(SoundMedia.CONTENT_PCM_BZIP2))
			super.decodeMediaBufferBZIP2(buffer);
		else if (contentType.equals(SoundMedia.CONTENT_PCM_GZIP))
			super.decodeMediaBufferGZIP(buffer);
		else if (contentType.equals(SoundMedia.CONTENT_ULAW))
			encodedULAW = buffer;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// MemoryMedia decodes before format is read, so u-law content, which needs it, is decoded here.
		if (encodedULAW != null) {
			try {
				decodeMediaBufferULAW(encodedULAW);
			} catch (NoahException ex) {
				throw new IOException(ex);
			}
			encodedULAW = null;
		}
	}

	protected void decodeMediaBufferULAW(byte[] buffer) throws NoahException {
		try {
			// The bytes are a WAVE file with its own header, and they are converted to this
			// media's format before being copied into the existing mediaBuffer.
			AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(buffer));
			input = AudioSystem.getAudioInputStream(format.getAudioFormat(), input);
			BufferOutputStream output = new BufferOutputStream(mediaBuffer);
			byte[] chunk = new byte[4096];
			int n;
			while ((n = input.read(chunk)) > 0)
				output.write(chunk, 0, n);
			output.close();
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		}
	}
	
	@Override
	protected byte[] encodeMediaBuffer() throws NoahException {
		// Encoded the way decodeMediaBuffer decodes this content type.
		if (contentType.equals(SoundMedia.CONTENT_PCM_GZIP))
			return super.encodeMediaBuffer();
		if (contentType.equals(SoundMedia.CONTENT_ULAW))
			return encodeMediaBufferULAW();
		// Any content type other than gzip or u-law is written as bzip2. The output buffer starts
		// at 1.1 × writePos / 2 bytes; for example, 160000 recorded bytes start with 88000.
		int bufferSize = (int)((double)writePos * 1.1 / 2);
		CBZip2OutputStream stream = null;
		byte[] buffer = new byte[bufferSize];
		BufferOutputStream output = null;
		try {
			output = new BufferOutputStream(buffer);
			stream = CBZip2StreamPool.getInstance().getOutputStream(output);
			stream.write(mediaBuffer, 0, writePos);
			stream.close();
			output.close();
			return output.toByteArrayCopy();
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		} finally {
			// The pooled stream goes back to the pool whether compression succeeds or fails.
			if (stream != null)
				CBZip2StreamPool.getInstance().recycleStream(stream);
		}
	}

	protected byte[] encodeMediaBufferULAW() throws NoahException {
		try {
			int bufferSize = (int)((double)writePos * 1.1 / 2);
			BufferOutputStream output = new BufferOutputStream(bufferSize);
			AudioFormat audioFormat = format.getAudioFormat();
			long frames = writePos / audioFormat.getFrameSize();
			AudioInputStream input = new AudioInputStream(new ByteArrayInputStream(mediaBuffer, 0, writePos),
					audioFormat, frames);
			// The PCM is converted to u-law and then written with a WAVE header, the form that
			// decodeMediaBufferULAW reads back.
			input = AudioSystem.getAudioInputStream(new AudioFormat.Encoding("ULAW"), input);
			AudioSystem.write(input, AudioFileFormat.Type.WAVE, output);
			output.close();
			return output.toByteArray();
		} catch (Exception ex) {
			throw NoahException.toNoahException(ex);
		}
	}
}
