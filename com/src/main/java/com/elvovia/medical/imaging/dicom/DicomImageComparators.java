/*
 * Provides ready-made ImageComparator instances that order DICOM images by one header attribute
 * each, in ascending and descending form, plus arrays that group them into MR and default sort
 * keys. Each comparator reads its tag through the shared getInt, getDouble or getAcquisitionDate
 * helpers, which turn any read failure into 0 or the epoch. It then maps the two values to -1, 0
 * or 1 and negates a non-zero result when it was built with ascending false. The label string and
 * the flag are passed to the ImageComparator constructor, and compare reads the inherited
 * ascending field.
 */
package com.elvovia.medical.imaging.dicom;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries.ImageComparator;

import java.util.Date;

public class DicomImageComparators
{
	/**
	 * Each pair shares one class and differs only in the ascending flag; compare uses no other
	 * instance state, so one object can serve any number of sorts.
	 */
	public static ImageComparator IMAGE_NUMBER_ASC = new ImageNumberComparator(true),
						    	  IMAGE_NUMBER_DESC = new ImageNumberComparator(false);
						    	  
	public static ImageComparator ACQUISITION_DATE_ASC = new AcquisitionDateComparator(true),
								  ACQUISITION_DATE_DESC = new AcquisitionDateComparator(false);
	
	public static ImageComparator SLICE_LOCATION_ASC = new SliceLocationComparator(true),
			                      SLICE_LOCATION_DESC = new SliceLocationComparator(false);
	
	public static ImageComparator ECHO_TIME_ASC = new EchoTimeComparator(true),
								  ECHO_TIME_DESC = new EchoTimeComparator(false);
	
	public static ImageComparator TRIGGER_TIME_ASC = new TriggerTimeComparator(true),
								  TRIGGER_TIME_DESC = new TriggerTimeComparator(false);
	
	public static ImageComparator ECHO_NUMBER_ASC = new EchoNumberComparator(true),
								  ECHO_NUMBER_DESC = new EchoNumberComparator(false);
	
	public static ImageComparator FLIP_ANGLE_ASC = new FlipAngleComparator(true),
								  FLIP_ANGLE_DESC = new FlipAngleComparator(false);
	
	public static ImageComparator DYNAMIC_SCAN_ASC = new DynamicScanComparator(true),
								   DYNAMIC_SCAN_DESC = new DynamicScanComparator(false);
	
	/**
	 * The descending array holds the matching descending instance at each position of the
	 * ascending one, so one index selects the same attribute in either direction.
	 */
	public static ImageComparator[] CMP_MR_ASC= {
		IMAGE_NUMBER_ASC, ACQUISITION_DATE_ASC, SLICE_LOCATION_ASC,
		TRIGGER_TIME_ASC, ECHO_TIME_ASC, ECHO_NUMBER_ASC, FLIP_ANGLE_ASC, DYNAMIC_SCAN_ASC
	};
	
	public static ImageComparator[] CMP_MR_DESC= {
		IMAGE_NUMBER_DESC, ACQUISITION_DATE_DESC, SLICE_LOCATION_DESC,
		TRIGGER_TIME_DESC, ECHO_TIME_DESC, ECHO_NUMBER_DESC, FLIP_ANGLE_DESC, DYNAMIC_SCAN_DESC
	};

	/**
	 * The default keys are the first three MR keys, in the same order.
	 */
	public static ImageComparator[] CMP_DEFAULT_ASC= {
		IMAGE_NUMBER_ASC, ACQUISITION_DATE_ASC, SLICE_LOCATION_ASC
	};
	
	public static ImageComparator[] CMP_DEFAULT_DESC= {
		IMAGE_NUMBER_DESC, ACQUISITION_DATE_DESC, SLICE_LOCATION_DESC
	};
	
