/*
 * Combines two selected image series into a new series, image by image, where each output pixel is
 * the weighted average of the two input pixels. appliesToSelection lets the processor run only on
 * a selection of two series. doProcessImages then shows both inputs and the output in a
 * three-column panel and pairs the images by their 1-based position. For each pair it builds an
 * output image from a clone of the first input's header and passes all three images to process for
 * the per-pixel blend. The form built in defineParameters edits the name, author, output series
 * name and both weights.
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

public class  FusionProcessor extends  DicomImageProcessor {
	private static final long serialVersionUID = 9067642578901126241L;

	/**
	 * Set by the first updateParameterValues call, so the default series name is applied only once
	 * and later edits in the form are kept.
	 */
	boolean paramsInitialized = false;

	String outputSeriesBaseName;

	/**
	 * Relative weight of the first series; it keeps the int default 0 until set through the form
	 * or setWeight1.
	 */
	int weight1;

	int weight2;
	
	

	public FusionProcessor(NoahContext context) throws NoahException {
		super(context, "Image Fusion", "Example Labs");
	}

	/**
	 * Builds a 5-row, 1-column parameter form whose fields bind by property name to name, author,
	 * outputSeriesBaseName, weight1 and weight2. The row numbers passed to defineParameterView
	 * must stay within the grid size set here.
	 */
	protected void defineParameters(String idPrefix) {

		setParameterViewGrid(5, 1);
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
		

		NumberFieldSpec weight1Spec = new NumberFieldSpec(idPrefix, localClass, "weight1");
		weight1Spec.setFieldTitle( "Βαρύτητα πρώτης σειράς");
		weight1Spec.setIntegerFormat();
		defineParameterView(weight1Spec, 4, 1);
		
		NumberFieldSpec weight2Spec = new NumberFieldSpec(idPrefix, localClass, "weight2");
		weight2Spec.setFieldTitle( "Βαρύτητα δεύτερης σειράς");
		weight2Spec.setIntegerFormat();
		defineParameterView(weight2Spec, 5, 1);

	}
	

	protected void updateParameterValues(JImagingViewer viewer) {
		if (! paramsInitialized) {
			outputSeriesBaseName = "Fusion";
			paramsInitialized = true;
		}
		
	}
	

	/**
	 * Blends the two input images into the output image as a weighted average
	 * of their pixels.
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

		// Each weight counts only in proportion to the sum, so weights 1 and 3 give the same
		// result as 25 and 75.
		int w1 = getWeight1();
		int w2 = getWeight2();
		int d = (getWeight1() + getWeight2());
		// Avoids division by zero when both weights are 0; the numerator is then also 0, so every
		// output pixel becomes 0.
		if (d == 0) {
			d = 1;
		}

		// The buffers are row-major with width * height entries. doProcessImages checks that both
		// inputs match in width and height before process runs.
		for (int y = 0; y < height; y++) {
			int y1 = y * width;
			for (int x = 0; x < width; x++) {
				int xy = y1 + x;
				// Integer division truncates toward zero: with w1 = 1, w2 = 3 and pixels 100 and
				// 200 the result is (100 + 600) / 4 = 175.
				outputBuffer[xy] = (short) ((inputBuffer1[xy] * w1 + inputBuffer2[xy] * w2) / d);
			}
		}
	}


	/**
	 * Accepts only a selection of exactly two entries that are both at series level, which is what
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

		// Columns 0 and 1 of the 1x3 grid show the two inputs and column 2 shows the output.
		JImageViewPanel panel = viewer.createImagePanel(outputSeriesBaseName, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).setImagesLayout(1, 3);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 0, series1);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 1, series2);

		ImageSeries outputSeries = createOutputSeries(context, 1, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 2, outputSeries);
		// The view shows a clone of the series, so the output images go into that clone.
		outputSeries = ((ImageViewGridLayout) panel.getViewLayout()).getViewAt(0, 2).getSeries();

		DicomImageModel[] inputImages = new DicomImageModel[2];

		// Images are paired by position, so both series are expected to hold the same number of
		// images.
		int noOfImages = series1.getImageCount();
		if (noOfImages != series2.getImageCount()) {
			error(jobContext, "Different number of images in input series!", null);
		}
		// Image positions are 1-based. With an empty first series the loop does not run and no
		// percentage is computed.
		for (int i = 1; i <= noOfImages; i++) {
			jobContext.reportStatusMessage("Processing " + i + "/" + noOfImages);
			inputImages[0] = (DicomImageModel) series1.getImageAt(i, false, 0);
			inputImages[1] = (DicomImageModel) series2.getImageAt(i, false, 0);
			if ((inputImages[0].getWidth() != inputImages[1].getWidth())
					|| (inputImages[0].getHeight() != inputImages[1].getHeight())) {
				error(jobContext, "Different image resolutions in input series!", null);
			}
			// Each output image takes its header from the first input of its pair and is encoded
			// as explicit VR little endian.
			DicomImageModel outputImage = new DicomImageModel(DicomTools.clone(inputImages[0].getImageDefinition()),
					TransferSyntax.ExplicitVRLittleEndian);
			// The cloned header must not keep the input's sources, or the input's pixels are written.
			DicomTools.clearImageModelSources(outputImage.getImageDefinition());

			process(context, inputImages, outputImage);
			outputSeries.addImage(outputImage);
			
			// For example, image 3 of 4 reports 3 * 100 / 4 = 75 percent.
			jobContext.reportPercentComplete((i * 100 / noOfImages));
		}

	}

	/**
	 * Validation before an update: the output series name must not be empty.
	 */
	public void onUpdate(NoahContext context) throws NoahException {
		super.onBeforeUpdate(context);
		assertNotEmpty(context, "outputSeriesBaseName");
	}

	public void dispose() {
		super.dispose();
		outputSeriesBaseName = null;

	}

	public int getWeight1() {
		return weight1;
	}

	public void setWeight1(int weight1) {
		this.weight1 = weight1;
	}

	public int getWeight2() {
		return weight2;
	}

	public void setWeight2(int weight2) {
		this.weight2 = weight2;
	}
	

	public String getOutputSeriesBaseName() {
		return outputSeriesBaseName;
	}

	public void setOutputSeriesBaseName(String outputSeriesName) {
		this.outputSeriesBaseName = outputSeriesName;
	}

}
