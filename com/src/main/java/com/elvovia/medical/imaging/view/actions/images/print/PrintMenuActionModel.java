/*
 * Ribbon print menu whose items depend on viewer state at the time they are asked for. getActions
 * offers items only when the current panel is not a film layout and the selection is not empty. It
 * lists postscript printing first, then one item per open film layout panel, then a "new film
 * panel" item. The default action prints a current film layout panel: it submits a DICOM print job
 * when the configuration names a DICOM printer and uses PrintTools otherwise.
 */
package com.elvovia.medical.imaging.view.actions.images.print;

import com.elvovia.medical.apps.pacs.server.dicom.print.DicomPrintJob;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.print.ImageViewFilmGridLayout;
import com.elvovia.medical.imaging.view.print.PrintTools;
import com.elvovia.medical.imaging.view.ribbon.RibbonActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonMenuActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class PrintMenuActionModel extends RibbonMenuActionModel
{
	public final static String NAME = "Imaging.Images.Print";

	public PrintMenuActionModel(JImagingViewer viewer)
	{
		super(viewer, NAME, NAME, null);
	}

	/**
	 * Returns null, meaning no submenu, when the current panel already shows a film layout or when
	 * the content selection is empty.
	 */
	protected RibbonActionModel[] getActions()
	{
		RibbonActionModel[] models;
		JImageViewPanel panel = viewer.getCurrentImageViewPanel();
		if(panel != null)
		{
			ImageViewLayout layout = panel.getViewLayout();
			// isAssignableFrom also matches subclasses of ImageViewFilmGridLayout.
			if(ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass()))
				return null;
		}

		ContentSelectionModel selection = viewer.getContentSelection();
		if(selection.isEmpty())
			return null;

		ArrayList<ImageViewFilmGridLayout> layouts = new ArrayList<ImageViewFilmGridLayout>(10);
		for(JImageViewPanel imgPanel : viewer.getImagePanels())
		{
			ImageViewLayout layout = imgPanel.getViewLayout();
			if(ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass()))
				layouts.add((ImageViewFilmGridLayout) layout);
		}

		UITheme theme = viewer.getTheme();
		// Two slots are reserved for the fixed first and last items. With 3 film layouts the array
		// has 5 slots: index 0 is postscript, indices 1 to 3 map to layouts 0 to 2, and index 4 is
		// the new panel. With no film layouts the loop does not run and only the two fixed items
		// remain.
		models = new RibbonActionModel[layouts.size() + 2];
		models[0] = new ActionPrintPostscript(theme, viewer);

		for(int i = 1; i < models.length - 1; i++)
		{
			ImageViewFilmGridLayout l = layouts.get(i -1);
			models[i] = new ActionPrintToFilmView(theme, viewer, l);
		}

		models[models.length - 1] = new ActionNewFilmImagePanel(theme, viewer);
		return models;
	}

	/**
	 * Does nothing unless the current panel shows a film grid layout.
	 */
	protected void defaultActionPerformed(ActionEvent e)
	{
		NoahContext ctx = viewer.getClientContext();
		JImageViewPanel panel = viewer.getCurrentImageViewPanel();
		if(panel == null)
			return;

		ImageViewLayout layout = panel.getViewLayout();
		if(ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass()))
		{
			ImageViewFilmGridLayout filmLayout = (ImageViewFilmGridLayout) layout;
			// A DICOM print job takes the layout's media set and images and is handed to the
			// viewer to run. Only the PrintTools branch catches and logs exceptions here.
			if(filmLayout.getConfiguration().isDicomPrinter())
			{
				DicomPrintJob job = new DicomPrintJob(filmLayout.getConfiguration());
				job.setPrintInfo(filmLayout.getMediaSet(), filmLayout.getImages());
				viewer.runJob(job);
			}
			else
			{
				try
				{
					PrintTools.printImageViewPanel(panel, true);
				}
				catch(Exception ex)
				{
					ctx.logException(ex);
				}
			}
		}
	}
}
