/*
 * Contract for image importers that are both persistent entities and client jobs. They expose a
 * name and an author, can start themselves from a viewer, convert a list of files into image
 * models, or pass each file to a caller's ImageProcessor, and supply a parameter view for a
 * viewer. AbstractImageImporter implements the import methods.
 */
package com.elvovia.medical.imaging.importers;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.io.File;
import java.util.ArrayList;

public interface ImageImporter extends Entity, ClientJob {
  public String getName();
  public String getAuthor();
  
  public void importImages(JImagingViewer viewer, boolean stopOnException);
  
  public void importAndProcessImages(ClientJobExecutionContext execCtx, 
                                     final ArrayList<File> importFiles, final ImageProcessor processor,
                                     boolean stopOnException) 
                                     throws NoahException;
  
  public ArrayList<ImageModel> importImages(ClientJobExecutionContext execCtx, 
                                            final ArrayList<File> importFiles, 
                                            boolean stopOnException) 
                                            throws NoahException;
   
  public EntityViewSpec getParametersViewSpec(JImagingViewer imgViewer, String groupName) throws NoahException;
  
  public void dispose();
  
  /**
   * Receives one file per call; importAndProcessImages calls it inside a separate entity session
   * for each file.
   */
  public interface ImageProcessor {
    public void process(NoahContext ctx, File importFile) throws NoahException;
  }
}
