/*
 * Client-side image processing plug-in that is both an entity and a client job. It exposes its
 * name and author, runs on a viewer, supplies a parameter view and releases its resources.
 */
package com.elvovia.medical.imaging.processors;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for client-side image processing plug-ins
 * 
 */
public interface ImageProcessor extends Entity,ClientJob {
	
    public String getName();

    public String getAuthor();

	public void processImages(JImagingViewer viewer);

	public EntityViewSpec getParametersViewSpec(JImagingViewer viewer, String idPrefix) throws NoahException;

	public void dispose();

}
