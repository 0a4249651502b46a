/*
 * Declares action names for a sound field and two recording flags, both true by default. A value
 * is shown as its write duration in seconds, and a value is never parsed from text.
 */
package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.media.sound.SoundMedia;

/**
 * <p>A SoundFieldSpec is used to mark a field of an entity as being of type SOUND.</p>
 * 
 * <p>A SOUND field is associated with a SoundMedia object.</p>
 * 
 */
public class SoundFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = 5024805328830547679L;

	/**
	 * Action names kept as plain strings; nothing in this class reads them.
	 */
	public static final String RECORD = "record";
	public static final String PLAY = "play";
	public static final String STOP = "stop";
	public static final String FORWARD = "forward";
	public static final String REWIND = "rewind";
	public static final String FORWARD_END = "forwardEnd";
	public static final String REWIND_START = "rewindStart";

	boolean canRecord;
	/**
	 * Stored for callers to read; no code in this class uses it or canRecord.
	 */
	boolean useSharedRecorder;

	public SoundFieldSpec(String bindingName, Class typeClass, String label) { 
		super(bindingName, typeClass, label);
		this.canRecord = true;
		this.useSharedRecorder = true;
	}

	public int getType() {
		return 7;
	}

	public String format(Object value) {
		// The value is cast straight to SoundMedia, so it must be one; e.g. a write duration of 12
		// gives the text sound 12 sec.
		SoundMedia sound = (SoundMedia)value;
		return "sound " + sound.getWriteDuration() + " sec";
	}

	/**
	 * Sound data cannot come from text, so parsing always gives null.
	 */
	public Object parse(String s) {
		return null;
	}

	public boolean canRecord() {
		return this.canRecord;
	}
	
	public void setCanRecord(boolean b) {
		this.canRecord = b;
	}
	
	public boolean useSharedRecorder() {
		return this.useSharedRecorder;
	}
	
	public void setUseSharedRecorder(boolean b) {
		this.useSharedRecorder = b;
	}
}
