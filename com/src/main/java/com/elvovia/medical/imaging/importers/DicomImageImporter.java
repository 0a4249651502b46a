/*
 * Reads DICOM data with dcm4che2 into DicomImageModel objects, one per frame. The file-based
 * importImage opens the file, unwraps gzip for a ".gz" name and feeds the stream to the first
 * stream overload, which reads the full object, pixels included, and keeps its transfer syntax.
 * The other two overloads stop at the pixel data and attach either supporting files or a medical
 * image files record to each model. The series name comes from the first model's
 * SeriesDescription, and sorting leaves the import order unchanged.
 */
package com.elvovia.medical.imaging.importers;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;

public class DicomImageImporter extends AbstractImageImporter {
  private static final long serialVersionUID = 1555662659730592283L;
  
  /**
   * A single shared handler stops parsing when the PixelData tag is reached, so overloads using it
   * read only the header attributes.
   */
  public static DicomInputHandler IGNORE_PIXELS = new StopTagInputHandler(Tag.PixelData);

  public DicomImageImporter(NoahContext ctx) throws NoahException {
    super(ctx, "DICOM Importer", "Elvovia");
  }

  public EntityBase getEntityBase(NoahContext ctx) throws NoahException {
    return EntitiesSetup.getPtsBase(ctx);
  }
  
  public ArrayList<ImageModel> importImage(NoahContext ctx, InputStream is, ProgressReporter reporter) 
  throws NoahException {
    ArrayList<ImageModel> list = new ArrayList<ImageModel>(5);
    
    try {
      DicomInputStream in = new DicomInputStream(new BufferedInputStream(is, 65536));
      DicomObject root = in.readDicomObject();
      TransferSyntax tsuid = in.getTransferSyntax();
      
      // NumberOfFrames defaults to 1 when absent; 1 builds one model without a frame index, 3
      // builds models for frames 0, 1 and 2 sharing one root object, and 0 or less yields an empty
      // list.
      int n = root.getInt(Tag.NumberOfFrames, 1);
      
      if(n == 1) {
        list.add(new DicomImageModel(root, tsuid));
      }
      else {
        for(int i = 0; i < n; i++) {
          list.add(new DicomImageModel(root, tsuid, i));
        }
      }
      
      in.close();
    }
    catch(Exception e) {
      throw NoahException.toNoahException(e);
    }
    

    return list;
  }

  public ArrayList<ImageModel> importImage(NoahContext ctx, InputStream is, File[] supportFiles, 
                                           ProgressReporter reporter) throws NoahException {
    ArrayList<ImageModel> list = new ArrayList<ImageModel>(5);
    
    try {
      DicomInputStream in = new DicomInputStream(new BufferedInputStream(is, 65536));
      in.setHandler(IGNORE_PIXELS);

      DicomObject root = in.readDicomObject();
      
      int n = root.getInt(Tag.NumberOfFrames, 1);

      // Unlike the first overload, a single frame is still given frame index 0 here.
      if(n == 1) {
        list.add(new DicomImageModel(root, 0, Color.black, supportFiles));
      }
      else {
        for(int i = 0; i < n; i++) {
          list.add(new DicomImageModel(root, i, Color.black, supportFiles));
        }
      }
      
      in.close();
    }
    catch(Exception e) {
      throw NoahException.toNoahException(e);
    }

    return list;
  }

  public ArrayList<ImageModel> importImage(NoahContext ctx, InputStream is, PtsMedicalImageFiles files, 
                                           ProgressReporter reporter) throws NoahException {
    ArrayList<ImageModel> list = new ArrayList<ImageModel>(5);
    
    try {
      DicomInputStream in = new DicomInputStream(new BufferedInputStream(is, 65536));
      in.setHandler(IGNORE_PIXELS);

      DicomObject root = in.readDicomObject();
      
      int n = root.getInt(Tag.NumberOfFrames, 1);

      if(n == 1) {
        // The transfer syntax is read after the header has been parsed, and each frame's model
        // receives it.
        list.add(new DicomImageModel(root, in.getTransferSyntax(), 0, Color.black, files));
      }
      else {
        for(int i = 0; i < n; i++) {
          list.add(new DicomImageModel(root, in.getTransferSyntax(), i, Color.black, files));
        }
      }
      
      in.close();
    }
    catch(Exception e) {
      throw NoahException.toNoahException(e);
    }

    return list;
  }

  protected ArrayList<ImageModel> importImage(ClientJobExecutionContext execCtx, File importFile, int index, 
      Object constraint) throws NoahException {
    FileInputStream fis = null;
    InputStream is = null;
    BufferedInputStream bis = null;

    try {
      fis = new FileInputStream(importFile);
      // Only a lowercase ".gz" suffix selects gzip decoding, since endsWith is case-sensitive.
      boolean compressed = importFile.getName().endsWith(".gz");
      is = compressed ? new GZIPInputStream(fis) : fis;
      bis = new BufferedInputStream(is, 65536);

      // The job context is passed as the progress reporter; closing bis closes the whole stream
      // chain, and finally closes fis again for the failure path.
      ArrayList<ImageModel> imgList = importImage(execCtx.getNoahContext(), bis, execCtx);
      bis.close();
      
      return imgList;
    } catch(Exception e) {
      throw NoahException.toNoahException(e);
    } finally {
      if(fis != null) {
        try {
          fis.close();
        } catch(Exception ignored) {
        }
      }
    }
  }

  /**
   * Uses only the first model's SeriesDescription and returns null for an empty list; a first
   * element that is not a DicomImageModel makes the cast throw.
   */
  protected String getNewSeriesName(ArrayList<ImageModel> list) throws NoahException {
    if(list == null || list.size() == 0) {
      return null;
    }
    
    DicomImageModel m = (DicomImageModel)list.get(0); 
    return m.getImageDefinition().getString(Tag.SeriesDescription);
  }

  /**
   * Leaves the list in the order the files were imported.
   */
  protected void sortImages(ArrayList<ImageModel> list) throws NoahException {
    
  }
}
