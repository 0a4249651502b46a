/*
 * Holds the film destinations offered for print configurations, each identified only by its
 * localized name. loadDefaultValues resets a collection to a fixed set of ten entries: it removes
 * entities using a freshly created constraint set, then inserts nine bins and one processor, each
 * labelled from the StringDictionary. Any NoahException is logged and not rethrown, so callers get
 * no signal when a load stops partway.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsPrintFilmDestination extends AbstractEntity {

  private static final long serialVersionUID = 1464688492437807721L;

  String name;

  public static void loadDefaultValues(NoahContext ctx, EntityCollection collection) {
    try {
      // delete any old default entities
      collection.removeEntities(ctx, collection.createConstraints(ctx), false, false, false);

      // The removal runs before any insert, so the defaults are written into a collection that has
      // just been cleared.
      StringDictionary dict = StringDictionary.getInstance();
      PtsPrintFilmDestination defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_1.label"));
      // Each insert is checked against the name field, so two labels that resolve to the same text
      // yield one entity, not two.
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      // A fresh instance for each entry keeps every inserted entity separate from the one before
      // it.
      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_2.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_3.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_4.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_5.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_6.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_7.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_8.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.bin_9.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");

      defaultDest = new PtsPrintFilmDestination(ctx, collection);
      defaultDest.setName(ctx, dict.getString("Entity.pts.print.PrintFilmDestination.processor.label"));
      putEntityIfNotExists(ctx, collection, defaultDest, "name");
    } catch (NoahException e) {
      ctx.logException(e);
    }
  }

  public PtsPrintFilmDestination(NoahContext ctx, EntityCollection collection) throws NoahException {
    super(ctx, collection);
  }

  public String getName() {
    return this.name;
  }

  /**
   * Only the in-memory name changes here.
   */
  public void setName(NoahContext ctx, String newName) {
    this.name = newName;
  }

}
