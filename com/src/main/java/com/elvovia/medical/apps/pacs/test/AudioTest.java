/*
 * Prints the frame length that Java Sound reports for one fixed WAV file; any failure, including
 * errors, is caught and its stack trace printed.
 */
package com.elvovia.medical.apps.pacs.test;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class AudioTest
{
	public static void main(String[] args)
	{
		try
		{
		String filename = "C:\\Documents and Settings\\Sample User\\My Documents\\Digital Wave Player\\Message\\FolderA\\DW_A0005.wav";
		File audioFile = new File("C:\\Temp\\audio\\test\\a.wav");
		AudioFileFormat audioFileFormat = AudioSystem.getAudioFileFormat(audioFile);
		System.out.println(audioFileFormat.getFrameLength());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

}
