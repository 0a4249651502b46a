/*
 * Passes the viewer to a new MatlabImporter on each trigger and logs any exception through the
 * viewer's client context. Its isEnabled returns false for every dockable, so wherever that check
 * is consulted the action counts as disabled.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.processors.matlab.MatlabExportParameters;
import com.elvovia.medical.imaging.processors.matlab.MatlabImporter;
import com.elvovia.medical.imaging.processors.matlab.MatlabSession;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionImportFromMatlab extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Process.ImportFromMatlab";
    static MatlabSession session;
    MatlabExportParameters newArrayParams;
    EntityViewSpec paramsViewSpec;

    protected JImagingViewer viewer;

    public ActionImportFromMatlab(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }
    /**
     * Takes the action name separately so a subclass can reuse this behaviour under another name;
     * the public constructor passes NAME.
     */
    protected ActionImportFromMatlab(UITheme theme, JImagingViewer viewer, String name) {
        super(theme, name, name);
        this.viewer = viewer;
    }
    public void actionPerformed(ActionEvent actionevent) {
        NoahContext context = viewer.getClientContext();
        try {
            // A new importer is created for each call, so no importer instance is reused between
            // imports.
            MatlabImporter importer = new MatlabImporter();
            importer.importFromMatlab(viewer);

        } catch(Exception exception) {
            context.logException(exception);
        }
    }

    /**
     * Returns false whatever dockable is passed.
     */
    public boolean isEnabled(Dockable dockable) {
        return false;
    }
}