	/**
	 * The tag's value on the image. A value that cannot be read gives 0, as a missing tag does, so
	 * such an image keeps one place in the order instead of comparing equal to every other image.
	 */
	static int getInt(ImageModel model, int tag)
	{
		try
		{
			return ((DicomImageModel) model).getImageDefinition().getInt(tag);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Same fallback as getInt: a cast failure for a model that is not a DicomImageModel, or any
	 * read exception, yields 0.0, so unreadable values sort together with real zeros.
	 */
	static double getDouble(ImageModel model, int tag)
	{
		try
		{
			return ((DicomImageModel) model).getImageDefinition().getDouble(tag);
		}
		catch (Exception ex)
		{
			return 0.0;
		}
	}

	/**
	 * Any exception gives new Date(0), and DicomTools.getAcquisitionDate itself never returns
	 * null, so compareTo below always gets a Date; an image without usable dates sorts before
	 * every image dated after the epoch when ascending.
	 */
	static Date getAcquisitionDate(ImageModel model)
	{
		try
		{
			return DicomTools.getAcquisitionDate(((DicomImageModel) model).getImageDefinition());
		}
		catch (Exception ex)
		{
			return new Date(0);
		}
	}

	public static class ImageNumberComparator extends ImageComparator
	{
		ImageNumberComparator(boolean ascending)
		{
			super("dicom.attribute.ImageNumber", ascending);
		}

		/**
		 * A model that is not a DicomImageModel, or a tag that cannot be read, counts as image
		 * number 0, as a missing tag does.
		 */
		public int compare(ImageModel m1, ImageModel m2)
		{
			// Starting at 0 means the pair is reported equal if anything in the try block throws.
			int cmp = 0;
			
			try
			{
				// (0020,0013) Instance (Image) Number
				int number1 = getInt(m1, 0x00200013),
			        number2 = getInt(m2, 0x00200013);
			    
				// Explicit comparison instead of number1 - number2, which can overflow when the
				// two values are far apart and of opposite sign.
				if (number1 > number2)
					cmp = 1;
				else if (number1 < number2)
					cmp = -1;
				else
					cmp = 0;
				
				// Descending order negates the result; for example, image numbers 3 and 5 give -1
				// ascending and 1 descending.
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

	public static class AcquisitionDateComparator extends ImageComparator
	{
		public AcquisitionDateComparator(boolean ascending)
		{
			super("dicom.attribute.AcquisitionDate", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				Date date1 = getAcquisitionDate(m1),
			         date2 = getAcquisitionDate(m2);
				
				// Date.compareTo compares millisecond values, so two images that both fell back to
				// the epoch compare equal.
				cmp = date1.compareTo(date2);
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

	/**
	 * Orders by Slice Location read as a double, so fractional positions such as -12.5 and -12.4
	 * are told apart.
	 */
	public static class SliceLocationComparator extends ImageComparator
	{
		public SliceLocationComparator(boolean ascending)
		{
			super("dicom.attribute.SliceLocation", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0020,1041) Slice Location
				double location1 = getDouble(m1, 0x00201041),
			           location2 = getDouble(m2, 0x00201041);
				
				// If either value were NaN, both tests would fail and the pair would count as
				// equal.
				if (location1 > location2)
					cmp = 1;
				else if (location1 < location2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}
	
	public static class EchoTimeComparator extends ImageComparator
	{
		public EchoTimeComparator(boolean ascending)
		{
			super("dicom.attribute.EchoTime", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0018,0081) Echo Time
				double time1 = getDouble(m1, 0x00180081),
			           time2 = getDouble(m2, 0x00180081);
				
				// Echo times are compared as doubles in the same way as slice locations.
				if (time1 > time2)
					cmp = 1;
				else if (time1 < time2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

	public static class TriggerTimeComparator extends ImageComparator
	{
		public TriggerTimeComparator(boolean ascending)
		{
			super("dicom.attribute.TriggerTime", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0018,1060) Trigger Time
				double time1 = getDouble(m1, 0x00181060),
			           time2 = getDouble(m2, 0x00181060);
				
				if (time1 > time2)
					cmp = 1;
				else if (time1 < time2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}
	
	public static class EchoNumberComparator extends ImageComparator
	{
		public EchoNumberComparator(boolean ascending)
		{
			super("dicom.attribute.EchoNumber", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0018,0086) Echo Number
				int number1 = getInt(m1, 0x00180086),
			        number2 = getInt(m2, 0x00180086);
			    
				// Echo numbers are integers, so they are compared exactly, like image numbers.
				if (number1 > number2)
					cmp = 1;
				else if (number1 < number2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

	public static class FlipAngleComparator extends ImageComparator
	{
		public FlipAngleComparator(boolean ascending)
		{
			super("dicom.attribute.FlipAngle", ascending);
		}

		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0018,1314) Flip Angle
				double angle1 = getDouble(m1, 0x00181314),
			           angle2 = getDouble(m2, 0x00181314);
				
				// Flip angles are compared as doubles; two images whose angles both fail to read
				// count as 0 and compare equal.
				if (angle1 > angle2)
					cmp = 1;
				else if (angle1 < angle2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

	public static class DynamicScanComparator extends ImageComparator
	{
		public DynamicScanComparator(boolean ascending)
		{
			super("dicom.attribute.TemporalPosID", ascending);
		}

		/**
		 * Temporal Position Identifier is the primary key; Temporal Position Index only breaks
		 * ties. Either one that cannot be read counts as 0, as a missing tag does.
		 */
		public int compare(ImageModel m1, ImageModel m2)
		{
			int cmp = 0;
			
			try
			{
				// (0020,0100) Temporal Position Identifier
				int number1 = getInt(m1, 0x00200100),
			    	number2 = getInt(m2, 0x00200100);
				
				// (0020,9128) Temporal Position Index, read only when the identifiers are equal
				int n1 = 0, n2 = 0;
				// The index tag is read only when the identifiers tie; when they differ, n1 and n2
				// stay 0 and are never consulted.
				if (number1 == number2)
				{
					n1 = getInt(m1, 0x00209128);
					n2 = getInt(m2, 0x00209128);
				}
			    
				// Example: identifiers 2 and 2 with indices 7 and 4 give 1 ascending and -1
				// descending; identifiers 1 and 2 give -1 ascending whatever the indices are.
				if (number1 > number2)
					cmp = 1;
				else if (number1 < number2)
					cmp = -1;
				else if (n1 > n2)
					cmp = 1;
				else if (n1 < n2)
					cmp = -1;
				else
					cmp = 0;
				
				if (!ascending && cmp != 0)
					cmp = -cmp;
			}
			catch (Exception ex)
			{
			}
			
			return cmp;
		}
	}

}
