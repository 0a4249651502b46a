/*
 * Static helpers that read, derive and write DICOM header values on dcm4che2 DicomObject
 * instances. They copy objects, remove pixel data, store and fetch image model sources under a
 * private tag, combine split date and time tags, read palette and modality lookup tables, turn
 * window center and width pairs into presets, and fill in headers for a newly derived image. Some
 * helpers call others (getWindowPresets uses getModalityLUT, the first log header uses
 * getStudyDate, getImageModelSources uses clearPixels), and none keeps state between calls.
 * getImageModelSources changes its argument by removing the pixel data after the sources are
 * taken.
 */
package com.elvovia.medical.imaging.dicom;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCU;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.common.tools.StringTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

public class DicomTools
{
	/**
	 * Codes returned by getPatientSex; any value other than exactly M or F, including O, maps to
	 * UNSPECIFIED.
	 */
	public static final int UNSPECIFIED = 0;
	public static final int FEMALE = 1;
	public static final int MALE = 2;
	
	/**
	 * Returns null for null input; otherwise returns a new BasicDicomObject holding each element
	 * the source iterator yields, added in iteration order.
	 */
	public static DicomObject clone(DicomObject oldObj)
	{
		DicomObject newObj = null;
		
		if (oldObj != null)
		{
			newObj = new BasicDicomObject();
			
			Iterator itor = oldObj.iterator();
			
			while (itor.hasNext())
				newObj.add((DicomElement) itor.next());
		}
	
		return newObj;
	}
	
	public static void clearPixels(DicomObject dicomObj)
	{
		// (7FE0,0010) Pixel Data
		dicomObj.remove(0x7FE00010);
	}
	
	/**
	 * The contains check means an object without the private tag is left untouched.
	 */
	public static void clearImageModelSources(DicomObject dicomObj)
	{
		// (7777,0007) private tag holding the image model sources
		if (dicomObj.contains(0x77770007))
			dicomObj.remove(0x77770007);
	}
	
	/**
	 * getImageModelSources later recognises this element by its class when it reads the private
	 * tag back.
	 */
	public static void setImageModelSources(DicomObject dicomObj, ImageModelSource[] sources)
	{
		dicomObj.add(new ImageModelSourceElement(sources));
	}
	
	/**
	 * Uses the ImageModelSourceElement under the private tag when there is one; otherwise, if
	 * pixel data exists, builds the element from the whole object and stores it. With neither, the
	 * result is null. On every normal return the pixel data is removed afterwards, so the element
	 * must be built before clearPixels runs.
	 */
	public static ImageModelSource[] getImageModelSources(DicomObject dicomObj) throws NoahException
	{
		ImageModelSource[] sources = null;
		ImageModelSourceElement element = null;
		DicomElement e = dicomObj.get(0x77770007);
		
		if (e instanceof ImageModelSourceElement)
			element = (ImageModelSourceElement) e;

		if (element == null)
		{
			if (dicomObj.get(0x7FE00010) != null)
			{
				try
				{
					element = new ImageModelSourceElement(dicomObj);
				}
				catch (Throwable th)
				{
					// Any Throwable from building the element, errors included, is rethrown as
					// NoahException; clearPixels is then not reached, so the object keeps its
					// pixel data.
					throw NoahException.toNoahException(th);
				}
				
				// Storing the element lets a later call find it under the private tag, which it
				// needs because the pixel data is gone by then.
				dicomObj.add(element);
			}
		}

		if (element != null)
			sources = element.getSources();

		clearPixels(dicomObj);

		return sources;
	}
	
	/**
	 * Image Index and Image ID are set to empty values before the new instance number is written,
	 * so neither keeps a number from an earlier numbering.
	 */
	public static void setImageNumber(DicomObject dicomObj, int imageNumber)
	{
		// (0054,1330) Image Index
		dicomObj.putNull(0x00541330, VR.US);

		// (0054,0400) Image ID
		dicomObj.putNull(0x00540400, VR.SH);

		// (0020,0013) Instance (Image) Number
		dicomObj.putInt(0x00200013, VR.IS, imageNumber);
	}
	
