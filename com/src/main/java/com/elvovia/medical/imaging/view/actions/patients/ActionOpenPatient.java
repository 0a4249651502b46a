/*
 * Registers nothing itself but opens an edit dialog for the patient found in the viewer's client
 * context. actionPerformed resolves the patient, looks up the patients collection view spec and
 * its entity spec for PtsPatient, wraps the patient in an edit-entity view, and opens the dialog
 * later on the Swing event queue. After that it reactivates the image view that was current when
 * the action fired. isEnabled uses the same patient lookup, so the action is enabled exactly when
 * actionPerformed would find a patient.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ActionOpenPatient extends AbstractPatientsAction {

    public static final String NAME = "Imaging.Patients.OpenPatient";

    public ActionOpenPatient(UITheme theme, JImagingViewer viewer) {
        super(theme, viewer, NAME);
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent actionevent) {
        final PtsPatient patient = getPatient(viewer.getClientContext());
        // With no patient in the context nothing opens, which matches the isEnabled test.
        if (patient==null) return;

        final InfoViewDialog dialog = viewer.getInfoViewDialog(StringDictionary.getInstance().getString("Dialog.Patient.title"));

        ClientSpecRepository repository = ClientSpecRepository.getInstance();
        CollectionViewSpec cvs = (CollectionViewSpec)repository.getViewSpec("pts.patients.Patients");
        EntityViewSpec evs = cvs.getEntitySpec(PtsPatient.class);

        final InfoViewsContents infoviews = new InfoViewsContents(evs, "entityview.EditEntity", patient);
        // Captured at click time, so the view that was active then is the one reactivated after
        // the dialog.
        final JDockableView currentview = viewer.getCurrentView();

        // Deferred with invokeLater so the dialog opens after the current event has been handled;
        // activateView runs only once open has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.open(null, infoviews);
                viewer.activateView(currentview);
           }
        });

    }


    public boolean isEnabled(Dockable dockable) {
        return getPatient(viewer.getClientContext()) != null;
    }

}
