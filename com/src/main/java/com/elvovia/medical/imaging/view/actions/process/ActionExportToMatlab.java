/*
 * Hands the whole viewer to a new MatlabExporter each time the action is triggered. Any exception
 * is logged through the viewer's client context instead of propagating. The action reports itself
 * enabled for every dockable.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.processors.matlab.MatlabExportParameters;
import com.elvovia.medical.imaging.processors.matlab.MatlabExporter;
import com.elvovia.medical.imaging.processors.matlab.MatlabSession;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionExportToMatlab extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Process.ExportToMatlab";
    static MatlabSession session;
    MatlabExportParameters newArrayParams;
    EntityViewSpec paramsViewSpec;

    protected JImagingViewer viewer;

    public ActionExportToMatlab(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }
    /**
     * Takes the action name separately so a subclass can reuse this behaviour under another name;
     * the public constructor passes NAME.
     */
    protected ActionExportToMatlab(UITheme theme, JImagingViewer viewer, String name) {
        super(theme, name, name);
        this.viewer = viewer;
    }
    public void actionPerformed(ActionEvent actionevent) {
        NoahContext context = viewer.getClientContext();
        try {
            // A new exporter is created for each click, so no exporter instance is reused between
            // exports.
            MatlabExporter exporter = new MatlabExporter();
            exporter.exportToMatlab(viewer);

        } catch(Exception exception) {
            context.logException(exception);
        }
    }

    public boolean isEnabled(Dockable dockable) {
        return true;
    }
}
