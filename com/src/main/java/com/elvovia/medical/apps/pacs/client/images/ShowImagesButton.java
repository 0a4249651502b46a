/*
 * Opens the main imaging viewer for the examinations or patients selected in a view, either
 * through run or by other code calling the static show method. show hides any open viewer, builds
 * a new one that is given ShowImages2Button.viewer2 (possibly null), and then shows and focuses
 * it. It then queues the loading of the entities onto the Swing event thread. The static viewer
 * field is read by ShowImages2Button when it builds the second window, so the two fields link the
 * windows in either order.
 */
package com.elvovia.medical.apps.pacs.client.images;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Defines a button that can open a JImagingViewer and set it to display a selection of
 * imaging examinations or patients.
 */
public class ShowImagesButton extends DefaultClientTaskButton {
    private static final long serialVersionUID = 692012328353424062L;

    /**
     * Holds one main viewer. Each call to show replaces it, and ShowImages2Button reads it as the
     * partner for its window.
     */
    static JImagingViewer viewer;

    /**
     * Expects at least one entity, and the first entity's type decides how all of them are cast.
     * run always passes a non-empty array.
     */
    static public void show(ClientFrame clientFrame, final Entity[] selectedEntities) {
        final NoahContext noahContext = clientFrame.getClientContext();
        String stringDict = StringDictionary.getInstance().getString("Dialog.Images.title");
        String title = clientFrame.getTitle() + " - " + stringDict;
        if (viewer != null) viewer.setVisible(false);
        // If building or showing the viewer throws, the error is logged and nothing is loaded,
        // while the previous viewer stays hidden.
        try {
            viewer = new JImagingViewer(clientFrame, "ws.1", title, true, ShowImages2Button.viewer2);
            viewer.setVisible(true);
            viewer.requestFocusInWindow();
        } catch (Exception e) {
            noahContext.logException(e);
            return;
        }

        // Deferring the load lets show return as soon as the window appears. An exception while
        // casting or opening is logged and not rethrown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // For example, two examinations become a two-element list for openExams, and a
                    // patient in first place sends every entity to openPatients.
                    if (selectedEntities[0] instanceof PtsImagingExamination) {
                        ArrayList<PtsImagingExamination> list = new ArrayList<>();
                        for (Entity entity : selectedEntities) list.add((PtsImagingExamination) entity);
                        viewer.openExams(list);
                    } else {
                        ArrayList<PtsPatient> list = new ArrayList<>();
                        for (Entity entity : selectedEntities) list.add((PtsPatient) entity);
                        viewer.openPatients(list);
                    }
                } catch (Exception e) {
                    noahContext.logException(e);
                }
            }
        });
    }

    public void run(ClientTaskExecutionContext context) throws NoahException {
        final InfoView viewContext = context.getViewContext();
        ClientFrame clientFrame = viewContext.getViewContainer().getClientFrame();

        final Entity[] selectedEntities;
        // An entity view contributes the one entity it shows. A collection view contributes its
        // selection, and the method stops here when that selection is null or empty.
        if (viewContext instanceof EntityView) {
            selectedEntities = new Entity[]{(Entity) viewContext.getInfoSource()};
        } else {
            selectedEntities = ((CollectionView) viewContext).getSelectedEntities();
            if ((selectedEntities == null) || (selectedEntities.length == 0)) return;
        }
        show(clientFrame, selectedEntities);
    }

    public void refreshViews(ClientTaskExecutionContext context) {
    }

    /**
     * The button is enabled if any one of the six roles matches. If the role lookup throws, the
     * error is logged and the button keeps its current enabled state.
     */
    public void refreshElementStatus(ActionElement element, InfoView viewContext) {
        NoahContext noahContext = viewContext.getContext();
        try {
            UserProfile userProfile = noahContext.getUser();
            boolean canCheck =
                    userProfile.hasRole(noahContext, "ADiagnosingDoctor") ||
                            userProfile.hasRole(noahContext, "BDiagnosingDoctor") ||
                            userProfile.hasRole(noahContext, "MedicalPhysisist") ||
                            userProfile.hasRole(noahContext, "SystemAdministrator") ||
                            userProfile.hasRole(noahContext, "Viewer") ||
                            userProfile.hasRole(noahContext, "Operator");
            element.setEnabled(canCheck);
        } catch (Exception e) {
            noahContext.logException(e);
        }
    }
}
