/*
 * Registers the actions of the "Imaging.View" category on an imaging viewer: new panels, a gallery
 * of grid layouts, cine, selection, localizer mappings, synchronization, sorting, window presets
 * and visibility toggles. Each viewer.addAction call names the category and a group, and group
 * names are the category name plus a dotted suffix. The nested gallery model is enabled only when
 * the docked item is an image view panel.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.view.synchronizer.ActionAddLocalizerSet;
import com.elvovia.medical.imaging.view.actions.view.synchronizer.ActionRemoveLocalizer;
import com.elvovia.medical.imaging.view.actions.view.synchronizer.ActionSynchronizationSettings;
import com.elvovia.medical.imaging.view.ribbon.RibbonActionModel;
import com.elvovia.medical.imaging.view.ribbon.RibbonGalleryActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

public class TaskView {

    /**
     * @param theme  The UITheme used by Noah.
     * @param viewer The viewer to which the actions are added.
     */
    public static void create(UITheme theme, JImagingViewer viewer) {

        // Group names derive from this prefix, for example "Imaging.View.Layout" and
        // "Imaging.View.Selection".
        String rawViewCategoryName = "Imaging.View";
        String centralViewLayoutGroup = rawViewCategoryName + ".Layout";
        String selectionGroup = rawViewCategoryName + ".Selection";
        String mappingsGroup = rawViewCategoryName + ".Mappings";


        // The action which opens a new image panel.
        viewer.addAction(
                rawViewCategoryName, false,
                centralViewLayoutGroup, false,
                new ActionNewImagePanel(theme, viewer)
        );

        // The action which opens a new tiled image panel.
        viewer.addAction(
                rawViewCategoryName, false,
                centralViewLayoutGroup, false,
                new ActionNewTiledImagePanel(theme, viewer)
        );

        // One layout action for each combination of rows and columns, up to 6x6.
        RibbonActionModel[][] gridLayoutArray = new RibbonActionModel[ImageViewGridLayout.MAX_ROWS][ImageViewGridLayout.MAX_COLUMNS];
        // Rows and columns count from 1 but are stored at index minus 1, so entry [r-1][c-1] holds
        // the r-by-c layout and [0][0] is 1x1.
        for (int rows = 1; rows <= ImageViewGridLayout.MAX_ROWS; ++rows)
            for (int cols = 1; cols <= ImageViewGridLayout.MAX_COLUMNS; ++cols)
                gridLayoutArray[rows - 1][cols - 1] = new ActionLayout(theme, viewer, rows, cols);

        // Define an action gallery which holds all of the layout actions.
        RibbonGalleryActionModel actionGallery =
                new ActionGalleryLayout(viewer, centralViewLayoutGroup + ".Grid", centralViewLayoutGroup + ".Grid");

        // The layout actions reach the viewer only through this gallery; none of them is added
        // directly.
        actionGallery.setActionModels(gridLayoutArray);

        viewer.addAction(
                rawViewCategoryName, false,
                centralViewLayoutGroup, false,
                actionGallery
        );

        // Cine shares the layout group with the panel and grid actions.
        viewer.addAction(rawViewCategoryName, false, centralViewLayoutGroup, false, new ActionCine(theme, viewer));

        // Select all and select none share the selection group.
        viewer.addAction(rawViewCategoryName, false, selectionGroup, false, new ActionSelectAll(theme, viewer));
        viewer.addAction(rawViewCategoryName, false, selectionGroup, false, new ActionSelectNone(theme, viewer));

        // Both localizer actions work on the viewer's synchronization manager.
        viewer.addAction(
                rawViewCategoryName, false,
                mappingsGroup, false,
                new ActionAddLocalizerSet(theme, viewer, viewer.getSynchronizationManager())
        );
        viewer.addAction(
                rawViewCategoryName, false,
                mappingsGroup, false,
                new ActionRemoveLocalizer(theme, viewer, viewer.getSynchronizationManager())
        );

        //synchronization options group
        viewer.addAction(
                rawViewCategoryName, false,
                rawViewCategoryName + ".Synchronization", false,
                new ActionSynchronizationSettings(theme, viewer, viewer.getSynchronizationManager())
        );

        //sorting options group
        viewer.addAction(
                rawViewCategoryName, false,
                rawViewCategoryName + ".Sorting", false,
                new ActionSort.MenuActionModel(viewer, true)
        );

        viewer.addAction(
                rawViewCategoryName, false,
                rawViewCategoryName + ".Sorting", false,
                new ActionSort.MenuActionModel(viewer, false)
        );

        // The window preset menu sits in the sorting group as well.
        viewer.addAction(
                rawViewCategoryName, false,
                rawViewCategoryName + ".Sorting", false,
                new ActionWindowPreset.MenuActionModel(viewer)
        );

        String centralViewAnnotationsGroup = rawViewCategoryName + ".Visible";
        viewer.addAction(rawViewCategoryName, false, centralViewAnnotationsGroup, false,
                new ActionTextVisible(theme, viewer));

        // This action gets its own name and is told which layer to hide before it is added.
        ActionAnnotationsVisible action = (new ActionAnnotationsVisible(theme, viewer,
                rawViewCategoryName + ".AnnotationsMeasurementsVisible"));
        action.setLayerToHide("Measurements");
        viewer.addAction(rawViewCategoryName, false, centralViewAnnotationsGroup, false, action);

        viewer.addAction(rawViewCategoryName, false, centralViewAnnotationsGroup, false,
                new ActionAllVisible(theme, viewer));
        viewer.addAction(rawViewCategoryName, false, centralViewAnnotationsGroup, false,
                new ActionNoneVisible(theme, viewer));

    }

    //--------------------------------
    // Inner classes
    //--------------------------------

    static class ActionGalleryLayout extends RibbonGalleryActionModel {

        public ActionGalleryLayout(JImagingViewer viewer, String name, String iconName) {
            super(viewer, name, iconName);
        }

        @Override
        public boolean isEnabled(Dockable dockable) {
            // The gallery is enabled only when isImageViewPanel accepts the dockable.
            return isImageViewPanel(dockable);
        }

    }

}
