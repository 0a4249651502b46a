/*
 * Drags the ImageSeries out of a JImageView and drops it into another, non-thumbnail JImageView.
 * createTransferable wraps the source view's series in an inner Transferable that offers one
 * DataFlavor. canImport checks the target view and that flavor. importData then finds the patient
 * view for the series, registers it as a listener on the series and asks the target's panel to
 * open the series there.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageSeries;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop support when dragging and dropping an image series
 * from one frame to another.
 *
 */

class ImageViewTransferHandler extends TransferHandler {
	
	private static final long serialVersionUID = -2057422085752825345L;
	
	// flag to indicate whether the source should remove the image on drop
	boolean shouldRemove;
	
	/**
	 * One flavor instance is shared by the handler checks and the inner transferable, which
	 * matches flavors through it.
	 */
	DataFlavor imageViewFlavor = 
		new DataFlavor(ImageSeries.class, "ImageSeries");

	public ImageViewTransferHandler() {
		super();
	}

	/**
	 * Purpose: Overridden method used when a drop happens.
	 */
	public boolean importData(JComponent component, Transferable transferable) {
		// import data
		if (canImport(component, transferable.getTransferDataFlavors())) {
			try {
				JImageView imageView = (JImageView)component;
				// Dropping on a thumbnail clears shouldRemove and reports success without loading
				// anything.
				if (imageView.isThumbnail()) {
					shouldRemove = false;
					return true;
				}
				ImageSeries series = (ImageSeries)
					transferable.getTransferData(imageViewFlavor);
				JImagingViewer viewer = imageView.getViewer();
				JPatientView patientView = viewer.findPatientView(series);
				JImageViewPanel imageViewPanel = imageView.getViewPanel();
				// The patient view is registered before the series opens, so it receives the
				// series' events from the start.
				series.addSeriesListener(patientView);
				imageViewPanel.openViewAt(patientView, imageView, series);
				return true;
			}
			catch (Exception ex) {
				// Any failure, such as a failed cast or lookup, is printed and the drop is
				// reported as not imported.
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	protected Transferable createTransferable(JComponent component) {
		JImageView imageView = (JImageView)component;
		// Set on every drag start and reset only by a thumbnail drop.
		shouldRemove = true;
		return new ImageViewTransferable(imageView.getSeries());
	}
	
	public int getSourceActions(JComponent component) {
		return DnDConstants.ACTION_COPY_OR_MOVE;
	}
	
	protected void exportDone(JComponent component, Transferable transferable, int action) {
	}
	
	/**
	 * For JImageView targets, thumbnails and panels whose isSeriesDropTarget is false are refused.
	 * Any other component is judged only by whether the offered flavors include the ImageSeries
	 * flavor.
	 */
	public boolean canImport(JComponent component, DataFlavor[] transferFlavors) {
		if (component instanceof JImageView) {
			JImageView imageView = (JImageView)component;
			// can only drop into view components, not source thumbnails
			if (imageView.isThumbnail()) {
				return false;
			}
			// drop into this view panel disabled by client
			if (!imageView.getViewPanel().isSeriesDropTarget()) {
				return false;
			}
		}
		int flavorCount = transferFlavors.length;
		for (int i = 0; i < flavorCount; i++) {
			if (imageViewFlavor.equals(transferFlavors[i])) {
				return true;
			}
		}
		return false;
	}
	
	public Icon getVisualRepresentation(Transferable transferable) {
		try {
			ImageSeries series = (ImageSeries)transferable.getTransferData(imageViewFlavor);
			if (series != null) {
				// The drag image is the series thumbnail at 128x128; any failure returns null, and
				// the drag then shows no image.
				return series.getThumbnail().getIcon(128, 128);
			}
		}
		catch (Exception ex) {
			// suppress
		}
		return null;
	}

	/**
	 * Non-static, so it uses the enclosing handler's imageViewFlavor for both offering and
	 * checking data.
	 */
	class ImageViewTransferable implements Transferable {

		private ImageSeries series;

		ImageViewTransferable(ImageSeries series) {
			this.series = series;
		}
		
		public Object getTransferData(DataFlavor transferFlavor)
				throws UnsupportedFlavorException {
			if (isDataFlavorSupported(transferFlavor) == false) {
				throw new UnsupportedFlavorException(transferFlavor);
			}
			return series;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { imageViewFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
			return imageViewFlavor.equals(dataFlavor);
		}

	}
}
