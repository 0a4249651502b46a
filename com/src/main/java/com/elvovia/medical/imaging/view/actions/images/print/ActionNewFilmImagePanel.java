/*
 * Ribbon action that asks the user to pick a print configuration, then opens a new image panel
 * holding a film grid layout built from that configuration. choosePrintConfig shows a selection
 * dialog over the print configurations and yields null when nothing comes back or a step fails. On
 * null, actionPerformed stops before any panel is made. The static counter numbers each new
 * panel's title and key. Filling the panel with the viewer's current selection is deferred to a
 * later event-queue turn through ActionPrintToFilmView.sendSelectionToFilmLayout.
 */
package com.elvovia.medical.imaging.view.actions.images.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.print.ImageViewFilmGridLayout;
import com.elvovia.medical.imaging.view.print.PrintMedia;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

class ActionNewFilmImagePanel extends AbstractRibbonActionModel
{
	JImagingViewer viewer;
	/**
	 * Shared by every instance, so panel numbers keep rising across menus and viewers. It starts
	 * at 1 and is read before each increment.
	 */
	static int counter = 1;

	public ActionNewFilmImagePanel(UITheme theme, JImagingViewer viewer)
	{
		super(theme, "Imaging.View.Layout.NewFilmImagePanel", "Imaging.View.Layout.NewFilmImagePanel");
		this.viewer = viewer;
	}

	/**
	 * Builds the selection dialog from the "pts.print.PrintConfigurations" collection and view
	 * spec, then opens it. Any exception is logged rather than thrown, including a failed cast of
	 * the chosen entity, and null is returned instead.
	 */
	protected PtsPrintConfiguration choosePrintConfig()
	{
		PtsPrintConfiguration config = null;
		NoahContext ctx = viewer.getClientContext();
		try
		{
			EntityCollection configs = EntitiesSetup.getPtsBase(ctx).
				getEntityCollection(ctx, "pts.print.PrintConfigurations");
			String title = StringDictionary.getInstance().getString("Dialog.ChoosePrintConfig.title");
			EntitySelectionDialog dialog = viewer.getSelectionDialog(title);
			CollectionViewSpec spec = (CollectionViewSpec) ClientSpecRepository.getInstance().
				getViewSpec("pts.print.PrintConfigurations");
			InfoViewsContents contents = new InfoViewsContents(spec, "collectionview.Select");
			contents.setInfoSource(configs);
			dialog.open(null, contents);
			config = (PtsPrintConfiguration) dialog.getSelectedEntity();
		}
		catch(Exception e)
		{
			ctx.logException(e);
		}
		return config;
	}

	public void actionPerformed(ActionEvent e)
	{
		NoahContext ctx = viewer.getClientContext();
		PtsPrintConfiguration config = choosePrintConfig();
		// The counter is not touched when the user picks no configuration, so cancelled attempts
		// leave no gaps in the numbering.
		if(config == null)
			return;
			
		// With counter at 3, the panel gets the title "<title> 3" and the key "Tiled3", and
		// counter becomes 4.
		int c = counter;
		counter++;
		String title = StringDictionary.getInstance().getString("Imaging.View.ImagePrintPanelTitle");
		final ImageViewFilmGridLayout layout = new ImageViewFilmGridLayout(config);
		
		try
		{
			// The film media is added before the panel is created. setCurrentMedia(0) below then
			// selects this first and only media entry.
			PrintMedia media = new PrintMedia(ctx, PrintMedia.FILM, config);
			layout.addMedia(media);
			viewer.createImagePanel(title + " " + c, "Tiled" + c, layout, true);
			layout.setCurrentMedia(0);
			layout.refresh();
		}
		catch(Exception ex)
		{
			ctx.logException(ex);
		}

		// This is queued even if creating the panel failed above, and it then fills whatever state
		// the layout is in.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ActionPrintToFilmView.sendSelectionToFilmLayout(viewer, layout);
			}
		});
	}

	/**
	 * Disabled whenever the license marks the client as a clinical viewer.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		return ! PTSInitializer.getLicense().isClinicalViewer();
	}
}
