/*
 * Registers the patient ribbon actions on the viewer under the Imaging.Patients task, in three
 * groups. The patient group loads and opens a patient, the examination group loads and opens an
 * examination and opens its diagnosis, and the preferences group opens preferences. Each call
 * passes false for both flags beside the task and group keys.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.client.preferences.ActionOpenPreferences;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;

public class TaskPatients {

    public static final String NAME = "Imaging.Patients";

    public static void create(UITheme theme, JImagingViewer viewer) {
        String patients = NAME;
        String patient = "Imaging.Patients.Patient";
        viewer.addAction(patients, false, patient, false, new ActionLoadPatient(theme, viewer));
        viewer.addAction(patients, false, patient, false, new ActionOpenPatient(theme, viewer));
        String examination = "Imaging.Patients.Examination";
        viewer.addAction(patients, false, examination, false, new ActionLoadExam(theme, viewer));
        viewer.addAction(patients, false, examination, false, new ActionOpenExam(theme, viewer));
        viewer.addAction(patients, false, examination, false, new ActionOpenDiagnosis(theme, viewer));
        String preferences = "Imaging.Patients.Preferences";
        viewer.addAction(patients, false, preferences, false, new ActionOpenPreferences(theme, viewer));
    }
}
