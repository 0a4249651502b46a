/*
 * Registers client view specs for printing-related entity collections in the shared
 * ClientSpecRepository. setupViews first defines twelve lookup views. Each shows a single name
 * column in a Browse mode sorted by name, and is bound to the entity collection that has the same
 * key through EntitiesSetup. It then defines the print configuration view, which reads those
 * lookup views back from the repository by key and uses them as option sources for its fields, so
 * it has to run after them. The configuration view also needs a pts.personnel.Departments view,
 * which this class does not define and which must already be registered when setupViews runs.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPostscriptPrinter;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintBorder;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmDestination;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMagnificationType;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMedium;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintSmoothing;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintTrim;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;

/**
 * Holds no state beyond the context and repository captured at construction, so each call to
 * setupViews builds new spec objects and hands them to the same repository.
 */
public class PrintingViewsSetup {
        
     /**
      * Used by bindEntityCollection, EntitiesSetup.getCollectionRef and createCollectionViewSpec;
      * the constructor stores it as given, without any check.
      */
     NoahContext ctx;
     /**
      * Taken from ClientSpecRepository.getInstance, so every view defined here goes into that
      * shared repository, and definePrintConfigurationViewSpec later reads the lookup views back
      * from it.
      */
     ClientSpecRepository repository;
     
    /**
     * Only records the context and fetches the repository; no view is defined until setupViews is
     * called.
     */
    public PrintingViewsSetup(NoahContext ctx) {
        this.ctx = ctx;
        repository = ClientSpecRepository.getInstance();
    }
    
