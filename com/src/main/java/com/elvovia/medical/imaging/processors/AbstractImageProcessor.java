/*
 * Base for image processors run as client jobs from a viewer. processImages posts a job request on
 * the Swing event thread with the viewer as trigger. run later recovers that viewer from the
 * execution context and hands it to the subclass's doProcessImages. Any exception from processing
 * goes to the context's exception handler, and cleanUp runs whether processing succeeds or fails.
 */
package com.elvovia.medical.imaging.processors;

import com.elvovia.medical.imaging.AbstractImageHandler;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import javax.swing.SwingUtilities;

public abstract class AbstractImageProcessor extends AbstractImageHandler implements ImageProcessor {

    public AbstractImageProcessor(NoahContext context, String name, String description) throws NoahException {
        super(context, name, description);
    }

    public void processImages(final JImagingViewer viewer) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Note, viewer is used as the trigger
                viewer.runJob(viewer, AbstractImageProcessor.this);
            }
        });
    }


    public void run(ClientJobExecutionContext execCtx) throws NoahException {
        NoahContext context = execCtx.getNoahContext();
        // The trigger is the viewer passed to runJob in processImages, so the cast holds for jobs
        // started that way.
        JImagingViewer viewer = (JImagingViewer) execCtx.getTrigger();
        try {
            doProcessImages(execCtx, viewer);
        } catch (Exception e) {
             context.handleException(e);
        } finally {
            cleanUp();
        }
    }


    protected abstract void doProcessImages(ClientJobExecutionContext execCtx, JImagingViewer viewer) throws NoahException;

    public EntityViewSpec getParametersViewSpec(JImagingViewer viewer, String viewSpecName) throws NoahException {
        return super.getParametersViewSpec(viewer, viewSpecName);
    }

    /**
     * Left empty, so a job refreshes no views unless a subclass overrides this.
     */
    public void refreshViews(ClientJobExecutionContext execCtx) {


    }

}
