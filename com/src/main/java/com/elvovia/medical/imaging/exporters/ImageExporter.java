package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for all image exporters implementations
 * 
 */
public interface ImageExporter extends Entity, ClientJob {

    /**
     * Exporters are both entities, whose parameters bind to properties such as author and
     * imageNamePrefix, and client jobs run by the viewer.
     */
    @Override
    String getName();

    /**
     * Bound to the "author" field shown first in the parameter view.
     */
    String getAuthor();

    /**
     * Starts exporting of the images specified by viewerPanel
     * 
     * @param viewerPanel
     */
    void exportImages(JImagingViewer viewerPanel);

    /**
     * Creates exporter's parameters view spec.
     * 
     * @param viewerPanel
     * @param exporterName
     * @return the parameters view spec
     * @throws NoahException
     */
    EntityViewSpec getParametersViewSpec(JImagingViewer viewerPanel, String exporterName) throws NoahException;

    /**
     * Disposes exporter and all of it's resources
     */
    void dispose();

}
