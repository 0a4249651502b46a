/*
 * Builds the viewer's Images ribbon segment, adding the Save, Compress, Export and Progress groups
 * according to the license. A viewer-only license gets none of these groups unless it is also a
 * clinical viewer license, which still gets Compress. Any other license gets all four groups.
 * Every action is registered under the same origin key with its own group key.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.exporters.AsciiImageExporter;
import com.elvovia.medical.imaging.exporters.BmpImageExporter;
import com.elvovia.medical.imaging.exporters.ClipboardImageExporter;
import com.elvovia.medical.imaging.exporters.DicomImageExporter;
import com.elvovia.medical.imaging.exporters.ImageRoiExporter;
import com.elvovia.medical.imaging.exporters.JpegImageExporter;
import com.elvovia.medical.imaging.exporters.PngImageExporter;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.images.print.PrintMenuActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonMenuActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;

public class TaskImages {

    public static void create(UITheme theme, JImagingViewer viewer) {
        NoahContext nContext = viewer.getClientContext();
        PTSLicense pl = PTSInitializer.getLicense();
        // Both license flags are read once, when the segment is built.
        boolean isViewerOnly = pl.isViewer();
        boolean isClinicalOnly = pl.isClinicalViewer();
        // Main "Images" segment
        String originKey = "Imaging.Images";
        // "Images->Save" group
        if (!isViewerOnly) {
            String groupKey = "Imaging.Images.Save";
            // The boolean after the group key is true only for the two compress toggles; every
            // other action passes false.
            viewer.addAction(originKey, false, groupKey, false, new ActionSave(theme, viewer));
            viewer.addAction(originKey, false, groupKey, false, new ActionSaveAll(theme, viewer));
            viewer.addAction(originKey, false, groupKey, false, new ActionSaveNewSeries(theme, viewer));
            // Print menu in the "Images->Save" group
            viewer.addAction(originKey, false, groupKey, false, new PrintMenuActionModel(viewer));
        }
        // "Images->Compress" group
        if (!isViewerOnly || isClinicalOnly) {
            String groupKey = "Imaging.Images.Compress";
            // Two ActionCompress instances share this group, one per level key, and both set
            // compression on the same viewer.
            viewer.addAction(originKey, false, groupKey, true, new ActionCompress(theme, viewer, ActionCompress.MEDIUM));
            viewer.addAction(originKey, false, groupKey, true, new ActionCompress(theme, viewer, ActionCompress.HIGH));
        }
        // "Images->Export" group
        if (!isViewerOnly) {
        	String groupKey = "Imaging.Images.Export";
        	// Each exporter is built with the client context. If any constructor throws, the whole
        	// Export menu is skipped and the error is logged.
        	try {
        		 RibbonActionModel[] children = {
        				 new ActionExportImages(theme, viewer, new PngImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new JpegImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new BmpImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new AsciiImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new ClipboardImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new DicomImageExporter(nContext)),
        				 new ActionExportImages(theme, viewer, new ImageRoiExporter(nContext))
        		 };
        		 // The seven export actions are grouped under one menu model instead of being
        		 // added to the group one by one.
        		 viewer.addAction(originKey, false, groupKey, false,
        				 new RibbonMenuActionModel(viewer, "Imaging.Images.Export", "Imaging.Images.Export", children));
        	} catch (Exception ex) {
        		nContext.logException(ex);
        	}
        }
        // "Images->Progress" group
        if (!isViewerOnly) {
            String groupKey = "Imaging.Images.Progress";
            // The Progress group holds only the loader manager action and, like Save and Export,
            // is left out for viewer-only licenses.
            viewer.addAction(originKey, false, groupKey, false, new ActionImageLoaderManager(theme, viewer));
        }
    }
}
