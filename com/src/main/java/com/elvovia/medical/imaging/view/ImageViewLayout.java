package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Abstract base class that supports an image view group and a 
 * layout of different image views in a panel.
 *
 */

public abstract class ImageViewLayout {
	
	/**
	 * Set by bind and cleared by dispose. Most methods use it without a null check, so they
	 * require a bound layout.
	 */
	protected JImageViewPanel panel;
	/**
	 * Row-major view array, null until a subclass builds it and again after dispose. Public
	 * indices into it are 1-based.
	 */
	protected JImageView imageViews[];
	
	/**
	 * This class is abstract and should not be publically instantiated
	 */
	protected ImageViewLayout() {
		super();
	}
	
	/**
	 * Purpose: Binds this layout view group to the parent panel that contains it.
	 * 
	 * @param panel
	 * @throws NoahException
	 */
	public void bind(JImageViewPanel panel) throws NoahException {
		// Views kept from an earlier binding are rebound to the new panel's viewer. Null slots are
		// skipped.
		this.panel = panel;
		if (imageViews != null) {
			for (JImageView view : imageViews) {
				if (view != null) {
					view.rebind(panel.getViewer());
				}
			}
		}
	}
	
	/**
	 * Purpose: Override. Handle resize event of parent image viewer.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	synchronized public void adjustLayout(int x, int y, int width, int height) {
	}
	
	/**
	 * Purpose: Called when switching this layout in; focuses the first view.
	 */
	public void activate() {
		if (imageViews != null) {
			// Requires a non-empty array. In a grid the first view is the top-left cell.
			imageViews[0].requestFocusInWindow();
		}
	}
	
	/**
	 * Causes all views to refresh their display - no model reloads.
	 */
	public void repaint() {
		if (imageViews != null) {
			for (JImageView view : imageViews) {
				if (view != null) {
					view.repaint();
				}
			}
		}
	}
	
	/**
	 * Sets the series, activates the panel, then loads pixels. If cloning or setting the series
	 * fails, the failure is logged and activation and loading still go ahead.
	 */
	public void openViewAt(JPatientView patientView, JImageView imageView, 
			               ImageSeries series, boolean cloneSeries) {
		JImagingViewer viewer = panel.getViewer();
		float compressionFactor = viewer.getCompressionFactor();
		NoahContext context = viewer.getClientContext();
		try {
			ImageSeries createdSeries = 
				(cloneSeries && series != null) ? series.clone(context, true, false) : series;
			imageView.setSeries(createdSeries, false);
			imageView.setPatientView(patientView);
		}
		catch (Exception ex) {
			context.logException(ex);
		}
		viewer.activateView(panel);
		imageView.requestFocus();
		
        // Multi-frame series are refreshed from the model. Other series load images at the
        // compression factor read before the try.
        if (series != null) {
    		if (series.isMultiFrame()) {
    			imageView.refreshModel(true);
    		}
    		else {
    			imageView.loadImages(compressionFactor);
    		}
        }
        
        // Queued on the event thread so the check runs after the current event finishes. The
        // contrast tool is clicked only when no processing mode is active for this view.
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// turn on contrast tool if not in a mode
				if (viewer.getCurrentProcessingModeHandler(imageView, null) == null) {
					JToggleButton contrastTool = (JToggleButton)viewer.
						getTask("Imaging.Tools").getBand("Imaging.Tools.Basic").
							getComponent("Imaging.Tools.Contrast");
					contrastTool.doClick();
				}
			}
        });
	}
	
	/**
	 * Purpose: Returns the Noah image view panel container.
	 * @return {@link JImageViewPanel}
	 */
	public JImageViewPanel getPanel() {
		return panel;
	}

	/**
	 * Purpose: Repaint or re-render given image view.
	 * 
	 * @param view
	 * @param render true for display render, false to create new model
	 */

	public void refreshView(JImageView view, boolean render) {
		if (render) {
			view.repaint();
		}
		else {
			view.refreshModel(true);
		}
	}

	/**
	 * Purpose: Repaint or re-render all views except the given view.
	 * 
	 * @param view
	 * @param render true for display render, false to create new model
	 */

	public void refreshViews(JImageView view, boolean render) {
		if (imageViews == null) {
			return;
		}
		// Identity comparison: only the exact instance passed in is skipped, and a null argument
		// refreshes every view.
		for (JImageView testView : imageViews) {
			if (testView != view) {
				refreshView(testView, render);
			}
		}
	}

	/**
	 * Purpose: Return the index position of an image view.
	 * 
	 * @param imageView to get position for
	 * @return 1-based image index, or -1 if not found.
	 */

	public int indexOfImageView(JImageView imageView) {
		if (imageViews == null) {
			return -1;
		}
		int arraySize = imageViews.length;
		for (int offset = 0; offset < arraySize; offset++) {
			if (imageViews[offset] == imageView) {
				// The 1-based result matches getImageViewAt.
				return offset + 1;
			}
		}
		return -1;
	}

	/**
	 * Purpose: Get image at given index.
	 * 
	 * @param offset (1-based)
	 * @return imageView
	 */

	public JImageView getImageViewAt(int offset) {
		// Out-of-range offsets return null instead of throwing.
		if ((offset <= 0) || (offset > imageViews.length)) {
			return null;
		}
		return imageViews[offset - 1];
	}
	
	public int getImageViewCount() {
		return (imageViews != null) ? imageViews.length : 0;
	}
	
	/**
	 * Purpose: Extract Image View array and return as an array list.
	 * 
	 * @param loadedOnly  true for loaded and active views, false for all
	 * @return ArrayList<JImageView> of views contained in group
	 */
	
	public ArrayList<JImageView> getImageViews(boolean loadedOnly) {
		int imageViewCount = getImageViewCount();
		ArrayList<JImageView> imageViewList = new ArrayList<JImageView>(imageViewCount);
		// all view indices are 1-based
		for (int offset = 1; offset <= imageViewCount; offset++) {
			JImageView imageView = getImageViewAt(offset);
			// skip unloaded views when specified
			if (!loadedOnly || (imageView.getCurrentImage() != null)) {
				imageViewList.add(imageView);
			}
		}
		return imageViewList;
	}

	public void selectAllViews() {
		// no-op: should be implemented in subclass
	}

	/**
	 * Handle key event
	 */
	public boolean onKeyEvent(KeyEvent e) {
		// no-op: should be implemented in subclass
		return false;
	}

	/**
	 * Clean up resources. Instances of this class must not be reused
	 * after calling this method.
	 */
	
	public void dispose() {
		// Views are disposed with false here, while the grid's shrink path passes sharedSeries.
		this.panel = null;
		if (imageViews != null) {
			int arraySize = imageViews.length;
			for (int offset = 0; offset < arraySize; offset++) {
				if (imageViews[offset] != null) {
					imageViews[offset].dispose(false);
				}
			}
			imageViews = null;
		}
	}
	
}
