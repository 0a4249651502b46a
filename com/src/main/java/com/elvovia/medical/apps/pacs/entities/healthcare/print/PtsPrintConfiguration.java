/*
 * Stores one print configuration entity, either a DICOM film printer or a paper printer as chosen
 * by dicomPrinter, with its network settings, density range and references to lookup entities such
 * as film size, format and medium. The static getValues and getEntity read the
 * "pts.print.PrintConfigurations" collection: getValues builds sorted display options and
 * getEntity fetches one entity by UID, and both log a NoahException and return null. Setters only
 * change fields in memory, and the canGet methods use dicomPrinter to report which values apply.
 * onBeforeInsert and onBeforeUpdate both call validateFields, so its rules gate every insert and
 * update.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsPrintConfiguration extends AbstractEntity {

  private static final long serialVersionUID = 2595053863432931600L;

  /**
   * Builds one PtsPrintOption per found configuration, holding its UID and its name with a
   * localized media suffix. It returns null rather than an empty array when nothing is found or
   * when a NoahException is logged, so callers must check for null.
   */
  public static Object[] getValues(NoahContext ctx) {
    Object values[] = null;
    try {
      StringDictionary dict = StringDictionary.getInstance();
      // Both suffixes are looked up once before the loop and reused for every entity. For example,
      // a non-DICOM configuration named "Ward 3" becomes "Ward 3 (" plus the paper label plus ")".
      String paperPostfix = " (" + dict.getString("Label.PrintMedia.Paper") + ")";
      String filmPostfix = " (" + dict.getString("Label.PrintMedia.Film") + ")";

      EntityCollection printConfigCollection = EntitiesSetup.getPtsBase(ctx)
          .getEntityCollection(ctx, "pts.print.PrintConfigurations");
      EntityFindConstraints constraints = printConfigCollection.createConstraints(ctx);
      // Sorting by name sets the order of the returned array.
      constraints.getSorting().addOrderByField(new OrderByField("name"));
      EntityFindSet foundEntities = printConfigCollection.findEntities(ctx, constraints, 10);
      int nEntities = foundEntities.getSize();
      if (nEntities > 0) {
        values = new Object[nEntities];
        // Find set positions start at 1, so the array index is i - 1; three results fill values[0]
        // to values[2].
        for (int i = 1; i <= foundEntities.getSize(); i++) {
          PtsPrintConfiguration pc = (PtsPrintConfiguration) foundEntities.getEntityAt(ctx, i);
          String name = pc.getName();
          // The suffix follows the printer kind: DICOM printers are labelled as film and all
          // others as paper.
          if (pc.isDicomPrinter()) {
            name += filmPostfix;
          } else {
            name += paperPostfix;
          }
          // Each option pairs the entity UID with the suffixed display name.
          values[i - 1] = new PtsPrintOption(pc.getUID(), name);
        }
      }
      return values;
    } catch (NoahException e) {
      ctx.logException(e);
      return null;
    }
  }

  /**
   * Looks up one configuration by UID. On a NoahException the error is logged and null is
   * returned, so a null result covers failure as well as whatever the collection yields for an
   * unknown UID.
   */
  public static PtsPrintConfiguration getEntity(NoahContext ctx, long uid) {
    PtsPrintConfiguration ret = null;
    try {
      EntityCollection configCollection = EntitiesSetup.getPtsBase(ctx)
          .getEntityCollection(ctx, "pts.print.PrintConfigurations");
      ret = (PtsPrintConfiguration) configCollection.getEntity(ctx, uid);
    } catch (NoahException ge) {
      ctx.logException(ge);
    }
    return ret;
  }

  // class fields
  String name;
  String manufacturer;
  String model;
  String AEtitle;

  String host;

  /**
   * The port stays 0 until it is set; validateFields checks it by name for DICOM configurations.
   */
  int port;

  boolean dicomPrinter;

  /**
   * Each reference starts as an empty EntityRef, so the getters below find it non-null unless the
   * field was reassigned to null. The setters create a new EntityRef only in that null case.
   */
  EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();
  EntityRef<PtsPrintPriority> priorityRef = new EntityRef<PtsPrintPriority>();

  EntityRef<PtsPrintBorder> borderRef = new EntityRef<PtsPrintBorder>();
  EntityRef<PtsPrintFilmDestination> filmDestinationRef = new EntityRef<PtsPrintFilmDestination>();
  EntityRef<PtsPrintFilmOrientation> filmOrientationRef = new EntityRef<PtsPrintFilmOrientation>();
  EntityRef<PtsPrintFilmSize> filmSizeRef = new EntityRef<PtsPrintFilmSize>();
  EntityRef<PtsPrintFormat> formatRef = new EntityRef<PtsPrintFormat>();
  EntityRef<PtsPrintMagnificationType> magnificationTypeRef = new EntityRef<PtsPrintMagnificationType>();
  EntityRef<PtsPrintMedium> mediumRef = new EntityRef<PtsPrintMedium>();
  EntityRef<PtsPrintResolution> resolutionRef = new EntityRef<PtsPrintResolution>();
  EntityRef<PtsPrintSmoothing> smoothingRef = new EntityRef<PtsPrintSmoothing>();
  EntityRef<PtsPrintTrim> trimRef = new EntityRef<PtsPrintTrim>();
  EntityRef<PtsPostscriptPrinter> printerRef = new EntityRef<PtsPostscriptPrinter>();

  int copies;
  /**
   * The density range is 0 to 400 until set, and the canGet methods mark both bounds as applying
   * only to DICOM printers.
   */
  int densitiesMin = 0;
  int densitiesMax = 400;

  String configInfo;

  /**
   * Held as a string, unlike the integer density bounds.
   */
  String emptyImageDensity;
  boolean separateImages;

  /**
   * A new configuration defaults to a DICOM printer without separate images. validateFields
   * therefore requires the DICOM fields unless setDicomPrinter(false) is called before insert.
   */
  public PtsPrintConfiguration(NoahContext ctx, EntityCollection collection) throws NoahException {
    super(ctx, collection);
    dicomPrinter = true;
    separateImages = false;
  }

  // name

  public String getName() {
    return this.name;
  }

  public void setName(String newName) {
    this.name = newName;
  }

  // department

  public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
    // Unlike the other reference getters, this one does not check its EntityRef for null before
    // resolving it.
    return departmentRef.get(ctx);
  }

  public void setDepartment(NoahContext ctx, PtsDepartment dept) throws NoahException {
    departmentRef.set(ctx, dept);
  }

  // AEtitle

  public String getAEtitle() {
    return AEtitle;
  }

  public void setAEtitle(String newTitle) {
    AEtitle = newTitle;
  }

  // border

  public PtsPrintBorder getBorder(NoahContext ctx) throws NoahException {
    // Returns null when the reference field itself is null; otherwise it returns whatever the
    // EntityRef resolves in ctx.
    PtsPrintBorder ret = null;
    if (borderRef != null) {
      ret = borderRef.get(ctx);
    }
    return ret;
  }

  public void setBorder(NoahContext ctx, PtsPrintBorder newBorder) throws NoahException {
    // A null reference field is replaced by a new EntityRef built around the value; otherwise the
    // existing EntityRef is pointed at the new border. The other reference setters follow the same
    // pattern.
    if (borderRef == null) {
      borderRef = new EntityRef<PtsPrintBorder>(ctx, newBorder);
    } else {
      borderRef.set(ctx, newBorder);
    }
  }

  // configInfo

  public String getConfigInfo() {
    return this.configInfo;
  }

  public void setConfigInfo(String newInfo) {
    this.configInfo = newInfo;
  }

  // copies

  public int getCopies() {
    return this.copies;
  }

  public void setCopies(int nCopies) {
    this.copies = nCopies;
  }

  // densitiesMax

  public int getDensitiesMax() {
    return this.densitiesMax;
  }

  public void setDensitiesMax(int newMax) {
    this.densitiesMax = newMax;
  }

  // densitiesMin

  public int getDensitiesMin() {
    return this.densitiesMin;
  }

  public void setDensitiesMin(int newMin) {
    this.densitiesMin = newMin;
  }

  // emptyImageDensity

  public String getEmptyImageDensity() {
    return this.emptyImageDensity;
  }

  public void setEmptyImageDensity(String newDensity) {
    this.emptyImageDensity = newDensity;
  }

  // filmDestination

  public PtsPrintFilmDestination getFilmDestination(NoahContext ctx) throws NoahException {
    PtsPrintFilmDestination ret = null;
    if (filmDestinationRef != null) {
      ret = filmDestinationRef.get(ctx);
    }
    return ret;
  }

  public void setFilmDestination(NoahContext ctx, PtsPrintFilmDestination newDest) throws NoahException {
    if (filmDestinationRef == null) {
      filmDestinationRef = new EntityRef<PtsPrintFilmDestination>(ctx, newDest);
    } else {
      filmDestinationRef.set(ctx, newDest);
    }
  }

  // filmOrientation

  public PtsPrintFilmOrientation getFilmOrientation(NoahContext ctx) throws NoahException {
    PtsPrintFilmOrientation ret = null;
    if (filmOrientationRef != null) {
      ret = filmOrientationRef.get(ctx);
    }
    return ret;
  }

  public void setFilmOrientation(NoahContext ctx, PtsPrintFilmOrientation newOrientation) throws NoahException {
    if (filmOrientationRef == null) {
      filmOrientationRef = new EntityRef<PtsPrintFilmOrientation>(ctx, newOrientation);
    } else {
      filmOrientationRef.set(ctx, newOrientation);
    }
  }

  // filmSize

  public PtsPrintFilmSize getFilmSize(NoahContext ctx) throws NoahException {
    PtsPrintFilmSize ret = null;
    if (filmSizeRef != null) {
      ret = filmSizeRef.get(ctx);
    }
    return ret;
  }

  public void setFilmSize(NoahContext ctx, PtsPrintFilmSize newSize) throws NoahException {
    if (filmSizeRef == null) {
      filmSizeRef = new EntityRef<PtsPrintFilmSize>(ctx, newSize);
    } else {
      filmSizeRef.set(ctx, newSize);
    }
  }

  // format

  public PtsPrintFormat getFormat(NoahContext ctx) throws NoahException {
    PtsPrintFormat ret = null;
    if (formatRef != null) {
      ret = formatRef.get(ctx);
    }
    return ret;
  }

  public void setFormat(NoahContext ctx, PtsPrintFormat newFormat) throws NoahException {
    if (formatRef == null) {
      formatRef = new EntityRef<PtsPrintFormat>(ctx, newFormat);
    } else {
      formatRef.set(ctx, newFormat);
    }
  }

  // host

  public String getHost() {
    return this.host;
  }

  public void setHost(String newHost) {
    this.host = newHost;
  }

  // magnificationType

  public PtsPrintMagnificationType getMagnificationType(NoahContext ctx) throws NoahException {
    PtsPrintMagnificationType ret = null;
    if (magnificationTypeRef != null) {
      ret = magnificationTypeRef.get(ctx);
    }
    return ret;
  }

  public void setMagnificationType(NoahContext ctx, PtsPrintMagnificationType newType) throws NoahException {
    if (magnificationTypeRef == null) {
      magnificationTypeRef = new EntityRef<PtsPrintMagnificationType>(ctx, newType);
    } else {
      magnificationTypeRef.set(ctx, newType);
    }
  }

  // manufacturer

  public String getManufacturer() {
    return this.manufacturer;
  }

  public void setManufacturer(String newValue) {
    this.manufacturer = newValue;
  }

  // medium

  public PtsPrintMedium getMedium(NoahContext ctx) throws NoahException {
    PtsPrintMedium ret = null;
    if (mediumRef != null) {
      ret = mediumRef.get(ctx);
    }
    return ret;
  }

  public void setMedium(NoahContext ctx, PtsPrintMedium newMedium) throws NoahException {
    if (mediumRef == null) {
      mediumRef = new EntityRef<PtsPrintMedium>(ctx, newMedium);
    } else {
      mediumRef.set(ctx, newMedium);
    }
  }

  // model

  public String getModel() {
    return this.model;
  }

  public void setModel(String newValue) {
    this.model = newValue;
  }

  // port

  public int getPort() {
    return this.port;
  }

  public void setPort(int newPort) {
    this.port = newPort;
  }

  // priority

  public PtsPrintPriority getPriority(NoahContext ctx) throws NoahException {
    PtsPrintPriority ret = null;
    if (priorityRef != null) {
      ret = priorityRef.get(ctx);
    }
    return ret;
  }

  public void setPriority(NoahContext ctx, PtsPrintPriority newPriority) throws NoahException {
    if (priorityRef == null) {
      priorityRef = new EntityRef<PtsPrintPriority>(ctx, newPriority);
    } else {
      priorityRef.set(ctx, newPriority);
    }
  }

  // resolution

  public PtsPrintResolution getResolution(NoahContext ctx) throws NoahException {
    PtsPrintResolution ret = null;
    if (resolutionRef != null) {
      ret = resolutionRef.get(ctx);
    }
    return ret;
  }

  public void setResolution(NoahContext ctx, PtsPrintResolution newResolution) throws NoahException {
    if (resolutionRef == null) {
      resolutionRef = new EntityRef<PtsPrintResolution>(ctx, newResolution);
    } else {
      resolutionRef.set(ctx, newResolution);
    }
  }

  // smoothing

  public PtsPrintSmoothing getSmoothing(NoahContext ctx) throws NoahException {
    PtsPrintSmoothing ret = null;
    if (smoothingRef != null) {
      ret = smoothingRef.get(ctx);
    }
    return ret;
  }

  public void setSmoothing(NoahContext ctx, PtsPrintSmoothing newSmoothing) throws NoahException {
    if (smoothingRef == null) {
      smoothingRef = new EntityRef<PtsPrintSmoothing>(ctx, newSmoothing);
    } else {
      smoothingRef.set(ctx, newSmoothing);
    }
  }

  // trim

  public PtsPrintTrim getTrim(NoahContext ctx) throws NoahException {
    PtsPrintTrim ret = null;
    if (trimRef != null) {
      ret = trimRef.get(ctx);
    }
    return ret;
  }

  public void setTrim(NoahContext ctx, PtsPrintTrim newTrim) throws NoahException {
    if (trimRef == null) {
      trimRef = new EntityRef<PtsPrintTrim>(ctx, newTrim);
    } else {
      trimRef.set(ctx, newTrim);
    }
  }

  // printer

  public PtsPostscriptPrinter getPrinter(NoahContext ctx) throws NoahException {
    PtsPostscriptPrinter ret = null;
    if (printerRef != null) {
      ret = printerRef.get(ctx);
    }
    return ret;
  }

  public void setPrinter(NoahContext ctx, PtsPostscriptPrinter newPrinter) throws NoahException {
    if (printerRef == null) {
      printerRef = new EntityRef<PtsPostscriptPrinter>(ctx, newPrinter);
    } else {
      printerRef.set(ctx, newPrinter);
    }
  }

  // dicomPrinter

  public void setDicomPrinter(boolean isDicom) {
    dicomPrinter = isDicom;
  }

  public boolean isDicomPrinter() {
    return dicomPrinter;
  }

  /**
   * Each canGet method reports whether its value applies to this configuration. Most return
   * dicomPrinter, so they all change together when the printer kind changes.
   */
  public boolean canGetAEtitle() {
    return dicomPrinter;
  }

  public boolean canGetPriority() {
    return dicomPrinter;
  }

  public boolean canGetEmptyImageDensity() {
    return dicomPrinter;
  }

  public boolean canGetBorder() {
    return dicomPrinter;
  }

  public boolean canGetDensitiesMax() {
    return dicomPrinter;
  }

  public boolean canGetDensitiesMin() {
    return dicomPrinter;
  }

  public boolean canGetFilmDestination() {
    return dicomPrinter;
  }

  /**
   * Film size applies to both printer kinds, which matches validateFields requiring it whatever
   * the value of dicomPrinter.
   */
  public boolean canGetFilmSize() {
    return true;
  }

  public boolean canGetHost() {
    return dicomPrinter;
  }

  public boolean canGetMagnificationType() {
    return dicomPrinter;
  }

  public boolean canGetMedium() {
    return dicomPrinter;
  }

  public boolean canGetTrim() {
    return dicomPrinter;
  }

  public boolean canGetSmoothing() {
    return dicomPrinter;
  }

  public boolean canGetResolution() {
    return dicomPrinter;
  }

  public boolean canGetPort() {
    return dicomPrinter;
  }

  /**
   * The printer reference applies only to non-DICOM configurations, the inverse of the other
   * checks.
   */
  public boolean canGetPrinter() {
    return !dicomPrinter;
  }

  // class methods

  @Override
  public void onBeforeInsert(NoahContext ctx) throws NoahException {
    // Insert and update share one validation, so a rule added to validateFields applies to both.
    validateFields(ctx);
  }

  @Override
  public void onBeforeUpdate(NoahContext ctx) throws NoahException {
    validateFields(ctx);
  }

  /**
   * DICOM configurations must carry AEtitle, host, port, medium and resolution, and every
   * configuration must carry filmOrientation, filmSize and format. Fields are named here by string
   * matching the declared field names, so a renamed field needs its string changed here as well.
   */
  public void validateFields(NoahContext ctx) throws NoahException {
    if (dicomPrinter) {
      assertNotEmpty(ctx, "AEtitle");
      assertNotEmpty(ctx, "host");
      assertNotEmpty(ctx, "port");
      assertNotEmpty(ctx, "medium");
      assertNotEmpty(ctx, "resolution");
    }
    assertNotEmpty(ctx, "filmOrientation");
    assertNotEmpty(ctx, "filmSize");
    assertNotEmpty(ctx, "format");
  }

  public boolean getSeparateImages() {
    return separateImages;
  }

  public void setSeparateImages(boolean s) {
    separateImages = s;
  }

  /**
   * Separate images apply only to DICOM printers; this check goes through isDicomPrinter instead
   * of reading the field directly.
   */
  public boolean canGetSeparateImages() {
    return isDicomPrinter();
  }

}