	/**
	 * Get acquisition date and time.
	 */	
	public static Date getAcquisitionDate(DicomObject dicomObj)
	{
		// (0008,002A) Acquisition DateTime
		Date date = dicomObj.getDate(0x0008002A, null);
		
		// Without a combined DateTime, the date and time tags are joined by adding their
		// millisecond values; a missing part counts as 0L, so with both parts missing the result
		// is new Date(0), never null.
		if (date == null)
		{
			// (0008,0022) Acquisition Date, (0008,0032) Acquisition Time
			Date acqdate = dicomObj.getDate(0x00080022),
				 acqtime = dicomObj.getDate(0x00080032);
				
			long ltime1 = (acqdate != null) ? acqdate.getTime() : 0L,
				 ltime2 = (acqtime != null) ? acqtime.getTime() : 0L;
			
			date = new Date(ltime1 + ltime2);
		}
		
		return date;
	}

	public static int[][] getColorLUT(DicomObject dicomObj)
	{
		int[][] lut = null;
		// (0028,1101) Red Palette Color LUT Descriptor
		DicomElement element = dicomObj.get(0x00281101);
		
		// A LUT is read only when the red descriptor holds exactly three values (entry count,
		// first mapped value, bits per entry); the green and blue descriptors are not checked.
		if (element != null && element.getInts(false).length == 3)
		{
			int len = element.getInts(false)[0];
			
			// In a LUT descriptor an entry count of 0 stands for 65536 entries.
			if (len == 0) len = 65536;

			// Rows are red, green and blue in that order; a row is null when its data tag is
			// absent.
			lut = new int[3][];
			
			// (0028,1201..1203) Red, Green and Blue Palette Color LUT Data
			lut[0] = dicomObj.getInts(0x00281201);
			lut[1] = dicomObj.getInts(0x00281202);
			lut[2] = dicomObj.getInts(0x00281203);
		}
		
		return lut;
	}

	/**
	 * Gets modality LUT (look up table).
	 */
	public static int[] getModalityLUT(DicomObject dicomObj)
	{
		int[] lut = null;
		
		// (0028,3006) LUT Data
		lut = dicomObj.getInts(0x00283006);
		
		// LUT Data at the top level is checked first; otherwise the first item of the Modality LUT
		// Sequence is used, and the result is null when neither exists.
		if (lut == null)
		{
			// (0028,3000) Modality LUT Sequence
			DicomElement element = dicomObj.get(0x00283000);
			
			if (element != null)
			{
				DicomObject lutObject = element.getDicomObject();
				
				lut = lutObject.getInts(0x00283006);
			}
		}
		
		return lut;
	}
	
	//(0010,0040) Patient's Sex (M, F or O).
	public static int getPatientSex(DicomObject dicomObj)
	{
		int sex = UNSPECIFIED;
		
		String tmp = dicomObj.getString(0x00100040);
		
		if (tmp != null)
		{
			// The match is exact and case sensitive, so a lower-case m or a padded value stays
			// UNSPECIFIED.
			if (tmp.equals("M"))
				sex = MALE;
			else if (tmp.equals("F"))
				sex = FEMALE;
		}
		
		return sex;
	}

	public static ArrayList<ImageWindowPreset> getWindowPresets(DicomObject dicomObj)
	{
		ArrayList<ImageWindowPreset> presets = new ArrayList<ImageWindowPreset>();

		int[] lut = getModalityLUT(dicomObj);
		// The highest valid LUT index, used to clamp lookups below; it is 0 when there is no LUT.
		int maxIndex = (lut != null) ? lut.length - 1 : 0;
		
		// (0028,1050) Window Center, (0028,1051) Window Width, (0028,1055) Window Center & Width Explanation
		double[] centers = dicomObj.getDoubles(0x00281050);
		double[] widths = dicomObj.getDoubles(0x00281051);
		String explanations[] = dicomObj.getStrings(0x00281055);
		
		// An empty explanation array counts as absent, so each preset is then named modality.
		if (explanations != null && explanations.length == 0)
			explanations = null;

		if (centers != null && widths != null)
		{
			// Only pairs present in both lists become presets; extra centers or widths are
			// ignored, and positions past the end of the explanations fall back to modality.
			int len = Math.min(centers.length, widths.length);

			for (int i = 0; i < len; i++)
			{
				String explanation = (explanations != null && i < explanations.length) ? explanations[i] : "modality";
				
				// Adding 0.5 and casting rounds positive values to the nearest integer; a negative
				// value is truncated toward zero after the shift, so -2.7 becomes -2.
				int level = (int) (centers[i] + 0.5),
				    window = (int) (widths[i] + 0.5);
				
				// A width that rounds to 0, such as 0.4, produces no preset.
				if (window == 0)
					continue;
				
				// With a modality LUT, the center and width are treated as LUT indices and
				// converted to output values. For example, level 100 and window 50 give indices 75
				// and 125, so window = lut[125] - lut[75] and level = lut[100]. Each index is
				// clamped into 0..maxIndex.
				if (lut != null)
				{
					int minIndex = Math.min(Math.max(level - (window / 2), 0), maxIndex);
					int maxIndex2 = Math.min(Math.max(level + (window / 2), 0), maxIndex);
					
					window = lut[maxIndex2]-lut[minIndex];
					level = lut[Math.min(Math.max(level, 0), maxIndex)];
				}
				
				presets.add(new ImageWindowPreset(explanation, level, window));
			}
		}
		
		return presets;
	}
	
