package com.elvovia.medical.apps.pacs.server.dicom.query;

import java.util.ArrayList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;

public class MultiDimseRSP implements DimseRSP
{
	private int count = 0;
	private final DicomObject cmd;
	private final ArrayList<DicomObject> data;

	public MultiDimseRSP(DicomObject cmd)
	{
		this(cmd, null);
	}

	public MultiDimseRSP(DicomObject cmd, ArrayList<DicomObject> data)
	{
		this.cmd = cmd;
		// A null list is treated as empty, so the first next already returns false.
		this.data = (data != null) ? data : new ArrayList<DicomObject>();
	}

	public synchronized boolean next()
	{
		// The counter advances even past the end, so with two datasets, calls return true, true,
		// then false.
		return count++ < data.size();
	}

	public final DicomObject getCommand()
	{
		return cmd;
	}

	public final DicomObject getDataset()
	{
		// Gives the dataset the last next moved to, or null before the first call or once the list
		// is used up.
		return (count > 0 && count <= data.size()) ? data.get(count - 1) : null;
	}

	public void cancel(Association as)
	{
	}
}
