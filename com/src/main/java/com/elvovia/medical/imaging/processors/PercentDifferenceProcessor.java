/*
 * Builds a new series from two selected series, image by image. Each pixel shows how far the
 * second image falls below the first, relative to the first's value, scaled by factor and offset
 * by 100. Pixels of the first image below 27 become 0. The flow matches the other two-series
 * processors: appliesToSelection needs two series-level entries, and doProcessImages shows inputs
 * and output in a three-column panel. It then pairs images by 1-based position, clones the first
 * input's header for each output image and calls process. updateParameterValues sets the default
 * name and a factor of 100 once.
 */
package com.elvovia.medical.imaging.processors;

import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

import org.dcm4che2.data.TransferSyntax;

public class  PercentDifferenceProcessor extends  DicomImageProcessor {
	private static final long serialVersionUID = 9067642578901126241L;

	/**
	 * Guards the defaults in updateParameterValues so they are set only on the first call.
	 */
	boolean paramsInitialized = false;

	String outputSeriesBaseName;

	/**
	 * Scale of the relative difference; with 100 the output is a percentage centred on 100.
	 */
	int factor;
	

	public PercentDifferenceProcessor(NoahContext context) throws NoahException {
		super(context, "Percent Difference", "Alex Sample");
	}

	/**
	 * Builds a 4-row, 1-column form binding name, author, outputSeriesBaseName and factor by
	 * property name.
	 */
	protected void defineParameters(String idPrefix) {

		setParameterViewGrid(4, 1);
		Class localClass = getClass();
		StringFieldSpec nameFldSpec = new StringFieldSpec(idPrefix, localClass, "name");
		nameFldSpec.setFieldTitle( "'Ονομα");
		nameFldSpec.setWidth(40);
		defineParameterView(nameFldSpec, 1, 1);

		StringFieldSpec authorFldSpec = new StringFieldSpec(idPrefix, localClass, "author");
		authorFldSpec.setFieldTitle( "Συγγραφέας");
		authorFldSpec.setWidth(60);
		defineParameterView(authorFldSpec, 2, 1);

		StringFieldSpec outpTransSpec = new StringFieldSpec(idPrefix, localClass, "outputSeriesBaseName");
		outpTransSpec.setFieldTitle( "Όνομα νέας σειράς");
		outpTransSpec.setTextConverter(null);
		outpTransSpec.setWidth(30);
		defineParameterView(outpTransSpec, 3, 1);
		
		NumberFieldSpec factorSpec = new NumberFieldSpec(idPrefix, localClass, "factor");
		factorSpec.setFieldTitle( "Συντελεστής");
		factorSpec.setIntegerFormat();
		defineParameterView(factorSpec, 4, 1);

	}

		
	protected void updateParameterValues(JImagingViewer viewer) {
		if (! paramsInitialized) {
			outputSeriesBaseName = "Percent Difference";
			factor = 100;
			paramsInitialized = true;
		}
	}
	

	/**
	 * Writes the scaled relative difference of the second input image to the
	 * first, offset by 100; pixels of the first image below 27 are set to 0.
	 * 
	 * @throws NoahException
	 */

	protected void process(NoahContext context, DicomImageModel inputImages[], DicomImageModel outputImage)
			throws NoahException {
		int width = outputImage.getWidth();
		int height = outputImage.getHeight();

		short[] outputBuffer = getPixelBufferShort(outputImage, false);
		short[] inputBuffer1 = getPixelBufferShort(inputImages[0], false);
		short[] inputBuffer2 = getPixelBufferShort(inputImages[1], false);
		short   inBuffer1, inBuffer2;

		for (int y = 0; y < height; y++) {
			int y1 = y * width;
			for (int x = 0; x < width; x++) {
				int xy = y1 + x;
				inBuffer1 = inputBuffer1[xy];
				inBuffer2 = inputBuffer2[xy];
				// First-image pixels below 27 are written as 0 instead of going through the ratio.
				if (inBuffer1 < 27) {
					outputBuffer[xy] = 0;
				} else  {
					double d = inBuffer1;
					double dif;
					if ( d > 0) {
						// Worked case: first 200, second 150, factor 100 gives (200 - 150) / 200 *
						// 100 = 25, stored as 125. Equal pixels give exactly 100, and a second
						// pixel above the first gives a value below 100.
						dif = (d - inBuffer2)/ d * factor;
					} else {
						dif =0;
					}
					// The cast truncates toward zero, so 99.5 becomes 99. Results beyond the short
					// range do not fit the output type.
					outputBuffer[xy] = (short) ( dif + 100);
				}
			}
		}
	}


