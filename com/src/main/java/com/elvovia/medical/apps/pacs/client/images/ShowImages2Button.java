/*
 * Each run builds a fresh second viewer window and fills it with the examinations or patients
 * taken from the current view. It passes the viewer stored in ShowImagesButton.viewer to the new
 * window. ShowImagesButton does the same with this class's viewer2, so these two static fields are
 * how each window reaches its partner. The entities are loaded on the Swing event thread after the
 * window is shown, and errors during loading are logged, not thrown.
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
 * Defines a button that opens a second JImagingViewer, linked to the first one, and sets it to
 * display the selected imaging examinations or patients.
 */
public class ShowImages2Button extends DefaultClientTaskButton {
    private static final long serialVersionUID = 692012328353424062L;

    /**
     * Holds one second viewer for the whole application. Each run replaces it, and
     * ShowImagesButton reads it when it builds the main viewer.
     */
    static JImagingViewer viewer2;

    public void run(ClientTaskExecutionContext context) throws NoahException {
        final InfoView viewContext = context.getViewContext();
        final NoahContext noahContext = context.getNoahContext();
        ClientFrame clientFrame = viewContext.getViewContainer().getClientFrame();

        final Entity[] selectedEntities;
        // An entity view gives a one-element array with the entity it shows. A collection view
        // gives its selection, and a null or empty selection ends the task before any window is
        // touched.
        if (viewContext instanceof EntityView) {
            selectedEntities = new Entity[]{(Entity) viewContext.getInfoSource()};
        } else {
            selectedEntities = ((CollectionView) viewContext).getSelectedEntities();
            if ((selectedEntities == null) || (selectedEntities.length == 0)) return;
        }

        String stringDict = StringDictionary.getInstance().getString("Dialog.Images.title");
        String title = clientFrame.getTitle() + " - " + stringDict + " 2";
        // The earlier second viewer is only hidden before the field is pointed at the new one.
        if (viewer2 != null) viewer2.setVisible(false);
        viewer2 = new JImagingViewer(clientFrame, "ws.2", title, false, ShowImagesButton.viewer);
        viewer2.setVisible(true);
        // Loading runs after the current event finishes. The type of the first entity picks the
        // branch and every entity is cast to that type. For example, three selected examinations
        // become a three-element list for openExams, while a selection starting with a patient
        // goes to openPatients.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    if (selectedEntities[0] instanceof PtsImagingExamination) {
                        ArrayList<PtsImagingExamination> list = new ArrayList<>();
                        for (Entity entity : selectedEntities) list.add((PtsImagingExamination) entity);
                        viewer2.openExams(list);
                    } else {
                        ArrayList<PtsPatient> list = new ArrayList<>();
                        for (Entity entity : selectedEntities) list.add((PtsPatient) entity);
                        viewer2.openPatients(list);
                    }
                } catch (Exception e) {
                    noahContext.logException(e);
                }
            }
        });
    }

    public void refreshViews(ClientTaskExecutionContext context) {
    }

    /**
     * Enables the button when the user holds at least one of the six listed roles. If reading the
     * user or a role throws, the error is logged and the enabled state stays as it was.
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
