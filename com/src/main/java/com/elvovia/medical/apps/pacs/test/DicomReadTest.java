/*
 * Times parsing every file in one DICOM series directory twice with dcm4che, first through a
 * RandomAccessFile and then through a FileInputStream, printing the average and total time of each
 * pass. Each file is closed before the watch stops, so closing is part of the measured time.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.noah.common.tools.StopWatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.dcm4che2.io.DicomInputStream;

public class DicomReadTest
{
	public static void main(String[] args) throws IOException
	{
		// listFiles returns null if the directory does not exist, and the loop then throws
		// NullPointerException; any non-DICOM file makes readDicomObject throw and ends the run.
		File[] slices = new File("C:\\Downloads\\data\\images\\SAMPLEPATIENT\\DICOM\\PA000000\\ST000000\\SE000002").listFiles();
		StopWatch watch = new StopWatch("RandomAccessFile");
		
		for (File s: slices)
		{
			watch.start();
			RandomAccessFile randomFile = new RandomAccessFile(s, "r");
			DicomInputStream stream = new DicomInputStream(randomFile);
			stream.readDicomObject();
			randomFile.close();
			watch.stop();
		}
		
		System.out.println(watch.getAverageMessage() + ", " + watch.getDurationMessageMS());
		
		watch = new StopWatch("FileInputStream");
		for (File s: slices)
		{
			watch.start();
			FileInputStream fin = new FileInputStream(s);
			DicomInputStream stream = new DicomInputStream(fin);
			stream.readDicomObject();
			fin.close();
			watch.stop();
		}
		
		System.out.println(watch.getAverageMessage() + ", " + watch.getDurationMessageMS());
	}
}