	/**
	 * Accepts only two series-level selection entries, matching the two series that
	 * doProcessImages reads.
	 */
	protected boolean appliesToSelection(JImagingViewer viewer) {
		ArrayList contentSelection = viewer.getContentSelection().getSelection();
		if ((contentSelection.size() == 2) && ((ContentSelectionModel.Entry) contentSelection.get(0)).isSeriesLevel()
				&& ((ContentSelectionModel.Entry) contentSelection.get(1)).isSeriesLevel()) {
			return true;
		}
		return false;

	}

	
	protected void doProcessImages(ClientJobExecutionContext jobContext, JImagingViewer viewer) throws NoahException {
		NoahContext context = jobContext.getNoahContext();
		ArrayList contentSelection = viewer.getContentSelection().getSelection();
		ImageSeries series1 = ((ContentSelectionModel.Entry) contentSelection.get(0)).getImageSeries();
		ImageSeries series2 = ((ContentSelectionModel.Entry) contentSelection.get(1)).getImageSeries();

		// The inputs fill columns 0 and 1 of the 1x3 grid, and the output fills column 2.
		JImageViewPanel panel = viewer.createImagePanel(outputSeriesBaseName, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).setImagesLayout(1, 3);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 0, series1);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 1, series2);

		ImageSeries outputSeries = createOutputSeries(context, 1, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 2, outputSeries);
		// The view shows a clone of the series, so the output images go into that clone.
		outputSeries = ((ImageViewGridLayout) panel.getViewLayout()).getViewAt(0, 2).getSeries();

		DicomImageModel[] inputImages = new DicomImageModel[2];

		// Images are paired by position, so the two series are expected to have equal image
		// counts.
		int noOfImages = series1.getImageCount();
		if (noOfImages != series2.getImageCount()) {
			error(jobContext, "Different number of images in input series!", null);
		}
		// Positions are 1-based. An empty first series skips the loop, which also avoids dividing
		// by a zero count.
		for (int i = 1; i <= noOfImages; i++) {
			jobContext.reportStatusMessage("Processing " + i + "/" + noOfImages);
			inputImages[0] = (DicomImageModel) series1.getImageAt(i, false, 0);
			inputImages[1] = (DicomImageModel) series2.getImageAt(i, false, 0);
			if ((inputImages[0].getWidth() != inputImages[1].getWidth())
					|| (inputImages[0].getHeight() != inputImages[1].getHeight())) {
				error(jobContext, "Different image resolutions in input series!", null);
			}
			// The output header is cloned from the first image of the pair and written as explicit
			// VR little endian.
			DicomImageModel outputImage = new DicomImageModel(DicomTools.clone(inputImages[0].getImageDefinition()),
					TransferSyntax.ExplicitVRLittleEndian);
			// The cloned header must not keep the input's sources, or the input's pixels are written.
			DicomTools.clearImageModelSources(outputImage.getImageDefinition());

			process(context, inputImages, outputImage);
			outputSeries.addImage(outputImage);
			
			// For example, image 1 of 8 reports 12 percent because of integer division.
			jobContext.reportPercentComplete((i * 100 / noOfImages));
		}

	}

	/**
	 * Runs the base pre-update step and then requires a non-empty output series name.
	 */
	public void onUpdate(NoahContext context) throws NoahException {
		super.onBeforeUpdate(context);
		assertNotEmpty(context, "outputSeriesName");
	}

	public void dispose() {
		super.dispose();
		outputSeriesBaseName = null;

	}

	public int getFactor() {
		return factor;
	}

	public void setFactor(int factor) {
		this.factor = factor;
	}

	/**
	 * Only a setter is defined for the output name.
	 */
	public void setOutputSeriesBaseName(String outputSeriesName) {
		this.outputSeriesBaseName = outputSeriesName;
	}

}
