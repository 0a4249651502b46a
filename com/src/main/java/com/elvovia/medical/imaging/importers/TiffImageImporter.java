/*
 * Imports each file with ImageIO as a single image model. The pixels are wrapped in a new DICOM
 * object whose only attributes are a fixed patient name and a PALETTE COLOR photometric
 * interpretation, with explicit VR little endian transfer syntax. Series naming reads
 * SeriesDescription, which this importer never sets, and sorting keeps the import order.
 */
package com.elvovia.medical.imaging.importers;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

public class TiffImageImporter extends AbstractImageImporter {
  private static final long serialVersionUID = 583593880179302204L;
  
  public TiffImageImporter(NoahContext ctx) throws NoahException {
    super(ctx, "TIFF Importer", "Elvovia");
  }
  
  public EntityBase getEntityBase(NoahContext ctx) throws NoahException {
    return EntitiesSetup.getPtsBase(ctx);
  }

  protected ArrayList<ImageModel>importImage(ClientJobExecutionContext execCtx, File importFile, int index, 
      Object constraint) throws NoahException {
    // Each file yields exactly one model, or a NoahException when reading fails.
    ArrayList<ImageModel> list = new ArrayList<ImageModel>(5);
    
    try {
      DicomObject root = new BasicDicomObject();

      PersonName pn = new PersonName();
      // Only the family-name component is set, to fixed text shared by every imported image.
      pn.set(PersonName.FAMILY, "<last-name>");
      root.putString(Tag.PatientName, VR.PN, pn.toString());
      root.putString(Tag.PhotometricInterpretation, VR.CS, "PALETTE COLOR");

      DicomImageModel model = new DicomImageModel(root, TransferSyntax.ExplicitVRLittleEndian);
      // ImageIO.read returns null rather than throwing when no installed reader recognises the
      // file, so TIFF support depends on the readers available to ImageIO.
      BufferedImage image = ImageIO.read(importFile);
      model.getSource().setBufferFromImage(image);

      list.add(model);
      
    }
    catch(Exception e) {
      throw NoahException.toNoahException(e);
    }

    return list;
  }
  
  /**
   * Returns null for an empty list and otherwise reads SeriesDescription from the first model's
   * DICOM object.
   */
  protected String getNewSeriesName(ArrayList<ImageModel> list) throws NoahException {
    if(list == null || list.size() == 0) {
      return null;
    }
    
    DicomImageModel m = (DicomImageModel)list.get(0); 
    return m.getImageDefinition().getString(Tag.SeriesDescription);
  }

  protected void sortImages(ArrayList<ImageModel> list) throws NoahException {
    
  }
}