	/**
	 * Gives the object a new instance identity: both instance UID tags get instanceUID, the
	 * acquisition, content and instance creation dates and times get the current moment, and the
	 * instance number gets imageNumber.
	 */
	public static void updateImage(NoahContext context, DicomObject dicomObj, int imageNumber, String instanceUID) throws NoahException
	{
		// (0002,0003) Media Storage SOP Instance UID, (0008,0018) SOP Instance UID
		dicomObj.putString(0x00020003, VR.UI, instanceUID);
		dicomObj.putString(0x00080018, VR.UI, instanceUID);
		
		// One timestamp feeds all six date and time tags, so they name the same moment.
		Date now = new Date();
		
		// acquisition, content and instance creation date/time
		dicomObj.putDate(0x00080022, VR.DA, DateTools.stripTime(now));
		dicomObj.putDate(0x00080032, VR.TM, DateTools.stripDate(now));
		dicomObj.putDate(0x00080023, VR.DA, DateTools.stripTime(now));
		dicomObj.putDate(0x00080033, VR.TM, DateTools.stripDate(now));
		dicomObj.putDate(0x00080012, VR.DA, DateTools.stripTime(now));
		dicomObj.putDate(0x00080013, VR.TM, DateTools.stripDate(now));
		
		dicomObj.putInt(0x00200013, VR.IS, imageNumber);
		
	}
	
