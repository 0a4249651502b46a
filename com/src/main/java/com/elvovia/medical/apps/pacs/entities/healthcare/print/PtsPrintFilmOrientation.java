/*
 * Models film orientation lookup entities, each pairing a localized name with a numeric code,
 * LANDSCAPE 0 or PORTRAIT 1. loadDefaultValues clears the collection and writes both entries back.
 * getValues reads "pts.print.FilmOrientation" sorted by name and turns each entity into a
 * PtsPrintOption of code and name. Both methods log a NoahException instead of throwing it.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;

public class PtsPrintFilmOrientation extends AbstractEntity {

  private static final long serialVersionUID = -7655900796012131881L;

  /**
   * One shared dictionary instance is fetched when the class loads and is used by
   * loadDefaultValues.
   */
  protected static final StringDictionary dict = StringDictionary.getInstance();

  public PtsPrintFilmOrientation(NoahContext ctx, EntityCollection collection) throws NoahException {
    super(ctx, collection);
  }

  /**
   * These are the codes stored on the entities, and the default label keys ".0" and ".1" line up
   * with them.
   */
  public static final int LANDSCAPE = 0;
  public static final int PORTRAIT = 1;

  String name;

  int code;

  public String getName() {
    return this.name;
  }

  public void setName(NoahContext ctx, String newName) {
    this.name = newName;
  }

  public int getCode() {
    return this.code;
  }

  public void setCode(int newCode) {
    this.code = newCode;
  }

  public static void loadDefaultValues(NoahContext ctx, EntityCollection collection) {
    try {
      // delete any old default entities
      collection.removeEntities(ctx, collection.createConstraints(ctx), false, false, false);

      PtsPrintFilmOrientation defaultOrientation = new PtsPrintFilmOrientation(ctx, collection);
      // Name and code are both set before putEntityIfNotExists, which checks on name, so each code
      // is inserted together with its label.
      defaultOrientation.setName(ctx, dict.getString("Entity.pts.print.FilmOrientation.0.label"));
      defaultOrientation.setCode(LANDSCAPE);
      putEntityIfNotExists(ctx, collection, defaultOrientation, "name");

      defaultOrientation = new PtsPrintFilmOrientation(ctx, collection);
      defaultOrientation.setName(ctx, dict.getString("Entity.pts.print.FilmOrientation.1.label"));
      defaultOrientation.setCode(PORTRAIT);
      putEntityIfNotExists(ctx, collection, defaultOrientation, "name");
    } catch (NoahException e) {
      ctx.logException(e);
    }
  }

  /**
   * Unlike the configuration list, these options carry the code rather than a UID. Their order
   * follows the localized names, so landscape need not come first. Returns null when nothing is
   * found or on error.
   */
  public static Object[] getValues(NoahContext ctx) {
    Object values[] = null;
    try {
      EntityCollection filmOrientationCollection = EntitiesSetup.getPtsBase(ctx)
          .getEntityCollection(ctx, "pts.print.FilmOrientation");
      EntityFindConstraints constraints = filmOrientationCollection.createConstraints(ctx);
      constraints.getSorting().addOrderByField(new OrderByField("name"));
      EntityFindSet foundEntities = filmOrientationCollection.findEntities(ctx, constraints, 10);
      int nEntities = foundEntities.getSize();
      if (nEntities > 0) {
        values = new Object[nEntities];
        // Find set positions run from 1, and each option is stored at index i - 1.
        for (int i = 1; i <= foundEntities.getSize(); i++) {
          PtsPrintFilmOrientation pfo = (PtsPrintFilmOrientation) foundEntities.getEntityAt(ctx, i);
          values[i - 1] = new PtsPrintOption(pfo.getCode(), pfo.getName());
        }
      }
      return values;
    } catch (NoahException e) {
      ctx.logException(e);
      return null;
    }
  }

}
