/*
 * Holds one static JMatLink connection, created with debug off when the class loads, and opens
 * engine sessions through it. Also defines small holders describing workspace variables and
 * figures.
 */
package com.elvovia.medical.imaging.processors.matlab;

import jmatlink.JMatLink;

public class Matlab
{

static JMatLink link = new JMatLink();
static
	{
	link.setDebug(false);
	}

public static MatlabSession createSession()
	{
	// Each call opens a separate single-use engine and registers an output buffer for it before
	// wrapping it in a session.
	long matlabRef = link.engOpenSingleUse();
	link.engOutputBuffer(matlabRef);
	return new MatlabSession(matlabRef);
	}

public static class Variable
	{
	String name;
	String size;
	String type;

	protected Variable(String argName, String argSize, String argType)
		{
		name = argName.trim();
		size = argSize.trim();
		type = argType.trim();
		}

	public String getName()
		{
		return name;
		}

	public String getSize()
		{
		return size;
		}

	/**
	 * Counts the parts of size split on "x", so "256x256x12" gives 3 and a size with no "x" gives
	 * 1.
	 */
	public int getDimensions()
		{
		String[] sizes = size.split("x");
	return sizes.length;
		}

	}

public static class Figure
	{
	String handle;
	String name;

	protected Figure(String argHandle, String argName)
		{
		handle = argHandle;
		name   = argName.trim();
		}

	public String getHandle()
		{
		return handle;
		}

	public String getName()
		{
		return name;
		}

	}

}