	/**
	 * Builds a new header for a derived secondary image. File meta information and instance
	 * identity are new, and study and series fields come from exam and series. Patient, pixel
	 * description, windowing and positioning fields are copied from srcDicomObj. Rows, columns,
	 * image number and slice thickness come from the arguments.
	 */
	public static DicomObject createDicomObject(NoahContext context, DicomObject srcDicomObj, TransferSyntax transferSyntax, PtsMedicalImageSeries series,
											    Date seriesDate, Date seriesTime, int imageNumber, int columns, int rows, double sliceThickness) throws NoahException
	{
		PtsImagingExamination exam = series.getExamination(context);
		DicomObject element = new BasicDicomObject();
		// (0008,0016) SOP Class UID
		String instanceUID = DicomServerService.generateInstanceUID(context),
			   sopClassUID = srcDicomObj.getString(0x00080016);

		// file meta information
		element.putString(0x00020010, VR.UI, transferSyntax.uid());
		// File Meta Information Version is the two bytes 00 01, as the DICOM file format
		// prescribes.
		element.putBytes(0x00020001, VR.OB, new byte[] { 0, 1 });
		
		// The same new UID goes into the meta header and SOP Instance UID, and the source SOP
		// class goes into both Media Storage SOP Class UID and SOP Class UID, so the meta header
		// and data set agree.
		element.putString(0x00020003, VR.UI, instanceUID);
		element.putString(0x00020002, VR.UI, sopClassUID);
			
		// Implementation Class UID and Implementation Version Name identify the writing software
		// rather than anything about the source image.
		element.putString(0x00020012, VR.UI, "1.3.6.1.4.1.28104");
		element.putString(0x00020013, VR.SH, "Northwind Viewer2");
		
		element.putString(0x00080016, VR.UI, sopClassUID);
		element.putString(0x00080018, VR.UI, instanceUID);
		
		// (0008,0090) Referring Physician's Name
		element.putString(0x00080090, VR.PN, null);
		
		// (0020,0052) Frame of Reference UID, (0020,1040) Position Reference Indicator
		element.putString(0x00200052, VR.UI, srcDicomObj.getString(0x00200052));
		element.putString(0x00201040, VR.LO, srcDicomObj.getString(0x00201040));
		
		// Study date and time come from the examination, series date and time from the arguments,
		// and acquisition, content and creation date and time from this one moment.
		Date now = new Date();
		
		// study, series, acquisition, content and instance creation date/time
		element.putDate(0x00080020, VR.DA, exam.getDate(context));
		element.putDate(0x00080030, VR.TM, exam.getTime(context));
		element.putDate(0x00080021, VR.DA, DateTools.stripTime(seriesDate));
		element.putDate(0x00080031, VR.TM, DateTools.stripDate(seriesTime));
		element.putDate(0x00080022, VR.DA, DateTools.stripTime(now));
		element.putDate(0x00080032, VR.TM, DateTools.stripDate(now));
		element.putDate(0x00080023, VR.DA, DateTools.stripTime(now));
		element.putDate(0x00080033, VR.TM, DateTools.stripDate(now));
		element.putDate(0x00080012, VR.DA, DateTools.stripTime(now));
		element.putDate(0x00080013, VR.TM, DateTools.stripDate(now));
		
		// (0008,0014) Instance Creator UID
		element.putString(0x00080014, VR.UI, "1.3.6.1.4.1.28104");
		// (0008,0050) Accession Number
		element.putString(0x00080050, VR.SH, String.valueOf(exam.getUID()));
		// Modality is fixed to OT whatever the source modality was; manufacturer and model name
		// are fixed strings.
		element.putString(0x00080060, VR.CS, "OT");
		element.putString(0x00080070, VR.LO, "Northwind");
		element.putString(0x00081090, VR.LO, "Northwind Viewer 2");
		
		// (0008,0080) Institution Name
		element.putString(0x00080080, VR.LO, srcDicomObj.getString(0x00080080));
		element.putString(0x00081030, VR.LO, exam.getStudyDescription());
		element.putString(0x0008103E, VR.LO, series.getDescription());
		element.putInt(0x00200011, VR.IS, series.getNumber());
		element.putString(0x0020000D, VR.UI, exam.getStudyInstanceUID());
		element.putString(0x0020000E, VR.UI, series.getSeriesInstanceUID());
		// (0020,0010) Study ID
		element.putString(0x00200010, VR.SH, exam.getExamID());
		element.putInt(0x00200013, VR.IS, imageNumber);
		// Image Type marks the new image as derived and secondary.
		element.putStrings(0x00080008, VR.CS, new String[] { "DERIVED", "SECONDARY" });
		
		// (0020,0012) Acquisition Number
		element.putString(0x00200012, VR.IS, null);
		// patient ID, name, age, birth date and sex
		element.putString(0x00100020, VR.LO, srcDicomObj.getString(0x00100020));
		element.putString(0x00100010, VR.PN, srcDicomObj.getString(0x00100010));
		
		element.putString(0x00101010, VR.AS, srcDicomObj.getString(0x00101010));
		element.putString(0x00100030, VR.DA, srcDicomObj.getString(0x00100030));
		element.putString(0x00100040, VR.CS, srcDicomObj.getString(0x00100040));
		
		// image pixel description
		element.putString(0x00280002, VR.US, srcDicomObj.getString(0x00280002));
		element.putString(0x00280004, VR.CS, srcDicomObj.getString(0x00280004));
		element.putInt(0x00280010, VR.US, rows);
		element.putInt(0x00280011, VR.US, columns);
		// Pixel Spacing is first copied as a string; the putDoubles call further down replaces it,
		// with 0.0 and 0.0 when the source lacks the tag.
		element.putString(0x00280030, VR.DS, srcDicomObj.getString(0x00280030));
		element.putString(0x00280100, VR.US, srcDicomObj.getString(0x00280100));
		element.putString(0x00280101, VR.US, srcDicomObj.getString(0x00280101));
		element.putString(0x00280102, VR.US, srcDicomObj.getString(0x00280102));
		// Pixel Representation is copied as an int, so an absent source value is written as 0.
		element.putInt(0x00280103, VR.US, srcDicomObj.getInt(0x00280103));
		
		// window center/width and rescale intercept/slope/type
		element.putString(0x00281050, VR.DS, srcDicomObj.getString(0x00281050));
		element.putString(0x00281051, VR.DS, srcDicomObj.getString(0x00281051));
		element.putString(0x00281052, VR.DS, srcDicomObj.getString(0x00281052));
		element.putString(0x00281053, VR.DS, srcDicomObj.getString(0x00281053));
		element.putString(0x00281054, VR.LO, srcDicomObj.getString(0x00281054));
		
		// (0028,0030) Pixel Spacing
		element.putDoubles(0x00280030, VR.DS, srcDicomObj.getDoubles(0x00280030, new double[] { 0.0, 0.0 }));
		
		// (0018,0050) Slice Thickness, (0018,5100) Patient Position
		element.putDouble(0x00180050, VR.DS, sliceThickness);
		element.putString(0x00185100, VR.CS, srcDicomObj.getString(0x00185100));
		
		return element;
	}
	
