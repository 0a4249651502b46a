/*
 * Keeps the five values of a PCM format as plain fields, so they survive serialization. The
 * javax.sound AudioFormat is built from them on first use and cached in a transient field, so a
 * deserialized copy builds it again.
 */
package com.elvovia.noah.media.sound;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

/**
 * A serializable PCM audio format. Equal formats have equal values, and one instance always
 * gives the same AudioFormat object (AudioFormat itself has identity equality).
 */
public class AudioMediaFormat implements Serializable {

	private static final long serialVersionUID = 1L;
	float sampleRate;
	int sampleSizeInBits;
	int channels;
	boolean signed;
	boolean bigEndian;
	transient AudioFormat audioFormat;

	public AudioMediaFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.signed = signed;
		this.bigEndian = bigEndian;
	}

	public AudioMediaFormat(AudioFormat format) {
		// Only PCM_UNSIGNED counts as unsigned. Any other encoding, such as PCM_FLOAT or ULAW,
		// gives signed true, and the encoding itself is not kept.
		this(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(),
				!AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()), format.isBigEndian());
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public AudioFormat getAudioFormat() {
		if (audioFormat == null)
			audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
		return audioFormat;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioMediaFormat))
			return false;
		AudioMediaFormat f = (AudioMediaFormat) o;
		return sampleRate == f.sampleRate && sampleSizeInBits == f.sampleSizeInBits && channels == f.channels
				&& signed == f.signed && bigEndian == f.bigEndian;
	}

	@Override
	public int hashCode() {
		// Multiplying by 4 frees the two low bits for the flags. For example, signed and
		// big-endian adds 3, so formats that differ only in the flags get different hashes.
		return ((Float.floatToIntBits(sampleRate) * 31 + sampleSizeInBits) * 31 + channels) * 4
				+ (signed ? 2 : 0) + (bigEndian ? 1 : 0);
	}
}
