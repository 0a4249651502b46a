/*
 * Adds helpers for processors that read and produce DICOM images. They cover alerts that block
 * until shown on the Swing event thread, a new output series with a fresh instance UID, typed
 * pixel buffer access, the first area annotation as region of interest, and writing a display
 * window into both the image model and its DICOM header. Before the parameter view is built,
 * subclasses refresh their values through updateParameterValues; if that fails, no view is
 * returned. Jobs run in the foreground and can be cancelled.
 */
package com.elvovia.medical.imaging.processors;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageArea;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public abstract class DicomImageProcessor extends AbstractImageProcessor {
    /**
     * The timeout is read from the node once at construction and kept for the processor's
     * lifetime.
     */
    int connectionIdleTimeout;

    public DicomImageProcessor(NoahContext context, String name, String description) throws NoahException {
        super(context, name, description);
        connectionIdleTimeout = context.getNode().getConnectionIdleTimeout();
    }


    /**
     * Blocks the calling thread until the alert has run on the event thread, so it must be called
     * from a job thread, because invokeAndWait refuses calls made on the event thread itself.
     * Exceptions while showing the alert are swallowed.
     */
    protected void alert(final ClientJobExecutionContext execCtx, final String key, final String[] params) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    execCtx.getViewContext().getViewContainer().getClientFrame().alert(key, params);
                }
            });
        } catch (Exception exc) {
            // ignored
        }
    }

    /**
     * Shows the message like alert, but through the context's client frame, then always throws a
     * NoahException with the same key and params so the caller's processing stops.
     */
    protected void error(final ClientJobExecutionContext execCtx, final String key, final String[] params) throws NoahException {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    execCtx.getClientFrame().alert(key, params);
                }
            });
        } catch (Exception exc) {
            // ignored
        }
        throw new NoahException(key, params);
    }


    /**
     * Builds a series entity in the patient collection with the given number, a newly generated
     * instance UID and the description, then wraps it as an ImageSeries.
     */
    protected ImageSeries createOutputSeries(NoahContext context, int seriesNumber, String description) throws NoahException {
        EntityCollection collection = EntitiesSetup.getPtsBase(context).getEntityCollection(
                context, "pts.patients.MedicalImageSeries");
        PtsMedicalImageSeries medicalImageSeries = new PtsMedicalImageSeries(context, collection);
        medicalImageSeries.setNumber(seriesNumber);
        medicalImageSeries.setSeriesInstanceUID(DicomServerService.generateInstanceUID(context));
        medicalImageSeries.setDescription(description);
        return new ImageSeries(context, medicalImageSeries);
    }


    /**
     * Each typed getter casts the same source buffer, so the chosen type must match the image's
     * pixel storage; otherwise the cast throws ClassCastException.
     */
    protected short[] getPixelBufferShort(DicomImageModel image, boolean forceLoad) throws NoahException {
        return (short[]) image.getSource().getBuffer(forceLoad);
    }


    protected byte[] getPixelBufferByte(DicomImageModel image, boolean forceLoad) throws NoahException {
        return (byte[]) image.getSource().getBuffer(forceLoad);
    }

    protected int[] getPixelBufferInt(DicomImageModel image, boolean forceLoad) throws NoahException {
        return (int[]) image.getSource().getBuffer(forceLoad);
    }


    /**
     * Returns the first area annotation in list order, or null when the image has no annotation
     * list or the list holds no area annotation.
     */
    protected ImageAreaAnnotation getROIAnnotation(DicomImageModel src) {
        Collection annotations = src.getAttributes().getAnnotationList().getAnnotations();
        if (annotations == null) {
            return null;
        }
        for (ImageAnnotation annotation : (Collection<ImageAnnotation>) annotations) {
            if (annotation instanceof ImageAreaAnnotation) {
                return (ImageAreaAnnotation) annotation;
            }
        }
        return null;
    }

    protected ImageArea getROIArea(DicomImageModel model) {
        ImageAreaAnnotation areaAnnotation = getROIAnnotation(model);
        if (areaAnnotation != null) {
            return areaAnnotation.getImageArea();
        }
        return null;
    }

    /**
     * Gives 0.0 when there is no region, which callers cannot tell apart from a region whose
     * average is zero.
     */
    protected double getROIAverageValue(DicomImageModel model) {
        double result = 0.0;

        ImageArea area = getROIArea(model);
        if (area != null) {
            result = area.getAverageValue();
        }

        return result;
    }


    protected EntityBase getEntityBase(NoahContext context) throws NoahException {
        return EntitiesSetup.getPtsBase(context);
    }

    protected abstract void updateParameterValues(JImagingViewer viewer) throws NoahException;

    /**
     * By default every selection is accepted.
     */
    protected boolean appliesToSelection(JImagingViewer viewer) {
        return true;
    }

    /**
     * Parameter values are refreshed first so the view shows current values; a failure is logged
     * and yields null instead of a view.
     */
    public EntityViewSpec getParametersViewSpec(JImagingViewer viewer, String viewSpecName) throws NoahException {
        boolean ret = false;
        try {
            updateParameterValues(viewer);
            ret = true;
        } catch (Exception e) {
            viewer.getClientContext().logException(e);
        }
        if (ret) {
            return super.getParametersViewSpec(viewer, viewSpecName);
        } else {
            return null;
        }

    }


    /**
     * Sets the window on the model, replaces its presets with this single named preset, and writes
     * center and width into the DICOM header as decimal strings.
     */
    protected void setOutputWindow(DicomImageModel image, String presetName, int c, int w) throws NoahException {
        image.setWindow(c, w);

        ImageWindowPreset preset = new ImageWindowPreset(presetName, c, w);
        ArrayList<ImageWindowPreset> list = new ArrayList<>(1);
        list.add(preset);
        image.getAttributes().setWindowPresets(list);

        DicomObject dicomObject = image.getImageDefinition();
        dicomObject.putDouble(Tag.WindowCenter, VR.DS, c);
        dicomObject.putDouble(Tag.WindowWidth, VR.DS, w);

    }


    /**
     * Processors run in the foreground, and onCancel below adds no handling of its own when a job
     * is cancelled.
     */
    public boolean isBackgroundJob() {
        return false;
    }


    public boolean isCancelable() {
        return true;
    }


    public void onCancel(ClientJobExecutionContext execCtx) {
    }


    public void dispose() {
        super.dispose();
    }


}
