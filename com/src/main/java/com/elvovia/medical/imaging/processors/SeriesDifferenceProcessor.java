/*
 * Produces a one-image series holding the absolute pixel difference between the second and the
 * first image of the first selected series. appliesToSelection still needs two series-level
 * entries, and both series are shown beside the output in a three-column panel. Only the first
 * series is read for pixels. All of its pixel buffers are loaded into an array indexed by image
 * number, and one output image with a cloned header is added to the output series. The difference
 * is then written row by row, with progress reported after each line.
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
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

import org.dcm4che2.data.TransferSyntax;

public class SeriesDifferenceProcessor extends DicomImageProcessor {
	private static final long serialVersionUID = 1206643450161788233L;

	/**
	 * Ensures updateParameterValues applies the default series name only on its first call.
	 */
	boolean paramsInitialized = false;

	String outputSeriesBaseName;

	public SeriesDifferenceProcessor(NoahContext context) throws NoahException {
		super(context, "Series Difference", "Example Labs");
	}

	protected void defineParameters(String idPrefix) {

		// The grid is sized for 15 rows, and only rows 1 to 3 are filled.
		setParameterViewGrid(15, 1);
		Class localClass = getClass();
		StringFieldSpec nameFldSpec = new StringFieldSpec(idPrefix, localClass, "name");
		nameFldSpec.setFieldTitle("'Ονομα");
		nameFldSpec.setWidth(40);
		defineParameterView(nameFldSpec, 1, 1);

		StringFieldSpec authorFldSpec = new StringFieldSpec(idPrefix, localClass, "author");
		authorFldSpec.setFieldTitle("Συγγραφέας");
		authorFldSpec.setWidth(60);
		defineParameterView(authorFldSpec, 2, 1);

		StringFieldSpec outpTransSpec = new StringFieldSpec(idPrefix, localClass, "outputSeriesBaseName");
		outpTransSpec.setFieldTitle("Όνομα νέας σειράς");
		outpTransSpec.setTextConverter(null);
		outpTransSpec.setWidth(30);
		defineParameterView(outpTransSpec, 3, 1);

	}

	protected void updateParameterValues(JImagingViewer viewer) {
		if (!paramsInitialized) {
			outputSeriesBaseName = "Average";
			paramsInitialized = true;
		}

	}

	/**
	 * Requires exactly two series-level entries, because doProcessImages reads entries 0 and 1.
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

		JImageViewPanel panel = viewer.createImagePanel(outputSeriesBaseName, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).setImagesLayout(1, 3);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 0, series1);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 1, series2);

		ImageSeries outputSeries = createOutputSeries(context, 1, outputSeriesBaseName);
		((ImageViewGridLayout) panel.getViewLayout()).openViewAt(null, 0, 2, outputSeries);
		// The view shows a clone of the series, so the output images go into that clone.
		outputSeries = ((ImageViewGridLayout) panel.getViewLayout()).getViewAt(0, 2).getSeries();

		// Pixels are taken only from the first selected series. The second series appears only in
		// the panel.
		ImageSeries series = series1;
		int noOfImages = series.getImageCount();
		// pixel buffers indexed by 1-based image number
		short[][] pixels = new short[noOfImages + 1][];
		// Every image of the series is loaded, but the difference loop reads only entries 1 and 2,
		// so the series needs at least two images.
		for (int i = 1; i <= noOfImages; i++) {
			DicomImageModel image = (DicomImageModel) series.getImageAt(i, false, 0);
			pixels[i] = getPixelBufferShort(image, false);
		}
		// The first image supplies the header, width and height for the single output image.
		DicomImageModel image = (DicomImageModel) series.getImageAt(1, false, 0);
		DicomImageModel outputImage = new DicomImageModel(DicomTools.clone(image.getImageDefinition()),
				TransferSyntax.ExplicitVRLittleEndian);
		// The cloned header must not keep the input's sources, or the input's pixels are written.
		DicomTools.clearImageModelSources(outputImage.getImageDefinition());
		outputSeries.addImage(outputImage);

		short[] outputPixels = getPixelBufferShort(outputImage, false);
		int width = image.getWidth();
		int height = image.getHeight();
		int i, j, j1;
		for (j = 0; j < height; j++) {
			jobContext.reportStatusMessage("Processing line " + j + "/" + height);
			j1 = j * width;
			for (i = 0; i < width; i++) {
				int ij = j1 + i;
				// The shorts are promoted to int before subtracting, so the difference cannot wrap
				// before abs. For example, pixels 300 and 120 give |120 - 300| = 180.
				outputPixels[ij] = (short) Math.abs(pixels[2][ij] - pixels[1][ij]);
			}
			// Reported before the row counter advances, so with height 512 the last line reports
			// 511 * 100 / 512 = 99 percent.
			jobContext.reportPercentComplete(j * 100 / height);
		}
	}

	/**
	 * Runs the base pre-update step and then asserts that the named field is not empty.
	 */
	public void onUpdate(NoahContext context) throws NoahException {
		super.onBeforeUpdate(context);
		assertNotEmpty(context, "outputSeriesName");
	}

	public void dispose() {
		super.dispose();
		outputSeriesBaseName = null;

	}

	public String getOutputSeriesBaseName() {
		return outputSeriesBaseName;
	}

	public void setOutputSeriesBaseName(String outputSeriesName) {
		this.outputSeriesBaseName = outputSeriesName;
	}

}
