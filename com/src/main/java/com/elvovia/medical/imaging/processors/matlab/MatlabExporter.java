/*
 * Copies the images selected in the viewer into MATLAB workspace arrays. exportToMatlab opens a
 * session on first use and makes it visible. createArrays then asks for MatlabExportParameters in
 * a confirm dialog, and createArrayFromSeries walks the selection. Each image becomes a 2-D array
 * built from its pixel buffer. For a whole series, unless images are unpacked, a 3-D zeros array
 * is allocated first, and each image array is copied into one slice and then cleared. Every name
 * goes through fixNameCharacters before MATLAB sees it.
 */
package com.elvovia.medical.imaging.processors.matlab;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.util.ArrayList;

public class MatlabExporter
{

/**
 * Static, so all exporters share one session; it is created lazily and not reset here, so later
 * exports reuse it.
 */
static MatlabSession session;

EntityViewSpec paramsViewSpec;
/**
 * Kept between calls so the dialog reopens with the previous choices.
 */
MatlabExportParameters newArrayParams;

public void exportToMatlab(JImagingViewer viewer) throws NoahException
	{
	if (session == null)
		{
		session = Matlab.createSession();
		session.evaluate("desktop");
		}
	if (!session.isVisible())
		{
		session.setVisible(true);
		}
	NoahContext context = viewer.getClientContext();
	// Failures while building arrays are logged, not thrown, so the caller sees a normal return.
	try
		{
		createArrays(session, viewer);
		}
	catch (Exception e)
		{
		context.logException(e);
		}
	}

protected void createArrays(MatlabSession session, JImagingViewer viewer) throws NoahException
	{
	NoahContext context = viewer.getClientContext();
	ContentSelectionModel selectionModel = viewer.getContentSelection();
	if (selectionModel.isEmpty())
		{
		viewer.alert("Label.matlab.ArrayHandler.nothingSelected", null);
		return;
		}
	MatlabExportParameters parameters = getNewArrayParameters(viewer);
	// Null means the dialog was not confirmed.
	if (parameters == null)
		{
		return;
		}
	createArrayFromSeries(context, session, parameters,
		selectionModel.getSelection());
	}

//  turn the name into a valid Matlab identifier
protected String fixNameCharacters(String name)
	{
	// The regex alone would already map these four characters to "_"; for "T2 map-1/a" the result
	// is "T2_map_1_a". Leading digits are not changed, so a name such as "12_3" passes through as
	// is.
	return name.replace('/', '_').
	               replace(' ', '_').
	               replace('\\', '_').
	               replace('-', '_').
	               replaceAll("[^A-Za-z0-9_]", "_");
	}

protected void createImageArray(MatlabSession session, String name,
ImageModel image) throws NoahException
	{
	name = fixNameCharacters(name);
	ImageAttributes attributes = image.getAttributes();
	int width = attributes.getWidth();
	int height = attributes.getHeight();
	double[][] data = new double[height][width];
	Object buffer = image.getSource().getBuffer();
	// Only short[] buffers are copied; for any other type the array stays all zeros and is still
	// sent. Rows are written bottom-up: with height 4, source row 0 lands in row 3, flipping the
	// image vertically.
	if (buffer instanceof short[])
		{
		short[] shorts = (short[]) buffer;
		int offset = 0;
		for (int h = 0; h < height; h++)
			{
			for (int w = 0; w < width; w++)
				{
				data[height - h - 1][w] = shorts[offset + w];
				}
			offset += width;
			}
		}
	session.putArray(name, data);
	}

/**
 * Evaluates the bare name and treats output containing "undefined", in any letter case, as a
 * missing variable.
 */
protected boolean arrayNameExists(MatlabSession session, String name)
	{
	session.evaluate(name);
	return session.getOutput().toLowerCase().indexOf("undefined") < 0;
	}

protected void createImageSeriesArray(MatlabSession session, String arrayName,
int level, int width, int height)
	{
	arrayName = fixNameCharacters(arrayName);
	// Arguments arrive as height, width, count, so a series of 12 images of 256x256 gives
	// zeros(256,256,12).
	session.evaluate(arrayName + " = zeros(" + height + "," + width + "," + level + ")");
	}

protected void  setImageSeriesArray(MatlabSession session, String arrayName,
int level, String imgArrayName)
	{
	arrayName = fixNameCharacters(arrayName);
	imgArrayName = fixNameCharacters(imgArrayName);
	// The image array is cleared right after being copied into its slice, so only the 3-D array
	// stays in the workspace.
	session.evaluate(arrayName + "(:,:," + level + ") = " + imgArrayName);
	session.evaluate("clear " + imgArrayName);
	}

protected void createArrayFromSeries(NoahContext context,
MatlabSession session, MatlabExportParameters parameters,
ArrayList<ContentSelectionModel.Entry> selection) throws NoahException
	{
	String arrayName = parameters.getArrayName();
	boolean keepSeries = parameters.getKeepSeries();
	boolean unpackImages = parameters.getUnpackImages();
	for (ContentSelectionModel.Entry entry: selection)
		{
		ImageSeries series = entry.getImageSeries();
		// With keepSeries, arrays are named after the series name, otherwise after its number. A
		// non-null arrayName is prefixed with "_", so the default "slices" and series 5 give
		// "slices_5".
		String seriesName = (keepSeries) ? series.getName() :
		                    String.valueOf(series.getNumber());
		String baseName = (arrayName == null) ? seriesName : arrayName + '_' + seriesName;
		if (entry.isSeriesLevel())
			{
			String seriesArrayName = baseName;
			int imagenum = series.getImageCount();
			if (!unpackImages)
				{
				// The size of the image from getImageAt(1, false, 0) sets the dimensions used for
				// every slice.
				ImageModel image = series.getImageAt(1, false, 0);
				createImageSeriesArray(session, seriesArrayName,
					imagenum, image.getWidth(), image.getHeight());
				}
			//  Matlab indices start at 1
			int i = 1;
			for (ImageModel image: series.getAllImages())
				{
				// Image arrays are named by image number, e.g. slices_5_3, while the slice index i
				// counts 1, 2, 3 in iteration order, independent of those numbers.
				String imagePartName = seriesArrayName +
				'_' + image.getNumber();
				createImageArray(session, imagePartName, image);
				if (!unpackImages)
					{
					setImageSeriesArray(session, seriesArrayName,
						i++, imagePartName);
					}
				}
			}
		else
			{
			// A single selected image becomes baseName_imageNumber, with no series array.
			ImageModel image = entry.getImage(false);
			String imageArrayName = baseName +
				'_' + image.getNumber();
			createImageArray(session, imageArrayName, image);
			}
		}
	}

protected MatlabExportParameters getNewArrayParameters(JImagingViewer viewer)
	{
	NoahContext context = viewer.getClientContext();
	StringDictionary dic = StringDictionary.getInstance();
	String title = dic.getString("Dialog.MatlabArray.title");
	ConfirmActionDialog dialog = viewer.getConfirmActionDialog(title);
	try
		{
		if (newArrayParams == null)
			{
			newArrayParams = new MatlabExportParameters(context);
			}
		InfoViewsContents contents = new InfoViewsContents();
		contents.setSpec(getParametersViewSpec(context));
		contents.setModeName("entityview.Confirm");
		contents.setInfoSource(newArrayParams);
		dialog.open(null, contents);
		}
	catch (Exception e)
		{
		context.logException(e);
		}
	// An exception while opening is only logged; the returned value still depends on whether the
	// dialog reports confirmation.
	return (dialog.isConfirmed()) ? newArrayParams : null;
	}

protected EntityViewSpec getParametersViewSpec(NoahContext context) throws NoahException
	{
	// The spec is built once per exporter and cached.
	if (paramsViewSpec != null)
		{
		return paramsViewSpec;
		}
	String spcname = "pts.matlab.CreateArray";
	Class entityclass = MatlabExportParameters.class;
	int cols = 2;
	int rows = 2;
	// Grid entries match fieldSpecs in order: arrayName, then keepSeries, then unpackImages.
	int[][] gridIndices = {{1, 1}, {2, 1}, {2, 2}};
	StringFieldSpec arrayName = new StringFieldSpec(spcname, entityclass,
	                                                "arrayName");
	arrayName.setWidth(20);
	arrayName.setTextConverter(null);
	BooleanFieldSpec keepSeries = new BooleanFieldSpec(spcname, entityclass,
	                                                   "keepSeries");
	// Both flags refresh the view on change; their setters clear arrayName, and keepSeries also
	// clears unpackImages.
	keepSeries.setRefreshOnChange(true);
	BooleanFieldSpec unpackImages = new BooleanFieldSpec(spcname, entityclass,
	                                                     "unpackImages");
	unpackImages.setRefreshOnChange(true);
	EntityFieldSpec[] fieldSpecs = {arrayName, keepSeries, unpackImages};
	paramsViewSpec = EntityViewSpec.createEntityViewSpec(context, spcname,
		entityclass, null, cols, rows, fieldSpecs, gridIndices, null);
	EntityViewModeSpec modeSpec = (EntityViewModeSpec) paramsViewSpec.getModeSpec("entityview.EditEntity");
	// The dialog opens in mode "entityview.Confirm", which exists only as this copy of the edit
	// mode.
	paramsViewSpec.addModeSpec(modeSpec.copy("entityview.Confirm"));
	return paramsViewSpec;
	}

}