    /**
     * Defines the twelve lookup views and then the configuration view. A NoahException from any
     * step stops the remaining steps, so later views stay undefined, and nothing here removes the
     * views already registered.
     */
    public void setupViews() throws NoahException {
        definePrintPrioritiesViewSpec();
        definePrintResolutionsViewSpec();
        definePrintSmoothingViewSpec();
        definePrintTrimingViewSpec();
        definePrintBorderViewSpec();
        definePrintFilmDestinationViewSpec();
        definePrintFilmSizeViewSpec();
        definePrintMagnificationTypeViewSpec();
        definePrintMediumViewSpec();
        defineFilmOrientationViewSpec();
        definePrintFormatViewSpec();
        defineAvailablePrintersViewSpec();
        
        // Must stay last: it fetches each lookup view above from the repository by key to feed its
        // option fields, so calling it earlier would look them up before they are defined.
        definePrintConfigurationViewSpec();
    }

    
    /**
     * Define una collectionView que permite visualizar las impresoras
     * disponibles
     * @throws NoahException
     */
    protected void defineAvailablePrintersViewSpec() throws NoahException {
        
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.Printers", 
                PtsPostscriptPrinter.class, "name");
        // The single browse column; every lookup view in this class uses the same name attribute
        // and the same width of 30.
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.Printers", null);
        // The view name, the collection ref passed here and the later lookup in
        // definePrintConfigurationViewSpec all use the string pts.print.Printers; if any one of
        // the three differs, the link between them breaks.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.Printers"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        // Only one mode is attached, the Browse mode, and it lists just the name field built
        // above.
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        // Rows are sorted by the entity's name attribute, which is also the attribute the printer
        // options field in the configuration view passes for this view.
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        // The mode has to be added before defineViewSpec below, so the spec is registered with its
        // mode already in place.
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
    }
    
        
    /**
     * Permite definir la CollectionViewSpec para las prioridades de impresion
     * @throws NoahException 
     */
    protected void definePrintPrioritiesViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintPriorities", 
                PtsPrintPriority.class, "name");
        // Same width as in the other lookup views, so their name columns line up.
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintPriorities", null);
        // The priority collection is bound under this key, and definePrintConfigurationViewSpec
        // looks up the same key to fill the priority options of a print configuration.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintPriorities"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para las resoluciones de impresion
     * @throws NoahException 
     */
    protected void definePrintResolutionsViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintResolutions", 
                PtsPrintResolution.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintResolutions", null);
        // This key is plural (PrintResolutions), and the configuration view looks it up with that
        // same plural spelling for its resolution field.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintResolutions"));
        
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para recorte en las impresiones
     * @throws NoahException 
     */
    protected void definePrintTrimingViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintTriming", 
                PtsPrintTrim.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintTriming", null);
        // The key is spelled PrintTriming as it stands; the trim field of the configuration view
        // finds this view only through that exact spelling.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintTriming"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para el smoothing en la impresion
     * @throws NoahException 
     */
    protected void definePrintSmoothingViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintSmoothing", 
                PtsPrintSmoothing.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintSmoothing", null);
        // Bound under PrintSmoothing, which the configuration view fetches to supply options for
        // its smoothing field.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintSmoothing"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para los bordes en las impresiones
     * @throws NoahException 
     */
    protected void definePrintBorderViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintBorder", 
                PtsPrintBorder.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintBorder", null);
        // The configuration view fetches this border view as printBordersCvSpec and uses it as the
        // option source for its border field.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintBorder"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    
    /**
     * Permite definir la CollectionViewSpec para los destino de la impresion
     * @throws NoahException 
     */
    protected void definePrintFilmDestinationViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintFilmDestination", 
                PtsPrintFilmDestination.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintFilmDestination", null);
        // The singular key PrintFilmDestination is the one fetched for the filmDestination field
        // of the configuration view.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintFilmDestination"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para tamano de las copias
     * @throws NoahException 
     */
    protected void definePrintFilmSizeViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintFilmSize", 
                PtsPrintFilmSize.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintFilmSize", null);
        // Supplies the filmSize options in the configuration view; the view name and the
        // collection key must stay identical for the lookup to resolve.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintFilmSize"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    
    /**
     * Permite definir la CollectionViewSpec para el tipo de magnificacion
     * @throws NoahException 
     */
    protected void definePrintMagnificationTypeViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintMagnificationType", 
                PtsPrintMagnificationType.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintMagnificationType", null);
        // Fetched later for the magnificationType field; the configuration view expects a
        // CollectionViewSpec under exactly this key.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintMagnificationType"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para los medios de impresion
     * @throws NoahException 
     */
    protected void definePrintMediumViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintMedium", 
                PtsPrintMedium.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintMedium", null);
        // Backs the medium field of the configuration view through this key.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintMedium"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para la orientacion de la pelicula
     * @throws NoahException 
     */
    protected void defineFilmOrientationViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.FilmOrientation", 
                PtsPrintFilmOrientation.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.FilmOrientation", null);
        // Unlike the other lookup keys, this one has no Print prefix (pts.print.FilmOrientation),
        // and the configuration view looks it up in the same form.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.FilmOrientation"));
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    /**
     * Permite definir la CollectionViewSpec para los formatos disponibles de
     * impresion
     * @throws NoahException 
     */
    protected void definePrintFormatViewSpec() throws NoahException {
        //Campo
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintFormat", 
                PtsPrintFormat.class, "name");
        nameFspec.setWidth(30);
        
        //Collection
        CollectionViewSpec cvSpec = new CollectionViewSpec("pts.print.PrintFormat", null);
        // Feeds the format options of the configuration view, which places that field at row 6,
        // column 1 of its form.
        cvSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, 
                "pts.print.PrintFormat"));
        
        
        //Modo de vision
        EntityFieldSpec[] fieldMode1 = new EntityFieldSpec[] {nameFspec};
        CollectionViewModeSpec cvModeSpec1 = new CollectionViewModeSpec(cvSpec, 
                "collectionview.Browse");
        cvModeSpec1.setOrderByField(new OrderByField("name"));
        cvModeSpec1.setFields(fieldMode1);
        
        cvSpec.addModeSpec(cvModeSpec1);
        
        //Registrando el ViewSpec en el repositorio
        repository.defineViewSpec(cvSpec);
   }
    
    
     /**
     * Permite definir la CollectionViewSpec para almacenar las configuraciones
     * de impresion
     * @throws NoahException 
     */
    protected void definePrintConfigurationViewSpec() throws NoahException {
        
        //ViewSpecs requeridos
        CollectionViewSpec deptsCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.personnel.Departments");
        
        // Each fetched spec is cast to CollectionViewSpec, so a spec of another type registered
        // under a key would fail with ClassCastException. The Departments view fetched just above
        // is not defined in this class and must already be in the repository.
        CollectionViewSpec printPrioritiesCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintPriorities");
        
        CollectionViewSpec printBordersCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintBorder");
        
        CollectionViewSpec printFilmDestinationCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintFilmDestination");
        
        CollectionViewSpec filmOrientationCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.FilmOrientation");
        
        CollectionViewSpec printFilmSizeCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintFilmSize");
        
        CollectionViewSpec printFormatCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintFormat");
        
        CollectionViewSpec printMagnificationCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintMagnificationType");
        
        CollectionViewSpec printMediumCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintMedium");
        
        CollectionViewSpec printResolutionCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintResolutions");
        
        CollectionViewSpec printSmoothingCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintSmoothing");
        
        CollectionViewSpec printTrimingCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.PrintTriming");
        
        // Printers is the last lookup that setupViews defines, but it is still defined before this
        // method runs, so this fetch finds it.
        CollectionViewSpec printersCvSpec = (CollectionViewSpec) 
            repository.getViewSpec("pts.print.Printers");
        
        //Campos        
        StringFieldSpec nameFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "name");
        // Narrower than the lookup name columns (10 instead of 30), and required; department is
        // the only other required field in this form.
        nameFspec.setWidth(10);
        nameFspec.setRequired(true);
        
        BooleanFieldSpec dicomPrinterFspec = new BooleanFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "dicomPrinter");
        // Changing this flag makes the view refresh; separateImages is the only other field set
        // this way.
        dicomPrinterFspec.setRefreshOnChange(true);
        
        // Takes its options from the Printers view built in defineAvailablePrintersViewSpec,
        // passing that view's name attribute for both name arguments. The same trailing 10 and
        // false are passed to all twelve option fields built this way.
        OptionsFieldSpec printerFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "printer", printersCvSpec, "name",
                "name", 10, false);
        // Each of the twelve lookup-backed option fields uses width 25, narrower than the 30 used
        // for the same names inside the lookup views.
        printerFspec.setWidth(25);
        
        OptionsFieldSpec printPriorityFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "priority", printPrioritiesCvSpec, "name",
                "name", 10, false);
        printPriorityFspec.setWidth(25);
        
        OptionsFieldSpec printerBorderFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "border", printBordersCvSpec, "name",
                "name", 10, false);
        printerBorderFspec.setWidth(25);
        
        OptionsFieldSpec printFilmDestinationFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "filmDestination", printFilmDestinationCvSpec, "name",
                "name", 10, false);
        printFilmDestinationFspec.setWidth(25);
        
        OptionsFieldSpec filmOrientationFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "filmOrientation", filmOrientationCvSpec, "name",
                "name", 10, false);
        filmOrientationFspec.setWidth(25);
        
        OptionsFieldSpec printFilmSizeFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "filmSize", printFilmSizeCvSpec, "name",
                "name", 10, false);
        printFilmSizeFspec.setWidth(25);
        
        OptionsFieldSpec printFormatFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "format", printFormatCvSpec, "name",
                "name", 10, false);
        printFormatFspec.setWidth(25);
        
        OptionsFieldSpec printMagnificationTypeFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "magnificationType", printMagnificationCvSpec, "name",
                "name", 10, false);
        printMagnificationTypeFspec.setWidth(25);
        
        OptionsFieldSpec printMediumFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "medium", printMediumCvSpec, "name",
                "name", 10, false);
        printMediumFspec.setWidth(25);
        
        OptionsFieldSpec printResolutionFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "resolution", printResolutionCvSpec, "name",
                "name", 10, false);
        printResolutionFspec.setWidth(25);
        
        OptionsFieldSpec printSmoothingFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "smoothing", printSmoothingCvSpec, "name",
                "name", 10, false);
        printSmoothingFspec.setWidth(25);
        
        // The entity attribute is named trim, but its options come from the view registered as
        // PrintTriming.
        OptionsFieldSpec printTrimFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "trim", printTrimingCvSpec, "name",
                "name", 10, false);
        printTrimFspec.setWidth(25);
        
        StringFieldSpec manFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "manufacturer");
        manFspec.setWidth(20);
        
        StringFieldSpec modelFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "model");
        modelFspec.setWidth(20);
                
        // AEtitle is passed as the attribute name exactly as written, with its capitalisation, so
        // it must match the attribute spelling on PtsPrintConfiguration.
        StringFieldSpec AEtitleFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "AEtitle");
        AEtitleFspec.setWidth(20);
              
        StringFieldSpec hostFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "host");
        hostFspec.setWidth(20);
        
        // Numeric field for the port, which the form shows with width 5.
        NumberFieldSpec portFspec = new NumberFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "port");
        portFspec.setWidth(5);
        // The pattern has no grouping and no fraction digits, so 11112 shows as 11112 rather than
        // 11,112, and a fractional value is rounded half-even to a whole number, so 104.5 shows as
        // 104.
        portFspec.setFormat( new DecimalFormat("#####"));
        
        NumberFieldSpec copiesFspec = new NumberFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "copies");
        copiesFspec.setWidth(5);
        // The locale's integer format, which may insert grouping separators (1200 can appear as
        // 1,200) and rounds fractions to whole numbers, unlike the plain pattern used for the
        // port.
        copiesFspec.setFormat( DecimalFormat.getIntegerInstance());
                
        NumberFieldSpec densityMinFspec = new NumberFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "densitiesMin");
        densityMinFspec.setWidth(5);
        // The trailing 0 forces at least one digit and there is no grouping, so 0 shows as 0 and
        // 3.6 shows as 4.
        densityMinFspec.setFormat( new DecimalFormat("######0"));
        
        NumberFieldSpec densityMaxFspec = new NumberFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "densitiesMax");
        densityMaxFspec.setWidth(5);
        // Uses the same pattern as densitiesMin, so both ends of the density range display alike.
        densityMaxFspec.setFormat( new DecimalFormat("######0"));
        
        // Built with the shorter constructor: department options come from the Departments view by
        // name, and the extra numeric and boolean arguments of the lookup fields are omitted.
        OptionsFieldSpec departmentFspec = new OptionsFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "department", deptsCvSpec, "name");
        departmentFspec.setRequired(true);
        
        // Follows department to its name. The browse list shows this path as its fourth column,
        // while departmentFspec is the field the form edits.
        StringFieldSpec departmentNameFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "department.name");
        departmentNameFspec.setWidth(40);
        
        // Free-text field; it is placed alone on the last form row.
        StringFieldSpec configInfoFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "configInfo");
        configInfoFspec.setWidth(40);
        
        // Kept as a string field rather than a number field like the densities, so no number
        // format is applied to it.
        StringFieldSpec emptyImageDensityFspec = new StringFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "emptyImageDensity");
        emptyImageDensityFspec.setWidth(5);
        
        BooleanFieldSpec separateImagesFspec = new BooleanFieldSpec("pts.print.PrintConfigurations", 
                PtsPrintConfiguration.class, "separateImages");
        // Like dicomPrinter, it triggers a refresh on change. In the form it sits at row 2, column
        // 2, next to the printer field.
        separateImagesFspec.setRefreshOnChange(true);
        
        //Collection
       CollectionViewSpec cvSpec = CollectionViewSpec.createCollectionViewSpec(ctx, 
               "pts.print.PrintConfigurations", 
               "/com/elvovia/medical/apps/pacs/resources/icons/printingConfig.png",
               EntitiesSetup.getCollectionRef(ctx, "pts.print.PrintConfigurations"),
               PtsPrintConfiguration.class,
               new OrderByField[] {
                   new OrderByField("name")
               },
               new EntityFieldSpec[] {
                   nameFspec,
                   manFspec,
                   modelFspec,
                   departmentNameFspec
               }, "pts.print.PrintConfiguration", 
               14, 2, new EntityFieldSpec[] {
                   nameFspec,
                   dicomPrinterFspec,
                   printerFspec,
                   separateImagesFspec,
                   manFspec,
                   modelFspec,
                   AEtitleFspec,
                   hostFspec,
                   portFspec,
                   departmentFspec,
                   printFormatFspec,
                   printPriorityFspec,
                   printMediumFspec,
                   copiesFspec,
                   filmOrientationFspec,
                   printFilmSizeFspec,
                   printFilmDestinationFspec,
                   printMagnificationTypeFspec,
                   printSmoothingFspec,
                   printTrimFspec,
                   printerBorderFspec,
                   densityMinFspec,
                   densityMaxFspec,
                   printResolutionFspec,
                   emptyImageDensityFspec,
                   configInfoFspec
               }, 
                new int[][] { {1,1}, {1,2}, {2,1}, {2,2}, {3,1}, {3,2},
                       {4,1,2}, {5,1}, {5,2}, {6,1}, {6,2}, {7,1}, {7,2},
                       {8,1}, {8,2}, {9,1}, {9,2}, {10,1}, {10,2}, {11,1}, {11,2}, 
                       {12,1}, {12,2}, {13,1}, {13,2}, {14,1,2}} , null, true);           
       
        
       // The spec built above lists name, manufacturer, model and department.name as browse
       // columns sorted by name. Its 26 form fields pair by position with the 26 entries of the
       // int array: name gets {1,1}, AEtitle gets {4,1,2} and configInfo gets {14,1,2}. The 14 and
       // 2 passed before the form list equal the largest first and second numbers in those
       // entries, so adding a field means adding a matching entry in the same position.
       repository.defineViewSpec(cvSpec);
    }
    
    
    
    
}
