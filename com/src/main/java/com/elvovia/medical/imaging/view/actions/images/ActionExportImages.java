/*
 * Ribbon action that runs one ImageExporter on the viewer, using the exporter's name as the action
 * key. It shows the exporter's parameters in a confirmation dialog and exports only after the user
 * confirms.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.imaging.exporters.ImageExporter;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionExportImages extends AbstractRibbonActionModel {

    JImagingViewer viewer;
    ImageExporter exporter;

    public ActionExportImages(UITheme theme, JImagingViewer viewer, ImageExporter exporter) {
        super(theme, exporter.getName(), exporter.getName());
        this.viewer = viewer;
        this.exporter = exporter;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // open dialog to get plugin parameters
        String title = StringDictionary.getInstance().getString(exporter.getName() + ".DialogTitle");
        // The dialog title comes from the string dictionary, under the exporter's name plus
        // ".DialogTitle".
        ConfirmActionDialog dlg = viewer.getClientFrame().getConfirmActionDialog(title);
        try {
            // The exporter builds the parameter view for this viewer, and the exporter itself is
            // handed to the dialog contents along with that view.
            EntityViewSpec parametersView = exporter.getParametersViewSpec(viewer, "pts.imaging.Exporters");
            dlg.open(null, new InfoViewsContents(parametersView, "entityview.Confirm", exporter));
            if (dlg.isConfirmed()) {
                exporter.exportImages(viewer);
            }
        } catch (Exception ex) {
            // A failure in building the view, opening the dialog or exporting is logged through
            // the client context and not shown to the user.
            viewer.getClientContext().logException(ex);
        }
    }

    @Override
    public boolean isEnabled(Dockable target) {
        // Enabled only while the viewer's content selection is non-empty, so there is always
        // something to export.
        return !viewer.getContentSelection().isEmpty();
    }
}
