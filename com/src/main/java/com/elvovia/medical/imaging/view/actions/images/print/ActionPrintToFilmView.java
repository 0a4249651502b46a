/*
 * Ribbon action bound to one existing film grid layout; when fired, it appends each entry of the
 * viewer's content selection to that layout. The static sendSelectionToFilmLayout does the work
 * and is also called by ActionNewFilmImagePanel once it has built a fresh layout. The menu label
 * is the title of the layout's panel.
 */
package com.elvovia.medical.imaging.view.actions.images.print;

import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.ContentSelectionModel.Entry;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.print.ImageViewFilmGridLayout;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionPrintToFilmView extends AbstractRibbonActionModel
{
	JImagingViewer viewer;
	ImageViewFilmGridLayout filmLayout;

	/**
	 * Walks the selection in order. Series-level entries append the whole series, and image-level
	 * entries append the single image. Entries of neither level are skipped.
	 */
	public static void sendSelectionToFilmLayout(JImagingViewer viewer,
		ImageViewFilmGridLayout filmLayout)
	{
		NoahContext ctx = viewer.getClientContext();
		ContentSelectionModel selection = viewer.getContentSelection();
		JImageViewPanel panel = viewer.getCurrentImageViewPanel();
		// Nothing is appended when the viewer has no current image panel, even if the selection is
		// not empty.
		if(panel == null)
			return;

		try
		{
			// An exception on one entry stops the loop. Entries already appended stay in the
			// layout, and the error is only logged.
			for(Entry entry : selection.getSelection())
			{
				if(entry.isSeriesLevel())
					filmLayout.appendSeries(entry.getImageSeries());
				else if(entry.isImageLevel())
					filmLayout.appendImage(entry.getImage(true));
			}
		}
		catch(Exception ex)
		{
			ctx.logException(ex);
		}
	}

	public ActionPrintToFilmView(UITheme theme, JImagingViewer viewer,
		ImageViewFilmGridLayout filmLayout)
	{
		// The layout must already be attached to a panel, since its title becomes the action's
		// name.
		super(theme, filmLayout.getPanel().getTitle(), null);
		this.viewer = viewer;
		this.filmLayout = filmLayout;
	}

	public void actionPerformed(ActionEvent e)
	{
		sendSelectionToFilmLayout(viewer, filmLayout);
	}

	public boolean isEnabled(Dockable dockable)
	{
		return viewer.getCurrentImageViewPanel() != null;
	}
}
