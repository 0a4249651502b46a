/*
 * Ribbon button that copies the viewer's selected annotations to the viewer's annotation clipboard
 * and then refreshes the ribbons. The work goes through viewer.runTask with a ClientTask whose run
 * step is empty and whose refreshViews step does the copy. The button is enabled only when a
 * dockable is given and the annotation selection is non-empty.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahException;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionCopyAnnotations extends AbstractRibbonActionModel{

	JImagingViewer viewer;
	
	public static final String NAME = "Imaging.Tools.CopyAnnotations";
	
    public ActionCopyAnnotations(UITheme theme, JImagingViewer viewer) {
        super(theme, NAME, NAME);
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent event) {
    	viewer.runTask(viewer, new ClientTask() {
			
			public void run(ClientTaskExecutionContext executionContext)
			throws NoahException {
				
			}
			
			// Ribbons are refreshed after the copy so that buttons such as paste, whose enabled
			// state depends on the clipboard, can check it again.
			public void refreshViews(ClientTaskExecutionContext executionContext) {
				viewer.getAnnotationClipboard().copy(viewer);
				viewer.refreshRibbons(null);
			}
		});
    }

    public boolean isToggle() {
        return false;
    }

    public boolean isEnabled(Dockable dockable) {
        if (dockable != null) {
            return !viewer.getAnnotationSelection().isEmpty();
        } else {
            return false;
        }
    }
    
}
