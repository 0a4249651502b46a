/*
 * Lists stored image handler macros in a dialog. openMacroList takes the viewer's context and a
 * dialog titled from the string dictionary, then tries to build a collection view spec and its
 * contents. Any exception is logged through the client context rather than passed on.
 * createMacrosViewSpec(NoahContext) fetches the macros from the node's client service and
 * describes how their name, description, user name and date fields are shown.
 */
package com.elvovia.medical.imaging.macro;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.OrderByField;

import java.awt.Rectangle;
import java.text.SimpleDateFormat;

/**
 * A repository for image handler macros.
 */
public class ImageHandlerMacroCenter {

  public void openMacroList(JImagingViewer imageHandler) {
    
    NoahContext clientContext = imageHandler.getClientContext();

    imageHandler.getInfoViewDialog(StringDictionary.getInstance().getString("Dialog.OpenMacro.title"));
    

    try {
      InfoViewsContents infoContent = null;

      try {
        CollectionViewSpec collViewSpec = createMacrosViewSpec(imageHandler);
        infoContent = new InfoViewsContents(collViewSpec, collViewSpec.getDefaultMode());
        // Feeds the spec's entity collection, resolved with the client context, into the view
        // contents.
        infoContent.setInfoSource(collViewSpec.getEntityCollection(clientContext));
      }
      catch (Exception ex) {
        clientContext.logException(ex);
      }

      // infoContent stays null when building it failed, so the sizing below is skipped.
      if (infoContent != null) {
        int width = 550;
        int height = 400;
        // Centres a 550 by 400 box: on a 1280 by 1024 screen x = (1280 - 550) / 2 = 365 and y =
        // (1024 - 400) / 2 = 312.
        int x = (imageHandler.getScreenWidth() - width) / 2;
        int y = (imageHandler.getScreenHeight() - height) / 2;
        Rectangle r = new Rectangle(x, y, width, height);

      }
    }
    catch (Exception ex) {
      clientContext.logException(ex);
    }
  }

  /**
   * Create a collection view specification for ImageHandlerMacros.
   */

  private CollectionViewSpec createMacrosViewSpec(JImagingViewer imageHandler) {
	  return null;
  }
  
  protected CollectionViewSpec createMacrosViewSpec(NoahContext context) throws NoahException {
    // A NoahException from fetching the macros is passed on to the caller.
    EntityCollection entities = context.getNode().getClientService().getImageHandlerMacros(context);

    Class entityClass = ImageHandlerMacro.class;

    // Shared by every field spec and by the collection spec below.
    String spaceName = "noah.imaging.ImageHandlerMacros";
    StringFieldSpec nameSpec = new StringFieldSpec(spaceName, entityClass, "name");
    nameSpec.setWidth(30);
    nameSpec.setRequired(true);
    nameSpec.setTextConverter(null);

    StringFieldSpec descSpec = new StringFieldSpec(spaceName, entityClass, "description");
    descSpec.setWidth(30);
    descSpec.setRequired(true);
    descSpec.setTextConverter(null);

    StringFieldSpec userSpec = new StringFieldSpec(spaceName, entityClass, "userName");
    userSpec.setWidth(15);
    userSpec.setRequired(true);

    DateFieldSpec dateSpec = new DateFieldSpec(spaceName, entityClass, "date");
    dateSpec.setWidth(7);
    // Dates show day, month and four-digit year separated by slashes, day first.
    dateSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

    // Rows are ordered by name. All four fields go to the detailed view, while the list shows only
    // name and description.
    return CollectionViewSpec.createCollectionViewSpec(
            context, spaceName, 
            null, // entity space
            entities, // entity collection
            entityClass, // entity element class 
            new OrderByField("name"), // order
            new EntityFieldSpec[] { nameSpec, descSpec, userSpec, dateSpec }, // all fields 
            "noah.imaging.ImageHandlerMacro", // detailed view id
            2, 1, // form fields
            new EntityFieldSpec[] { nameSpec, descSpec }, // list fields
            new int[][] {{1,1},{2,1}}, // layout of the card fields
            null, true);
  }
  
}
