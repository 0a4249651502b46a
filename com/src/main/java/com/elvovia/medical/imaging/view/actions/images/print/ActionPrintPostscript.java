/*
 * Ribbon action that prints the viewer's current image view panel through PrintTools. It is
 * enabled only while such a panel exists, and failures are logged instead of propagated.
 */
package com.elvovia.medical.imaging.view.actions.images.print;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.print.PrintTools;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionPrintPostscript extends AbstractRibbonActionModel
{
	public final static String NAME = "Imaging.Images.PrintPostscript";
	JImagingViewer viewer;

	public ActionPrintPostscript(UITheme theme, JImagingViewer viewer)
	{
		super(theme, "Imaging.Images.PrintPostscript", "Imaging.Images.PrintPostscript");
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e)
	{
		NoahContext ctx = viewer.getClientContext();
		JImageViewPanel panel = viewer.getCurrentImageViewPanel();
		// The enabled state can be stale when the action fires, so a missing panel is checked
		// again here.
		if(panel == null)
			return;

		try
		{
			PrintTools.printImageViewPanel(panel, true);
		}
		catch(Exception ex)
		{
			ctx.logException(ex);
		}
	}

	public boolean isEnabled(Dockable dockable)
	{
		// Enabled state follows the current panel, the same condition actionPerformed checks.
		return viewer.getCurrentImageViewPanel() != null;
	}
}
