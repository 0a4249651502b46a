/*
 * Registers the processing ribbon actions under the Imaging.Process task, choosing which ones by
 * licence and workstation configuration. The reformatting group with MPR is always added, and a
 * viewer-only licence stops there. Otherwise the maps group gets the values action, plus T2,
 * diffusion and flip-angle maps when ShowProcessingTools in the Viewer section is true. The Matlab
 * group then gets export and import.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.WorkstationConfig;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;

public class TaskProcess {

    public static void create(UITheme theme, JImagingViewer viewer) {
        boolean viewer_only = PTSInitializer.getLicense().isViewer();
        // Read from the Viewer section of the workstation configuration; it only matters when the
        // licence is not viewer-only.
        boolean processing_tools = WorkstationConfig.getBoolean("Viewer","ShowProcessingTools");

        String process = "Imaging.Process";
        String reformatting = "Imaging.Process.Reformatting";
        // Added before any check, so MPR is present for every licence and configuration.
        viewer.addAction(process, false, reformatting, false, new ActionMPR(theme, viewer));
        if(!viewer_only) {
            String maps = "Imaging.Process.Maps";
            viewer.addAction(process, false, maps, false, new ActionOpenValues(theme,viewer));
            if(processing_tools) {
                viewer.addAction(process, false, maps, false, new ActionT2Map(theme, viewer));
                viewer.addAction(process, false, maps, false, new ActionDiffusionMap(theme, viewer));
                viewer.addAction(process, false, maps, false, new ActionFlipAngleMap(theme, viewer));
            }
        }
        if(!viewer_only) {
            String matlab = "Imaging.Process.Matlab";
            viewer.addAction(process, false, matlab, false, new ActionExportToMatlab(theme, viewer));
            viewer.addAction(process, false, matlab, false, new ActionImportFromMatlab(theme, viewer));
        }
        if(!viewer_only && processing_tools) {
            String segmentation = "Imaging.Process.Segmentation";
        }
    }
}