	/** Get study date/time */
	public static Date getStudyDate(DicomObject dicomObj)
	{
		// content date/time
		Date date = dicomObj.getDate(0x00080023, 0x00080033);
		
		// Fallback order is content, acquisition, series, then study; each step pairs a date tag
		// with its time tag, and the result is null when all four are absent.
		if (date == null)
		{
			// acquisition date/time
			date = dicomObj.getDate(0x00080022, 0x00080032);
			
			if (date == null)
			{
				// series date/time
				date = dicomObj.getDate(0x00080021, 0x00080031);
				
				if (date == null)
				{
					// study date/time
					date = dicomObj.getDate(0x00080020, 0x00080030);
				}
			}
		}
		
		return date;
	}

	public static String getLogMessageHeader(NoahContext context, DicomObject dicomObj)
	{
		StringBuilder buff = new StringBuilder();

		// Any exception while the text is assembled is logged through the context, and whatever
		// text was built so far is returned.
		try
		{
			// (0020,0010) Study ID
			String requestId = dicomObj.getString(0x00200010);

			// A missing Study ID shows as ? so the header keeps its layout.
			if (requestId == null)
				requestId = "?";
			
			buff.append(requestId).append(" <");
			
			Date studyDate = DicomTools.getStudyDate(dicomObj);
			
			// DateFormat.format throws on a null date; that lands in the catch, leaving only the
			// ID and the opening bracket.
			buff.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(studyDate)).append(" ");
			buff.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(studyDate)).append(">, ");
			buff.append(dicomObj.getString(0x00100020));
			
			// Patient's Name is split into family and given parts; a missing given name leaves the
			// second pair of brackets empty.
			PersonName pn = new PersonName(dicomObj.getString(0x00100010));
			String lastName = pn.get(PersonName.FAMILY),
				   firstName = pn.get(PersonName.GIVEN);

			buff.append(" [").append(lastName).append("] [");
			
			if (firstName != null)
				buff.append(firstName);
			
			buff.append("], ");
			
			// The series number is read as an int, and the image number comes from
			// DicomImageModel.getImageNumber.
			int seriesNumber = dicomObj.getInt(0x00200011);
			
			buff.append("(").append(seriesNumber).append(") ").append(dicomObj.getString(0x0008103E)).append(", ");
			buff.append(DicomImageModel.getImageNumber(dicomObj));
		}
		catch (Exception ex)
		{
			context.logException(ex);
		}
		
		return buff.toString();
	}

	/**
	 * Builds the same layout from fields already extracted into FileInfo, with no exception
	 * handling; emptyForNull is applied to each string field.
	 */
	public static String getLogMessageHeader(StorageSCU.FileInfo dicomInfo)
	{
		StringBuilder buff = new StringBuilder();
		
		String requestId = dicomInfo.studyID;

		if (requestId == null)
			requestId = "?";
		
		buff.append(requestId).append(" <");
		
		Date studyDate = dicomInfo.studyDate;
		
		// Without a study date the whole date part is left out, including its closing >, so the
		// patient ID follows the opening bracket directly.
		if (studyDate != null)
		{
			buff.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(studyDate)).append(" ");
			buff.append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(studyDate)).append(">, ");
		}
		buff.append(StringTools.emptyForNull(dicomInfo.patientID));
			
		buff.append(" [").append(StringTools.emptyForNull(dicomInfo.lastName)).append("] [");
			
		buff.append(StringTools.emptyForNull(dicomInfo.firstName));
		
		buff.append("], ");
		
		buff.append("(").append(dicomInfo.seriesNumber).append(") ").append(StringTools.emptyForNull(dicomInfo.seriesDescription)).append(", ");
		buff.append(dicomInfo.imageNumber);
		
		return buff.toString();
	}

}
