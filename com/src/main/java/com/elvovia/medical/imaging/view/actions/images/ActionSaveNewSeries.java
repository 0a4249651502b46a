/*
 * Creates a new DICOM series from the viewer's current selection and saves it. actionPerformed
 * first asks createSeries for a series bound to the current examination, using a dialog that
 * collects the series number and description. A null result stops the action. addSelectedImages
 * then clones each selected image, or every image of a selected series, through addImageCopy. That
 * method rewrites the identity, date and series tags so the copies belong to the new series. The
 * filled series goes to an ImageSaver job that the viewer runs.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSaver;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.patients.AbstractPatientsAction;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.EntityCollection;
import com.javadocking.dockable.Dockable;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class ActionSaveNewSeries extends AbstractPatientsAction {

    public static final String NAME = "Imaging.Images.SaveNewSeries";

    public ActionSaveNewSeries(UITheme theme, JImagingViewer viewer) {
        super(theme, viewer, ActionSaveNewSeries.NAME);
    }

    /**
     * Returns null when getExamination finds none, when the dialog is cancelled, or when any step
     * throws; an exception is logged, not shown.
     */
    protected ImageSeries createSeries() {
        ImageSeries series = null;
        NoahContext nContext = viewer.getClientContext();
        try {
            PtsImagingExamination exam = getExamination(nContext);
            if (exam != null) {
                // JOptionPane lays out alternating labels and editors. Index 1 holds the number
                // field and index 3 the description field, and both are read back after OK.
                Object[] controls =
                    { "Series Number",
                      new JFormattedTextField(new DecimalFormat("####0")), // seriesNumber
                      "Series Description",
                      new JTextField() };
                ((JFormattedTextField)controls[1]).setColumns(6);
                ((JTextField)controls[3]).setColumns(20);
                // The dialog is centred on the current view, or on the viewer itself when no view
                // is current.
                Container panel = viewer.getCurrentView();
                if (panel == null) panel = viewer;
                if (JOptionPane.showConfirmDialog(panel,
                                                  controls,
                                                  "New Series",
                                                  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    // If the number field was left empty, getValue returns null and intValue
                    // throws. The catch then makes the method return null.
                    int seriesNumber = ((Number)((JFormattedTextField)controls[1]).getValue()).intValue();
                    String seriesDesc = ((JTextField)controls[3]).getText().trim();
                    // Create new DICOM series
                    EntityCollection seriesCol = EntitiesSetup.getPtsBase(nContext).getEntityCollection(nContext, "pts.patients.MedicalImageSeries");
                    PtsMedicalImageSeries seriesEnt = new PtsMedicalImageSeries(nContext, seriesCol);
                    seriesEnt.setNumber(seriesNumber);
                    seriesEnt.setDescription(seriesDesc);
                    // A freshly generated instance UID gives the new series its own identity
                    // instead of the source series' UID.
                    seriesEnt.setSeriesInstanceUID(DicomServerService.generateInstanceUID(nContext));
                    seriesEnt.setExamination(nContext, exam);
                    series = new ImageSeries(nContext, seriesEnt);
                }
            }
        } catch (Exception ex) {
            series = null;
            nContext.logException(ex);
        }
        return series;
    }

    /**
     * Clones one image with a newly generated instance UID and the given number, then overwrites
     * tags on the clone's DICOM object and appends it to the series. The cast requires every
     * selected image to be a DicomImageModel.
     */
    protected void addImageCopy(NoahContext nContext,
                                ImageSeries series,
                                Date curDate,
                                ImageModel image,
                                int number) throws NoahException {
        // Create new DICOM image in the series
        DicomImageModel dicom = (DicomImageModel)image.clone(DicomServerService.generateInstanceUID(nContext),
                                                             number,
                                                             false,
                                                             false);
        DicomObject obj = dicom.getImageDefinition();
        // Setup implementation specific information
        obj.putString(Tag.ImplementationClassUID, VR.UI, "1.3.6.1.4.1.28104");
        obj.putString(Tag.ImplementationVersionName, VR.SH, "Acme Imaging");
        // Series date/time from the given date
        obj.putDate(Tag.SeriesDate, VR.DA, DateTools.stripTime(curDate));
        obj.putDate(Tag.SeriesTime, VR.TM, DateTools.stripDate(curDate));
        // Acquisition, content and instance creation date/time from the current time
        Date curTime = new Date();
        obj.putDate(Tag.AcquisitionDate, VR.DA, DateTools.stripTime(curTime));
        obj.putDate(Tag.AcquisitionTime, VR.TM, DateTools.stripDate(curTime));
        obj.putDate(Tag.ContentDate, VR.DA, DateTools.stripTime(curTime));
        obj.putDate(Tag.ContentTime, VR.TM, DateTools.stripDate(curTime));
        obj.putDate(Tag.InstanceCreationDate, VR.DA, DateTools.stripTime(curTime));
        obj.putDate(Tag.InstanceCreationTime, VR.TM, DateTools.stripDate(curTime));
        obj.putString(Tag.InstanceCreatorUID, VR.UI, "1.3.6.1.4.1.28104");
        // Setup series specific information
        PtsMedicalImageSeries ent = series.getSeriesEntity(nContext);
        obj.putString(Tag.SeriesDescription, VR.LO, ent.getDescription());
        obj.putInt(Tag.SeriesNumber, VR.IS, ent.getNumber());
        obj.putString(Tag.SeriesInstanceUID, VR.UI, ent.getSeriesInstanceUID());
        // ImageType marks every copy as a derived, secondary image.
        obj.putStrings(Tag.ImageType, VR.CS, new String[] { "DERIVED", "SECONDARY" });
        obj.putString(Tag.AcquisitionNumber, VR.IS, null);
        series.addImage(dicom);
    }

    /**
     * Numbers the copies from 1 in selection order. An image-level entry takes one number and a
     * series-level entry takes one per image, so selecting image A and then a three-image series
     * numbers A as 1 and the series images as 2, 3 and 4. Entries at any other level are skipped.
     */
    protected void addSelectedImages(ImageSeries series) {
        NoahContext nContext = viewer.getClientContext();
        try {
            ContentSelectionModel selection = viewer.getContentSelection();
            int number = 1;
            Date curDate = new Date();
            for (ContentSelectionModel.Entry entry : selection.getSelection()) {
                if (entry.isImageLevel()) {
                    addImageCopy(nContext, series, curDate, entry.getImage(false), number++);
                } else if (entry.isSeriesLevel()) {
                    for (ImageModel image : entry.getImageSeries().getAllImages()) {
                        addImageCopy(nContext, series, curDate, image, number++);
                    }
                }
            }
        } catch (Exception ex) {
            // The error is logged and then rethrown unchecked, so actionPerformed shows it as an
            // alert and the saver job never runs.
            nContext.logException(ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            ImageSeries newSeries = createSeries();
            if (newSeries != null) {
                addSelectedImages(newSeries);
                // The saver job receives only the new series, and only after all copies have been
                // added to it.
                ImageSaver job = new ImageSaver();
                job.addSeries(newSeries);
                viewer.runJob(job);
            }
        } catch (Exception ex) {
            viewer.alert("PTS0024", new String[] { ex.getMessage() });
        }
    }

    @Override
    public boolean isEnabled(Dockable target) {
        return true;
    }
}
