/*
 * Fills a memory sound media with 16-bit mono PCM, serializes it with Java object streams, and
 * checks that the copy read back keeps the content length, the duration and every byte.
 */
package com.elvovia.noah.media.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A voice recording, as Noah.createVoiceSoundMedia makes it, is stored serialized and read back.
 */
public class MemorySoundMediaTest {

	@Test
	public void storedRecordingReadsBack() throws Exception {
		MemorySoundMedia media = new MemorySoundMedia(2, "audio/pcm-gz", new AudioMediaFormat(16000.0F, 16, 1, true, true));
		// The media is opened before content is written to it.
		media.open();
		byte[] pcm = new byte[20000];
		// i * 7 % 251 gives varying values from 0 to 250 rather than a constant buffer.
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7 % 251);
		media.writeContent(pcm, 0, pcm.length);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(media);
		out.close();
		MemorySoundMedia read = (MemorySoundMedia) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(pcm.length, read.getContentLength());
		// 20000 bytes at 2 bytes a sample and 16000 samples a second is 0.625 s.
		assertEquals(pcm.length / 2 / 16000.0, read.getWriteDuration(), 1e-9);
		assertArrayEquals(pcm, read.createAudioInputStream().readAllBytes());
	}
}
