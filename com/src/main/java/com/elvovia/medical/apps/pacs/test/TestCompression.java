/*
 * Measures lossy compression of one DICOM image. main lists the ImageIO codecs, loads a setup
 * class, then compresses the image at each quality factor from 0.1 up to 1.0 and prints the ratio
 * of raw pixel bytes to encoded bytes. loadImage reads the file into a DicomImageModel.
 * getAnnotatedImage draws a model into a BufferedImage, so testConversions can save JPEG snapshots
 * before and after a resample.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;

public class TestCompression
{
	public static void main(String[] args) throws Exception
	{
		displayCodecs();
		// Loads com.elvovia.noah.SetUp so its static initializer runs before any image is loaded.
		initialize();
		
		testCompressionRatios();
	}
	
	protected static void testCompressionRatios()
	throws Exception
	{
		// F steps by 0.05 from 0.1, and float error may make the printed factors slightly off, so
		// 1.0 is run separately below rather than left to the loop.
		float F = 0.1F;
		while (F < 1.0F)
		{
			testCompressionFactor(F);
			F += 0.05F;
		}
		
		testCompressionFactor(1.0F);
	}
	
	protected static void testCompressionFactor(float F) throws Exception
	{
		// Reloads from disk each time, so every factor compresses the original pixels rather than
		// the output of the previous factor.
		DicomImageModel imageModel = loadImage("C:\\Temp\\test.dcm");
		imageModel.compressLossy(F, false);
		short[] pixelData = (short[])imageModel.getSource().getBuffer();
		byte[] encodedData = (byte[])imageModel.getSource().getEncodedBuffer();
		// The cast requires 16-bit pixels, so the raw size is length*2 bytes and the quotient is
		// cut to an int: 262144 shorts = 524288 bytes over 26214 encoded bytes prints 1:20.
		int R = (int)((pixelData.length * 2.0) / (double)encodedData.length);
		System.out.println("F:" + F + ", 1:" + R);
	}
	
	protected static void testConversions() throws Exception
	{
		DicomImageModel imageModel = loadImage("C:\\Temp\\test.dcm");
		imageModel.compressLossy(0.75f, false);
		ImageIO.write(getAnnotatedImage(imageModel), "jpeg", 
					  new File("C:\\Temp\\test.jpg"));
		
		Object pixelData = imageModel.getSource().getBuffer();
		System.out.println(pixelData.getClass().getName());
		
		// The class of the pixel buffer is printed after the first compression, after resampling
		// to 128x128 and after a second compression, to show how each step changes the array type.
		imageModel.resample(128, 128, false);
		pixelData = imageModel.getSource().getBuffer();
		System.out.println(pixelData.getClass().getName());
		imageModel.compressLossy(0.3f, false);
		pixelData = imageModel.getSource().getBuffer();
		System.out.println(pixelData.getClass().getName() + " " +
						   ((byte[])imageModel.getSource().getEncodedBuffer()).length);

		ImageIO.write(getAnnotatedImage(imageModel), "jpeg", 
					  new File("C:\\Temp\\test2.jpg"));
	}
	
	protected static void displayCodecs()
	{
		String[] readers = ImageIO.getReaderMIMETypes();
		System.out.println("Readers: " + Arrays.asList(readers));
		String[] writers = ImageIO.getWriterMIMETypes();
		System.out.println("Writers: " + Arrays.asList(writers));
	}
	
	protected static void initialize()
	throws Exception
	{
		Class.forName("com.elvovia.noah.SetUp");
	}
	
	protected static DicomImageModel loadImage(String imageFile) throws Exception
	{
		// Starts with no DicomObject and explicit VR little endian, then read fills the model from
		// the stream; the finally closes the file even if read throws.
		DicomImageModel imageModel = new DicomImageModel((DicomObject)null,
				TransferSyntax.ExplicitVRLittleEndian);
		FileInputStream fileIn = new FileInputStream(imageFile);
		try {
			imageModel.read(fileIn, null);
		} finally {
			fileIn.close();
		}
		return imageModel;
	}
	
	protected static BufferedImage getAnnotatedImage(ImageModel imageModel)
	{
		int width = imageModel.getWidth();
		int height = imageModel.getHeight();
		
		int imageType = BufferedImage.TYPE_INT_RGB;
		// 16-bit grayscale sources are drawn into an 8-bit gray image, and all others into packed
		// RGB.
		if (imageModel.getSource().getImageType() == BufferedImage.TYPE_USHORT_GRAY) {
			imageType = BufferedImage.TYPE_BYTE_GRAY;
		}
	
		BufferedImage image = new BufferedImage(width, height, imageType);
		Graphics2D g2d = (Graphics2D)image.getGraphics();
		g2d.setClip(0, 0, width, height);
		// If rendering throws, the exception is ignored and the image is returned as drawn so far,
		// black wherever nothing was painted.
		try {
			ImageModelRenderer renderer = new ImageModelRenderer();
			renderer.renderImage(null, width, height, null, g2d, imageModel, false, false);
			renderer.dispose();
		} catch (Exception e) {
		}
		g2d.dispose();
		return image;
	}
}
