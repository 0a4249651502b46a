/*
 * Starts a multiplanar reformatting job for the selected image view. actionPerformed refuses with
 * an alert when no view is selected or the view is still in progress. Otherwise it numbers the
 * request and runs a VolumeGeneratorTask through the viewer's job runner. The task builds a
 * SliceVolume from the view and, when that succeeds, opens a panel titled MPR n on the Swing event
 * queue.
 */
package com.elvovia.medical.imaging.view.actions.process;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.volume.SliceVolume;
import com.elvovia.medical.imaging.processors.mpr.ImageViewMPRLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahException;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ActionMPR extends AbstractRibbonActionModel {

    public static final String NAME = "Imaging.Process.MPR";

    protected JImagingViewer viewer;
    protected int counter;

    public ActionMPR(UITheme theme, JImagingViewer viewer) {
        this(theme, viewer, NAME);
    }
    protected ActionMPR(UITheme theme, JImagingViewer viewer, String name) {
        super(theme, name, name);
        this.viewer = viewer;
        counter = 1;
    }
    public void actionPerformed(ActionEvent actionevent) {
        JImageView view = viewer.getSelectedView();
        // The check lives here because isEnabled always returns true, so the user sees the
        // NotReady message instead of a disabled button.
        if(view==null || view.isInProgress()) {
            viewer.alert("Messages.MPR.NotReady", null);
            return;
        }
        // The number is taken only after the guard, so refused clicks do not consume one; the
        // first accepted job becomes MPR 1 with key MPR1.
        int seq = counter++;
        DicomImageModel image = (DicomImageModel)view.getCurrentImage();
        view.getViewer().runJob(view.getViewer(), new VolumeGeneratorTask(seq, view, image));
    }

    public boolean isEnabled(Dockable dockable) {
        return true;
    }

    /**
     * Client job that carries its own sequence number, view and image. It is neither cancelable
     * nor a background job, and its onCancel and refreshViews do nothing.
     */
    public static class VolumeGeneratorTask implements ClientJob
    {
        int id;
        JImageView view;
        DicomImageModel image;

        public VolumeGeneratorTask(int id, JImageView view, DicomImageModel image)
        {
            this.id = id;
            this.view = view;
            this.image = image;
        }

        public String getName() {
            return "VolumeGeneratorTask";
        }
        public boolean isBackgroundJob() {
            return false;
        }
        public boolean isCancelable() {
            return false;
        }
        public void onCancel(ClientJobExecutionContext context) {
        }
        public void run(ClientJobExecutionContext context) throws NoahException
        {
            SliceVolume volume = SliceVolume.getVolume(view, context);
            // When no volume can be built the job ends without opening a panel.
            if (volume == null) return;
            // Panel creation is posted to the Swing event queue so it runs on the event thread
            // whichever thread runs the job.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    view.getViewer().createImagePanel("MPR " + id, "MPR" + id, new ImageViewMPRLayout(volume), true);
                }
            });
        }
        public void refreshViews(ClientJobExecutionContext context) {
        }
    }
}
