package com.elvovia.medical.imaging.model.lut;

import com.elvovia.noah.common.NoahContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Color table of 256 entries packed as 0x00RRGGBB. Besides the built-in "Fire" table, tables are
 * read from a folder: each file holds 768 bytes, the 256 red values, then the 256 green, then the
 * 256 blue ones, and is named after the file without its extension.
 */
public class ImageModelColorLUT implements Serializable, Cloneable
{
	private static final long serialVersionUID = -4460223287245925361L;

	String name;

	int[] lut;

	public ImageModelColorLUT(String name)
	{
		this.name = name;
	}

	// black through red, orange and yellow to white
	public void setFire()
	{
		lut = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int r = Math.min(255, 3 * i);
			int g = Math.max(0, Math.min(255, 3 * i - 255));
			int b = Math.max(0, 3 * i - 510);
			lut[i] = (r << 16) | (g << 8) | b;
		}
	}

	/**
	 * The built-in tables first, then the readable files of the folder in name order; the list is
	 * never empty.
	 */
	public static ArrayList<ImageModelColorLUT> loadColorLUTs(NoahContext ctx, File folder)
	{
		ArrayList<ImageModelColorLUT> list = new ArrayList<ImageModelColorLUT>();
		ImageModelColorLUT fire = new ImageModelColorLUT("Fire");
		fire.setFire();
		list.add(fire);

		File[] files = folder.listFiles();
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File file : files)
		{
			if (!file.isFile() || file.length() != 768)
				continue;
			try
			{
				byte[] data = Files.readAllBytes(file.toPath());
				String name = file.getName();
				ImageModelColorLUT colorLUT = new ImageModelColorLUT(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
				colorLUT.lut = new int[256];
				for (int i = 0; i < 256; i++)
					colorLUT.lut[i] = ((data[i] & 0xFF) << 16) | ((data[256 + i] & 0xFF) << 8) | (data[512 + i] & 0xFF);
				list.add(colorLUT);
			}
			catch (Exception e)
			{
				ctx.logException(e);
			}
		}
		return list;
	}

	public String getName()
	{
		return name;
	}

	// a horizontal color bar of the table
	public Icon getIcon(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
		{
			int rgb = lut[x * 256 / width];
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		}
		return new ImageIcon(image);
	}

	/**
	 * Shallow copy: the clone shares the same lut array.
	 */
	public ImageModelColorLUT clone()
	{
		try
		{
			return (ImageModelColorLUT) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("ImageModelColorLUT.clone(): " + e.getMessage());
		}
	}

	public String toString()
	{
		return name;
	}
}
