/*
 * Builds T2/T2* parametric maps from a multi-echo DICOM series shown in an image view panel.
 * Images are sorted by slice location and then echo time (TE), and grouped into one subset per
 * slice that holds only the images whose TE the user selected. For each pixel, a linear fit of the
 * log of the background-subtracted signal against TE gives the decay constant, its SD, the proton
 * amplitude, its SD and r², and these are written into the series of output views 1 to 5.
 * updateParameterValues must run before doProcessImages, because it fills the TE option list and
 * the selection that processing filters on. After the maps, user equations can append derived T2
 * or R2 images to the main output series, and the nested button classes rewrite the TE selection.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageArea;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.medical.imaging.processors.DicomImageProcessor;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.ParametersEntity.ParameterOption;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityCollection;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

/**
 * Form fields are bound by property name to the getters and setters below. The same processor
 * instance carries parameter state between updateParameterValues and doProcessImages.
 */
public class T2T2sProcessor extends DicomImageProcessor {

    private static final long serialVersionUID = 1206643450161788233L;

    /**
     * Upper bound applied by setWeightReg, so weightReg stays in 0..2, the cases that fit handles.
     */
    static final int MAX_WEIGHT_REG = 2;

    /**
     * Divisors passed to adjustValues for outputs 1 to 4 in order: fit SD, proton amplitude,
     * amplitude SD and r². For example, r² 0.9 with divisor 10 gives factor 409.6, and 0.9 * 409.6
     * + 0.5 = 369.14 is stored as 369.
     */
    private static final double[] VALUE_ADJUST_FACTORS = new double[]{ 100.0, 10000.0, 1.0, 10.0 };

    //
    // Parameters
    //

    JImageViewPanel panel;

    /**
     * Guards the default assignments in updateParameterValues, so values the user edits survive
     * later refreshes of the form.
     */
    boolean paramsInitialized;

    /**
     * Output view j gets series number outputSeriesBaseNumber + j; the first constructor sets this
     * to 1000.
     */
    int outputSeriesBaseNumber;

    /**
     * Output view j is described as this name plus suffix j from getOutputSeriesNameSuffixes, for
     * example "T2-SD".
     */
    String outputSeriesBaseName;

    /**
     * Weighting mode of fit: 0 uniform, 1 from the slice background noise, 2 from each image's ROI
     * SD.
     */
    int weightReg;
    /**
     * Minimum |r| a fit must reach. Below it, fit zeroes the slope, the amplitude and their
     * errors.
     */
    double corr;
    /**
     * Threshold on the natural log of the net signal. A pixel's echo train is cut at the first
     * image that falls below it.
     */
    double minLnNetSignal;
    /**
     * When true, background and noise come from an ROI annotation on the slice, and
     * canSetBackground and canSetNoise return false.
     */
    boolean basedOnROI;
    /**
     * Manual background, used as every image's mean when no ROI is used.
     */
    double background;
    /**
     * Manual noise, used as every image's SD when no ROI is used.
     */
    double noise;

    /**
     * Option list of the TEs found in the first slice, ascending, with BigDecimal values. It is
     * rebuilt on each updateTElist.
     */
    EntityCollection TECollection;
    /**
     * Selected options from TECollection. Their values decide which images enter each slice
     * subset.
     */
    ArrayList<ParameterOption> selectedTEtoProcess;

    /**
     * Main-map results below this value are written as 0.
     */
    int minOutputValue;
    /**
     * Main-map results above this value are written as 0.
     */
    int maxOutputValue;
    /**
     * Count of trailing selected images per slice whose ROI statistics are averaged into the
     * background.
     */
    int lastImagesForBackground;

    /**
     * Set true by both constructors. The log and fit path runs only while this is true and both
     * mean flags are false.
     */
    boolean useLogarithm;

    /**
     * When set, the first selected image of each slice is dropped, the main map holds the mean net
     * signal, and no equation images are added.
     */
    boolean meanProcessing;

    /**
     * When set, the main map holds the mean of the signals expressed as a percent of the larger of
     * the first two signals.
     */
    boolean normalizedMeanProcessing;

    /**
     * Enable flags for the four T2 equation forms. Each is read back by name in
     * doProcessExtraImageSet.
     */
    boolean useT2Eq_0;
    boolean useT2Eq_1;
    boolean useT2Eq_2;
    boolean useT2Eq_3;

    /**
     * Multipliers applied to each T2 equation result before rounding.
     */
    double eqT2Scale_0;
    double eqT2Scale_1;
    double eqT2Scale_2;
    double eqT2Scale_3;

    /**
     * Constant terms a of the T2 equations.
     */
    double aT2_0;
    double aT2_1;
    double aT2_2;
    double aT2_3;

    /**
     * Coefficients b of the T2 equations, multiplied by the map value or its log.
     */
    double bT2_0;
    double bT2_1;
    double bT2_2;
    double bT2_3;

    /**
     * Enable flags for the four R2 equation forms, which work on 1000 divided by the map pixel.
     */
    boolean useR2Eq_0;
    boolean useR2Eq_1;
    boolean useR2Eq_2;
    boolean useR2Eq_3;

    /**
     * Multipliers applied to each R2 equation result.
     */
    double eqR2Scale_0;
    double eqR2Scale_1;
    double eqR2Scale_2;
    double eqR2Scale_3;

    /**
     * Constant terms a of the R2 equations.
     */
    double aR2_0;
    double aR2_1;
    double aR2_2;
    double aR2_3;

    /**
     * Coefficients b of the R2 equations.
     */
    double bR2_0;
    double bR2_1;
    double bR2_2;
    double bR2_3;

    //
    // Methods
    //

    public T2T2sProcessor(NoahContext context, JImageViewPanel panel) throws NoahException {
        // The display name is chosen by the default locale: Greek when the language is "el",
        // English otherwise.
        super(context, Locale.getDefault().getLanguage().equals("el") ? "Παραμετρικοί Πίνακες T2/T2*" : "T2/T2* Parametric Maps", "Jane Sample, John Example");
        this.panel = panel;
        paramsInitialized = false;
        outputSeriesBaseNumber = 1000;
        outputSeriesBaseName = "T2";

        // Enables the log-signal fit path in doProcessImages.
        useLogarithm = true;
    }

    /**
     * Unlike the first constructor, this one leaves the output series base number and name at
     * their Java defaults, 0 and null.
     */
    public T2T2sProcessor(NoahContext context, JImageViewPanel panel, String name, String author) throws NoahException {
        super(context, name, author);
        this.panel = panel;
        paramsInitialized = false;

        useLogarithm = true;
    }

    /**
     * Title of the TE list field, localized by the default locale language.
     */
    protected String getInputListFieldName() {
        return Locale.getDefault().getLanguage().equals("el") ? "TE για επεξεργασία" : "TE to process";
    }

    /**
     * Title of the manual background field, localized the same way.
     */
    protected String getInputBackgroundFieldName() {
        return Locale.getDefault().getLanguage().equals("el") ? "Υπόστρωμα έμφασης-Τ2" : "Background for T2";
    }

    /**
     * Title of the manual noise field, localized the same way.
     */
    protected String getInputNoiseFieldName() {
        return Locale.getDefault().getLanguage().equals("el") ? "Θόρυβος έμφασης-Τ2" : "Noise for T2";
    }

    /**
     * True makes doProcessImages fill all five output views. False would write only the main map
     * in view 1.
     */
    protected boolean generatesAllOutputImages() {
        return true;
    }

    /**
     * Unit appended to each TE label in updateTElist, for example "03 (40 ms)".
     */
    protected String getInputUnits() {
        return "ms";
    }

    /**
     * Lays out an 18-row by 6-column form. The third argument of each spec is the property name,
     * which must match a getter and setter pair of this class; the equation fields are also read
     * back through these names.
     */
    protected void defineParameters(String fieldName) {
        setParameterViewGrid(18, 6);

        boolean greek = Locale.getDefault().getLanguage().equals("el");
        Class cls = getClass();

        StringFieldSpec nameSpec = new StringFieldSpec(fieldName, cls, "name");
        nameSpec.setFieldTitle(greek ? "'Ονομα" : "Name");
        nameSpec.setWidth(40);
        defineParameterView(nameSpec, 1, 1, 6);

        StringFieldSpec authorSpec = new StringFieldSpec(fieldName, cls, "author");
        authorSpec.setFieldTitle(greek ? "Συγγραφέας" : "Author");
        authorSpec.setWidth(50);
        defineParameterView(authorSpec, 2, 1, 6);

        NumberFieldSpec outputSeriesBaseNumberSpec = new NumberFieldSpec(fieldName, cls, "outputSeriesBaseNumber");
        outputSeriesBaseNumberSpec.setFieldTitle(greek ? "Αριθμός νέας σειράς" : "New series number");
        outputSeriesBaseNumberSpec.setWidth(4);
        outputSeriesBaseNumberSpec.setFormat(new DecimalFormat("####"));
        defineParameterView(outputSeriesBaseNumberSpec, 3, 1, 3);

        StringFieldSpec outputSeriesBaseNameSpec = new StringFieldSpec(fieldName, cls, "outputSeriesBaseName");
        outputSeriesBaseNameSpec.setTextConverter(null);
        outputSeriesBaseNameSpec.setFieldTitle(greek ? "Όνομα νέας σειράς" : "New series name");
        outputSeriesBaseNameSpec.setWidth(30);
        defineParameterView(outputSeriesBaseNameSpec, 3, 2, 3);

        // Links the option collection TECollection with its selection list selectedTEtoProcess as
        // one multi-select field.
        OptionsFieldSpec TECollectionSpec = createOptionsFieldSpec(fieldName, cls, "TECollection", "selectedTEtoProcess", false, true);
        TECollectionSpec.setFieldTitle(getInputListFieldName());
        TECollectionSpec.setWidth(10);
        TECollectionSpec.setHeight(4);
        defineParameterView(TECollectionSpec, 4, 2, 4, 3);

        NumberFieldSpec weightRegSpec = new NumberFieldSpec(fieldName, cls, "weightReg");
        weightRegSpec.setFieldTitle(greek ? "Βαρημένη προσαρμογή (0...6)" : "Weighted fits (0...6)");
        weightRegSpec.setWidth(3);
        weightRegSpec.setIntegerFormat();
        defineParameterView(weightRegSpec, 4, 1);

        NumberFieldSpec lastImagesForBackgroundSpec = new NumberFieldSpec(fieldName, cls, "lastImagesForBackground");
        lastImagesForBackgroundSpec.setFieldTitle(greek ? "Τελευταίες εικόνες για υπόστρωμα" : "Last images for background");
        lastImagesForBackgroundSpec.setWidth(3);
        lastImagesForBackgroundSpec.setFormat(new DecimalFormat("####"));
        defineParameterView(lastImagesForBackgroundSpec, 5, 1, 3);

        NumberFieldSpec corrSpec = new NumberFieldSpec(fieldName, cls, "corr");
        corrSpec.setFieldTitle(greek ? "Συντελεστής συσχέτισης προσαρμογής (0...1)" : "Correlation coefficient (0...1)");
        corrSpec.setWidth(5);
        corrSpec.setFormat(new DecimalFormat("###0.00"));
        defineParameterView(corrSpec, 6, 1, 3);

        NumberFieldSpec minLnNetSignalSpec = new NumberFieldSpec(fieldName, cls, "minLnNetSignal");
        minLnNetSignalSpec.setFieldTitle(greek ? "Ελάχιστη τιμή Ln(Τιμή-Υπόστ/μα) (0...1)" : "Minimum Ln(Value-Background) (0...1");
        minLnNetSignalSpec.setWidth(5);
        minLnNetSignalSpec.setFormat(new DecimalFormat("###0.00"));
        defineParameterView(minLnNetSignalSpec, 7, 1, 3);

        NumberFieldSpec minOutputValueSpec = new NumberFieldSpec(fieldName, cls, "minOutputValue");
        minOutputValueSpec.setFieldTitle(greek ? "Ελάχιστη Τιμή" : "Min. Value");
        minOutputValueSpec.setWidth(5);
        minOutputValueSpec.setIntegerFormat();
        defineParameterView(minOutputValueSpec, 8, 1, 3);

        NumberFieldSpec maxOutputValueSpec = new NumberFieldSpec(fieldName, cls, "maxOutputValue");
        maxOutputValueSpec.setFieldTitle(greek ? "Μέγιστη Τιμή" : "Max. Value");
        maxOutputValueSpec.setWidth(5);
        maxOutputValueSpec.setIntegerFormat();
        defineParameterView(maxOutputValueSpec, 8, 2, 3);

        BooleanFieldSpec basedOnROISpec = new BooleanFieldSpec(fieldName, cls, "basedOnROI");
        basedOnROISpec.setFieldTitle(greek ? "Χρήση ROI" : "Use ROI");
        // Toggling this refreshes the form, so the background and noise fields can follow
        // canSetBackground and canSetNoise.
        basedOnROISpec.setRefreshOnChange(true);

        NumberFieldSpec backgroundSpec = new NumberFieldSpec(fieldName, cls, "background");
        backgroundSpec.setFieldTitle(getInputBackgroundFieldName());
        backgroundSpec.setWidth(5);
        backgroundSpec.setFormat(new DecimalFormat("###0.00"));

        NumberFieldSpec noiseSpec = new NumberFieldSpec(fieldName, cls, "noise");
        noiseSpec.setFieldTitle(getInputNoiseFieldName());
        noiseSpec.setWidth(5);
        noiseSpec.setFormat(new DecimalFormat("###0.00"));

        // Places the ROI flag, background and noise side by side in row 9.
        defineParameterView(new EntityFieldSpec[]{basedOnROISpec, backgroundSpec, noiseSpec}, 9, 1, 1, 6);

        BooleanFieldSpec meanProcessingSpec = new BooleanFieldSpec(fieldName, cls, "meanProcessing");
        meanProcessingSpec.setFieldTitle(greek ? "Μέση τιμή σημάτων" : "Mean signal values");
        defineParameterView(meanProcessingSpec, 10, 1, 3);

        BooleanFieldSpec normalizedMeanProcessingSpec = new BooleanFieldSpec(fieldName, cls, "normalizedMeanProcessing");
        normalizedMeanProcessingSpec.setFieldTitle(greek ? "Μέση τιμή καν. σημάτων" : "Mean norm. signal values");
        defineParameterView(normalizedMeanProcessingSpec, 10, 2, 3);

        // The equation rows are built only for this exact class, so a subclass form ends at row
        // 10. Rows 11 to 14 hold the T2 forms and rows 15 to 18 hold the R2 forms, filling the
        // 18-row grid.
        if (getClass().equals(T2T2sProcessor.class)) {
            String[] yExprs = new String[]{"y", "y", "log(y)", "log(y)"};
            String[] xExprs = new String[]{"x", "log(x)", "x", "log(x)"};
            for (int i = 0; i < 4; i++) {
                createEquationParams(i, fieldName, cls, "T2", yExprs[i], xExprs[i], 11 + i, 1);
                createEquationParams(i, fieldName, cls, "R2", yExprs[i], xExprs[i], 15 + i, 1);
            }
        }
    }

    /**
     * Composes property names by concatenation. For example, eqIndex 2 with quantity "R2" gives
     * useR2Eq_2, eqR2Scale_2, aR2_2 and bR2_2, titled "R2(C)". With block 1 the fields fall in
     * columns 1, 2 and 3.
     */
    protected void createEquationParams(int eqIndex, String fieldName, Class cls, String quantity, String yExpr, String xExpr, int row, int block) {
        boolean greek = Locale.getDefault().getLanguage().equals("el");

        BooleanFieldSpec useEqSpec = new BooleanFieldSpec(fieldName, cls, "use" + quantity + "Eq_" + eqIndex);
        useEqSpec.setFieldTitle(quantity + "(" + ((char) ('A' + eqIndex)) + ")");
        useEqSpec.setRefreshOnChange(true);

        NumberFieldSpec eqScaleSpec = new NumberFieldSpec(fieldName, cls, "eq" + quantity + "Scale_" + eqIndex);
        eqScaleSpec.setFieldTitle(greek ? "Συντελεστής" : "Factor");
        eqScaleSpec.setWidth(5);
        eqScaleSpec.setFormat(new DecimalFormat("###0.00"));

        defineParameterView(new EntityFieldSpec[]{useEqSpec, eqScaleSpec}, row, (block - 1) * 3 + 1, 1, 1);

        NumberFieldSpec aSpec = new NumberFieldSpec(fieldName, cls, "a" + quantity + "_" + eqIndex);
        aSpec.setFieldTitle(" " + yExpr + " = ");
        aSpec.setWidth(5);
        aSpec.setFormat(new DecimalFormat("#0.000"));

        // The titles make the row read as "y = a + x * b", with y and x replaced by the log forms
        // given.
        defineParameterView(aSpec, row, (block - 1) * 3 + 2);

        NumberFieldSpec bSpec = new NumberFieldSpec(fieldName, cls, "b" + quantity + "_" + eqIndex);
        bSpec.setFieldTitle(" + " + xExpr + " * ");
        bSpec.setWidth(5);
        bSpec.setFormat(new DecimalFormat("#0.000"));

        defineParameterView(bSpec, row, (block - 1) * 3 + 3);
    }

    /**
     * Adds four buttons. Each receives a Parameters object holding this processor, so its run
     * method can change this instance's TE selection.
     */
    protected void defineActions() {
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        defineAction(greek ? "Ζυγά TE" : "Even TE", CheckEvenTEs.class, new CheckEvenTEs.Parameters(this));
        defineAction(greek ? "Μονά TE" : "Odd TE", CheckOddTEs.class, new CheckOddTEs.Parameters(this));
        defineAction(greek ? "Όλα" : "All", CheckAllTEs.class, new CheckAllTEs.Parameters(this));
        defineAction(greek ? "Κανένα" : "None", CheckNoneTE.class, new CheckNoneTE.Parameters(this));
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so two images with the same EchoTime
     * double produce equal keys in the HashSets used for TE matching.
     */
    protected BigDecimal getTEvalue(DicomObject imageDef) {
        return new BigDecimal(imageDef.getDouble(Tag.EchoTime));
    }

    /**
     * Relies on the order from getSortedImageList. Within the first slice TEs rise, and the first
     * TE lower than its predecessor marks the next slice and ends the loop. For example, TEs 10,
     * 20, 30, 10, 20, 30 give [10, 20, 30]. Equal consecutive TEs are both kept, because only a
     * strictly lower value stops the loop.
     */
    protected ArrayList<BigDecimal> getEchoTimes(ArrayList<DicomImageModel> series) throws NoahException {
        ArrayList<BigDecimal> TEs = new ArrayList<BigDecimal>();
        BigDecimal prevTE = null;
        BigDecimal TE;
        DicomImageModel image;

        int imageCount = series.size();
        for (int imageNum = 1; imageNum <= imageCount; imageNum++) {
            image = series.get(imageNum - 1);
            TE = getTEvalue(image.getImageDefinition());
            if (TE != null) {
                if (ObjectTools.safeCompare(TE, prevTE) < 0) {
                    break;
                }
                TEs.add(TE);
                prevTE = TE;
            }
        }

        return TEs;

    }

    /**
     * Sets defaults only on the first call. On every call it rebuilds the TE list from the series
     * of the view at position 1 and remaps the selection. Any failure is logged to the context
     * instead of thrown, so the form still opens.
     */
    protected void updateParameterValues(JImagingViewer view) throws NoahException {
        if (!paramsInitialized) {
            weightReg = 1;
            corr = 0.8;
            minLnNetSignal = 0.1;
            basedOnROI = true;
            background = 0;
            noise = 0;
            minOutputValue = 0;
            maxOutputValue = 4096;
            lastImagesForBackground = 5;
            meanProcessing = false;
            normalizedMeanProcessing = false;
            paramsInitialized = true;
            eqT2Scale_0 = eqT2Scale_1 = eqT2Scale_2 = eqT2Scale_3 = 1.0;
            eqR2Scale_0 = eqR2Scale_1 = eqR2Scale_2 = eqR2Scale_3 = 1.0;
        }

        NoahContext ctx = view.getClientContext();

        try {
            JImageView imageView = panel.getViewLayout().getImageViewAt(1);
            ImageSeries series = imageView.getSeries();
            updateTElist(ctx, series);
            updateSelectedTElist(ctx);
        } catch (Exception e) {
            ctx.logException(e);
        }
    }

    /**
     * Labels number TEs from 1 with two digits and round the TE to an integer, so 12.4 ms at
     * position 3 shows as "03 (12 ms)".
     */
    protected void updateTElist(NoahContext ctx, ImageSeries series) throws NoahException {
        ArrayList<BigDecimal> TEs = getEchoTimes(getSortedImageList(series));
        int count = TEs.size();

        NumberFormat imageNumFormat = new DecimalFormat("00");
        NumberFormat TEformat = new DecimalFormat("0");

        String[] labels = new String[count];
        Object[] values = new Object[count];

        for (int j = 1; j <= count; j++) {
            BigDecimal TE = TEs.get(j - 1);
            values[j - 1] = TE;
            labels[j - 1] = imageNumFormat.format(j) + " (" + TEformat.format(TE) + " " + getInputUnits() + ")";
        }

        // Replaces the collection with new option objects, so the selection has to be remapped by
        // value afterwards.
        TECollection = createOptionList(ctx, "TECollection", values, labels, false);
    }

    /**
     * On first use, every TE except the first is selected, and an empty collection gives an empty
     * selection. Later calls keep the previously chosen TE values, rebinding them to the new
     * option objects and dropping values no longer present.
     */
    protected void updateSelectedTElist(NoahContext ctx) throws NoahException {
        if (selectedTEtoProcess == null) {
            selectedTEtoProcess = new ArrayList<ParameterOption>();
            int count = TECollection.getSize(ctx);
            for (int j = 2; j <= count; j++) {
                selectedTEtoProcess.add((ParameterOption) TECollection.getEntity(ctx, j));
            }
        } else {
            HashSet<BigDecimal> currentTEs = new HashSet<BigDecimal>();
            for (ParameterOption opt : selectedTEtoProcess) {
                currentTEs.add((BigDecimal) opt.getValue());
            }
            selectedTEtoProcess.clear();
            int count = TECollection.getSize(ctx);
            ParameterOption opt;
            for (int j = 1; j <= count; j++) {
                opt = (ParameterOption) TECollection.getEntity(ctx, j);
                if (currentTEs.contains(opt.getValue())) {
                    selectedTEtoProcess.add(opt);
                }
            }
        }
    }

    /**
     * Selects by 1-based list position, not by TE value: with five TEs, positions 2 and 4. This
     * needs selectedTEtoProcess to exist, which updateSelectedTElist ensures.
     */
    protected void checkEvenTEs(NoahContext ctx) throws NoahException {
        selectedTEtoProcess.clear();
        int count = TECollection.getSize(ctx);
        ParameterOption opt;
        for (int j = 1; j <= count; j++) {
            opt = (ParameterOption) TECollection.getEntity(ctx, j);
            if (j % 2 == 0) {
                selectedTEtoProcess.add(opt);
            }
        }
    }

    /**
     * Selects positions 1, 3, 5 and so on, by the same position rule.
     */
    protected void checkOddTEs(NoahContext ctx) throws NoahException {
        selectedTEtoProcess.clear();
        int count = TECollection.getSize(ctx);
        ParameterOption opt;
        for (int j = 1; j <= count; j++) {
            opt = (ParameterOption) TECollection.getEntity(ctx, j);
            if (j % 2 == 1) {
                selectedTEtoProcess.add(opt);
            }
        }
    }

    /**
     * Replaces the selection with every option in list order.
     */
    protected void checkAllTEs(NoahContext ctx) throws NoahException {
        selectedTEtoProcess.clear();
        int count = TECollection.getSize(ctx);
        ParameterOption opt;
        for (int j = 1; j <= count; j++) {
            opt = (ParameterOption) TECollection.getEntity(ctx, j);
            selectedTEtoProcess.add(opt);
        }
    }

    protected void checkNoneTE(NoahContext ctx) throws NoahException {
        selectedTEtoProcess.clear();
    }

    /**
     * Casts every image to DicomImageModel. The comparator orders by SliceLocation and then by TE,
     * and wraps any exception in a RuntimeException, which aborts the sort. doProcessImages groups
     * slices by this order.
     */
    protected ArrayList<DicomImageModel> getSortedImageList(ImageSeries series) {
        ArrayList<DicomImageModel> result = new ArrayList<DicomImageModel>();
        for (ImageModel image : series.getAllImages()) {
            result.add((DicomImageModel) image);
        }
        // Sort by slice location, then by echo time
        Collections.sort(result, new Comparator<ImageModel>() {
            public int compare(ImageModel m1, ImageModel m2) {
                int result = 0;
                try {
                    DicomImageModel image1 = (DicomImageModel) m1;
                    DicomImageModel image2 = (DicomImageModel) m2;
                    DicomObject imageDef1 = image1.getImageDefinition();
                    DicomObject imageDef2 = image2.getImageDefinition();
                    BigDecimal sliceLocation1 = new BigDecimal(imageDef1.getDouble(Tag.SliceLocation));
                    if (sliceLocation1 == null) {
                        sliceLocation1 = BigDecimal.ZERO;
                    }
                    BigDecimal sliceLocation2 = new BigDecimal(imageDef2.getDouble(Tag.SliceLocation));
                    if (sliceLocation2 == null) {
                        sliceLocation2 = BigDecimal.ZERO;
                    }
                    result = sliceLocation1.compareTo(sliceLocation2);
                    if (result == 0) {
                        result = ObjectTools.safeCompare(getTEvalue(imageDef1), getTEvalue(imageDef2));
                    }
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Uses the first image in the slice range [firstImage, lastImage] that carries an ROI, working
     * on a clone rather than the annotation attached to that image. Mean and SD are stored at
     * imageStats[imageNum], which is 1-based, for every image of the slice, including unselected
     * ones. If an image throws during recalculation, its entry keeps its earlier value. Without an
     * ROI, error is called when basedOnROI is set; otherwise the manual values are stored.
     */
    protected void caclulateImageListStatistics(ClientJobExecutionContext jobCtx, int subsetNo, ArrayList<DicomImageModel> series, double[][] imageStats, double maxSignal, ImageSubset subset) throws NoahException {
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        int firstImage = subset.firstImage;
        int lastImage = subset.lastImage;
        ImageAreaAnnotation annotationToUse = null;
        for (int imageNum = firstImage; imageNum <= lastImage; imageNum++) {
            ImageAreaAnnotation annotation = getROIAnnotation(series.get(imageNum - 1));
            if (annotation != null) {
                annotationToUse = (ImageAreaAnnotation) ((ImageAnnotation) annotation).clone();
                break;
            }
        }
        if ((annotationToUse == null) && basedOnROI) {
            error(jobCtx, greek ? "Δεν έχει οριστεί ROI για την θέση " : "A ROI is not defined for location ", new String[]{String.valueOf(subsetNo)});
        }
        if (annotationToUse != null) {
            DicomImageModel model;
            ImageArea area = annotationToUse.getImageArea();
            for (int imageNum = firstImage; imageNum <= lastImage; imageNum++) {
                model = series.get(imageNum - 1);
                try {
                    area.recalculate(model);
                    imageStats[imageNum] = new double[]{area.getAverageValue(), area.getStandardDeviation()};
                } catch (Exception x) {
                }
            }
        } else {
            for (int imageNum = firstImage; imageNum <= lastImage; imageNum++) {
                imageStats[imageNum] = new double[]{background, noise};
            }
        }
    }

    /**
     * In ROI mode, averages mean and SD over the last lastImagesForBackground entries of the
     * selected images. For example, 8 selected images with 5 requested uses positions 3 to 7. With
     * only 3 selected, indexStart is -2 and is reset to 2, so only the last image counts. Null
     * entries are skipped, and no valid entry yields {0, 0}.
     */
    protected double[] calculateBackground(ClientJobExecutionContext jobCtx, int subsetNo, ArrayList<DicomImageModel> series, double[][] stats, double maxSignal, ImageSubset subset) throws NoahException {
        caclulateImageListStatistics(jobCtx, subsetNo, series, stats, maxSignal, subset);
        if (basedOnROI) {
            int imageCount = subset.images.size(), imageNum, indexStart = imageCount - lastImagesForBackground;
            if (indexStart < 0) {
                indexStart = imageCount - 1;
            }
            double[] imageStats = null, result;
            double sumMean = 0, sumSD = 0;
            int count = 0;
            for (int i = indexStart; i < imageCount; i++) {
                imageNum = subset.images.get(i).intValue();
                imageStats = stats[imageNum];
                if (imageStats != null) {
                    sumMean += imageStats[0];
                    sumSD += imageStats[1];
                    count++;
                }
            }
            if (count > 0) {
                result = new double[]{sumMean / count, sumSD / count};
            } else {
                result = new double[]{0, 0};
            }
            return result;
        } else {
            return new double[]{background, noise};
        }
    }

    /**
     * Weighted least squares of y = a + b * TE over the first count signals. signal[i] and TEs[i]
     * pair with subset.images.get(i), because doProcessImages calls this only when the offset is
     * 0.
     */
    protected void fit(double[] signal, double[] TEs, ImageSubset subset, int count, double[] bkg, double[][] stats, double corr, double[] results) {
        // Weighted linear fit of the log signal against TE; c = |1/slope|
        double S = 0, Sx = 0, Sy = 0, Sxx = 0, Sxy = 0, Syy = 0, delta;
        double a, b, siga, sigb, c, sigc, chi2 = 0, rr;
        double imgSDRatio = 0;
        double weight = 1.0, wkgMean2 = 0;
        int imageNum;

        for (int i = 0; i < count; i++) {
            imageNum = subset.images.get(i).intValue();
            switch (weightReg) {
                case 0: // Uniform, w=1
                    weight = 1.0;
                    break;
                case 1: // Weight from the background noise
                    // signal holds ln(net), so exp(signal) is the net signal. For net 100 and
                    // background SD 10: 1.5267 * 10 = 15.267, and 10000 / (2 * 233.08) gives about
                    // 21.45.
                    wkgMean2 = bkg[1] * 1.5267;
                    weight = Math.exp(signal[i]) * Math.exp(signal[i]) / (2.0 * (wkgMean2 * wkgMean2));
                    break;
                case 2: // Weight from the per-image ROI noise
                    // Same formula, but the SD comes from this image's own ROI statistics in
                    // stats.
                    imgSDRatio = stats[imageNum][1] * 1.5267;
                    weight = Math.exp(signal[i]) * Math.exp(signal[i]) / (2.0 * (imgSDRatio * imgSDRatio));
                    break;
            }
            S += weight;
            Sx += weight * TEs[i];
            Sy += weight * signal[i];
            Sxx += weight * (TEs[i] * TEs[i]);
            Sxy += weight * (signal[i] * TEs[i]);
            Syy += weight * (signal[i] * signal[i]);
        }
        // delta is zero when the weighted TEs do not vary, for example a single point or all
        // weights 0. In that case every result is 0.
        delta = S * Sxx - Sx * Sx;
        if (delta == 0) {
            // Could not do weighted fit
            results[0] = 0;
            results[1] = 0;
            results[2] = 0;
            results[3] = 0;
            results[4] = 0;
            results[5] = 0;
            results[6] = 0;
            return;
        }
        a = (Sxx * Sy - Sx * Sxy) / delta;
        b = (Sxy * S - Sx * Sy) / delta;
        // Only uniform weights estimate chi2 from the residuals. With two or fewer points, chi2
        // stays 1.
        if (weightReg == 0) {
            // Compute chi2
            if (count <= 2) {
                chi2 = 1.0; // Overfitting
            } else {
                chi2 = (Syy + a * a * S + b * b * Sxx - 2 * a * Sy - 2 * b * Sxy + 2 * b * a * Sx) / (count - 2);
            }
        } else if (weightReg >= 1 && weightReg <= 6) {
            chi2 = 1.0; // Weights already include the 1/sig^2 factors
        }
        siga = Math.sqrt(chi2 * Sxx / delta);
        sigb = Math.sqrt(chi2 * S / delta);
        // When the signal has no weighted variance, rr is set to -10. Its magnitude then passes
        // any corr up to 10, and the resulting slope of 0 sends c to infinity, which the 4096
        // check turns into 0.
        rr = (S * Syy - Sy * Sy) <= 0 ? -10.0 : (S * Sxy - Sx * Sy) / Math.sqrt(delta * (S * Syy - Sy * Sy));
        if (Math.abs(rr) < corr) {
            b = 0;
            c = 0;
            sigc = 0;
            a = 0;
            siga = 0;
        } else {
            // c is the inverse slope in TE units: b = -0.02 per ms gives c = 50. sigc propagates
            // sigb as sigb / b² only when |b| > 0.01. exp(a) turns the log intercept into an
            // amplitude, and siga scales by that amplitude.
            c = Math.abs(1 / b);
            sigc = Math.abs(b) > 0.01 ? sigb / (b * b) : 0;
            a = Math.exp(a);
            siga = a * siga;
        }
        // Caps the decay constant: 4096 or more, including infinity, is stored as 0.
        if (c >= 4096) {
            c = 0;
        }
        results[0] = c;
        results[1] = sigc;
        results[2] = a;
        results[3] = siga;
        results[4] = rr * rr;
        // The slope and its error are stored multiplied by 100000.
        results[5] = 100000 * Math.abs(b);
        results[6] = 100000 * sigb;
    }

    /**
     * Applies the slope [0] and intercept [1] with rounding when given. Because the maximum starts
     * at 0, an image whose values are all negative returns 0.
     */
    protected int getMaxSignal(short[] imageData, double[] scaleOffset) {
        int length = imageData.length;
        int maxSignal = 0;
        int sig;
        for (int i = 0; i < length; i++) {
            sig = scaleOffset != null ? (int) (imageData[i] * scaleOffset[0] + scaleOffset[1] + 0.5) : imageData[i];
            if (sig > maxSignal) {
                maxSignal = sig;
            }
        }
        return maxSignal;
    }

    /**
     * Returns {min, mean, max}. Infinite entries count as 0, and an empty array gives a NaN mean.
     */
    protected double[] getSignalRange(double[] signal) {
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;
        double sum = 0;
        double value;
        int count = signal.length;
        for (int i = 0; i < count; i++) {
            value = signal[i];
            if (Double.isInfinite(value)) {
                value = 0.0;
            }
            if (value > maxValue) {
                maxValue = value;
            }
            if (value < minValue) {
                minValue = value;
            }
            sum += value;
        }
        return new double[]{minValue, sum / count, maxValue};
    }

    /**
     * Applies only when exactly one entry is selected and that entry is at series level.
     */
    protected boolean appliesToSelection(JImagingViewer view) {
        ArrayList<ContentSelectionModel.Entry> selection = view.getContentSelection().getSelection();
        if ((selection.size() == 1) && selection.get(0).isSeriesLevel()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips view 0, the source, and resets each output view to page 1 with a reloaded model before
     * the base refresh.
     */
    public void refreshViews(ClientJobExecutionContext jobCtx) {
        ArrayList<JImageView> views = panel.getViewLayout().getImageViews(false);
        JImageView view;
        int count = views.size();
        for (int i = 1; i < count; i++) {
            view = views.get(i);
            view.setCurrentPage(view, 1, true, false);
            view.refreshModel(true);
        }
        super.refreshViews(jobCtx);
    }

    /**
     * The index matches output view 1 + index and the fit result slot; the main map at index 0
     * gets no suffix.
     */
    protected String[] getOutputSeriesNameSuffixes() {
        return new String[]{"", "-SD", "-Proton", "-Proton-SD", "-R^2"};
    }

    /**
     * fit slot written to the main map, the decay constant c.
     */
    protected int getMainOutputResultIndex() {
        return 0;
    }

    /**
     * fit slot written to output view 2, the SD of c.
     */
    protected int getMainOutputSDResultIndex() {
        return 1;
    }

    /**
     * View 0 supplies the source series, and views 1 to 5 receive the outputs. Slices are found
     * from the sorted list, one map image per slice is created or reused, each pixel is fitted,
     * and the equation images are appended at the end.
     */
    protected void doProcessImages(ClientJobExecutionContext jobCtx, JImagingViewer view) throws NoahException {
        NoahContext ctx = jobCtx.getNoahContext();
        ArrayList<JImageView> views = panel.getViewLayout().getImageViews(false);
        ArrayList<DicomImageModel> series = getSortedImageList(views.get(0).getSeries());

        // Holds the selected TE values; each image's getTEvalue result is tested against this set.
        HashSet<BigDecimal> selectedTEs = new HashSet<>();
        for (ParameterOption opt: selectedTEtoProcess) {
            selectedTEs.add((BigDecimal) opt.getValue());
        }

        int sourceImageCount = series.size();

        ArrayList<ImageSubset> subsets = new ArrayList<>(sourceImageCount);
        ImageSubset subset = null;

        // Arrays are indexed by 1-based image number, so slot 0 stays unused.
        short[][] srcImages = new short[sourceImageCount + 1][];
        // Holds each source image's rescale slope and intercept, defaulting to 1 and 0. ROI
        // statistics go into imageStats instead.
        double[][] stats = new double[sourceImageCount + 1][];

        int imageNum;
        BigDecimal prevSliceLocation = null;
        BigDecimal sliceLocation;
        for (imageNum = 1; imageNum <= sourceImageCount; imageNum++) {
            srcImages[imageNum] = getPixelBufferShort(series.get(imageNum - 1), true);
            DicomObject imageDef = series.get(imageNum - 1).getImageDefinition();
            sliceLocation = new BigDecimal(imageDef.getDouble(Tag.SliceLocation));

            // A new subset opens whenever safeCompare reports a higher slice location than the
            // last one. Because of the sort, each distinct location becomes one subset whose
            // firstImage..lastImage covers the whole slice, while images lists only selected TEs.
            // For example, 2 slices of 3 echoes with TEs 2 and 3 selected give images [2, 3] for
            // range 1..3 and images [5, 6] for range 4..6.
            if (ObjectTools.safeCompare(sliceLocation, prevSliceLocation) > 0) {
                if ((subset != null) && (subset.lastImage == 0)) {
                    subset.lastImage = imageNum - 1;
                }
                subset = new ImageSubset(imageNum);
                subsets.add(subset);
                prevSliceLocation = sliceLocation;
            }
            if (selectedTEs.contains(getTEvalue(imageDef))) {
                subset.add(imageNum);
            }
            stats[imageNum] = new double[]{imageDef.getDouble(Tag.RescaleSlope, 1.0), imageDef.getDouble(Tag.RescaleIntercept, 0.0)};
        }
        // After the loop, imageNum is sourceImageCount + 1, so the last subset ends at the final
        // image.
        if ((subset != null) && (subset.lastImage == 0)) {
            subset.lastImage = imageNum - 1;
        }

        int width, height;
        // Every source and output pixel buffer is indexed as y * width + x with these dimensions.
        DicomImageModel imageModel = series.get(1);
        width = imageModel.getWidth();
        height = imageModel.getHeight();

        int extraImagesRequired = 4;
        DicomImageModel[] outputImageModels = new DicomImageModel[1 + extraImagesRequired];
        short[][] processedImages = new short[1 + extraImagesRequired][];
        double[][] calcStats = new double[1 + extraImagesRequired][];
        // ROI mean and SD per source image, 1-based, filled by calculateBackground and shared
        // across slices.
        double[][] imageStats = new double[series.size() + 1][];
        double[] fit = new double[7];

        int count = generatesAllOutputImages() ? 1 + extraImagesRequired : 1;
        String outputBaseName = getOutputSeriesBaseName();
        String[] suffixes = getOutputSeriesNameSuffixes();
        int baseNumber = getOutputSeriesBaseNumber();
        // Renames the output series. With base 1000 and name "T2", views 1 to 5 become 1000 "T2",
        // 1001 "T2-SD" and so on up to 1004 "T2-R^2".
        for (int j = 0; j < count; j++) {
            JImageView v = views.get(1 + j);
            ImageSeries outputSeries = v.getSeries();
            PtsMedicalImageSeries outputSeriesEntity = outputSeries.getSeriesEntity(ctx);
            outputSeriesEntity.setNumber(baseNumber + j);
            outputSeriesEntity.setDescription(outputBaseName + "" + suffixes[j]);
            outputSeries.updateID(ctx);
        }

        int mainResultIdx = getMainOutputResultIndex(), mainSDResultIdx = getMainOutputSDResultIndex();

        // One output image is made per slice subset. baseImageCount later tells
        // doProcessExtraImages where the map images end.
        int mapPointsCount = subsets.size();
        int baseImageCount = mapPointsCount;
        for (int subsetIndex = 0; subsetIndex < mapPointsCount; subsetIndex++) {
            subset = subsets.get(subsetIndex);
            int subsetSize = subset.images.size();
            // Slices with no selected TE get no processing in this run.
            if (subsetSize == 0) {
                continue;
            }

            // The first selected image of the slice supplies the header, geometry and transfer
            // syntax of the output images.
            int seedImageNum = subset.images.get(0);
            imageModel = series.get(seedImageNum - 1);
            DicomObject sourceImageDef = imageModel.getImageDefinition();

            TransferSyntax transferSyntax = imageModel.getTransferSyntax();
            if (transferSyntax == null) {
                transferSyntax = TransferSyntax.ExplicitVRLittleEndian;
            }

            jobCtx.reportStatusMessage("Προσδιορισμός υποστρώματος θέσης " + (subsetIndex + 1) + "/" + mapPointsCount);
            double[] bkg = calculateBackground(jobCtx, 1 + subsetIndex, series, imageStats, getMaxSignal(srcImages[seedImageNum], stats[seedImageNum]), subset);

            for (int j = 0; j < count; j++) {
                JImageView v = views.get(1 + j);
                ImageSeries outputSeries = v.getSeries();
                // On the first run the series has fewer images than slices, so a new image is
                // added. On later runs, image subsetIndex + 1 is reused and cleared, so results
                // overwrite the previous values.
                if (outputSeries.getImageCount() < mapPointsCount) {
                    DicomTools.clone(sourceImageDef);
                    String instanceUID = DicomServerService.generateInstanceUID(ctx);
                    Date date = new Date();
                    DicomObject outputImage = DicomTools.createDicomObject(ctx, sourceImageDef, transferSyntax, outputSeries.getSeriesEntity(ctx), DateTools.stripTime(date), DateTools.stripDate(date), 0, width, height, sourceImageDef.getDouble(Tag.SliceThickness));
                    DicomTools.updateImage(ctx, outputImage, subsetIndex + 1, instanceUID);
                    // Copying the position, orientation and slice location keeps each map aligned
                    // with its source slice.
                    outputImage.putDoubles(Tag.ImagePositionPatient, VR.DS, sourceImageDef.getDoubles(Tag.ImagePositionPatient));
                    outputImage.putDoubles(Tag.ImageOrientationPatient, VR.DS, sourceImageDef.getDoubles(Tag.ImageOrientationPatient));
                    outputImage.putDouble(Tag.SliceLocation, VR.DS, sourceImageDef.getDouble(Tag.SliceLocation));
                    outputImageModels[j] = new DicomImageModel(outputImage, TransferSyntax.ExplicitVRLittleEndian);
                    outputImageModels[j].setID(subsetIndex + 1, instanceUID);
                    outputSeries.addImage(outputImageModels[j]);
                    processedImages[j] = getPixelBufferShort(outputImageModels[j], false);
                } else {
                    outputImageModels[j] = (DicomImageModel) outputSeries.getImageAt(subsetIndex + 1, false, 0);
                    processedImages[j] = getPixelBufferShort(outputImageModels[j], false);
                    Arrays.fill(processedImages[j], (short) 0);
                }

                // Records the parameters and background used on every output image of this slice.
                outputImageModels[j].addCustomAttribute("T2T2s.corr", corr, null);
                outputImageModels[j].addCustomAttribute("T2T2s.minLnNetSignal", minLnNetSignal, null);
                outputImageModels[j].addCustomAttribute("T2T2s.lastImagesForBackground", lastImagesForBackground, null);
                outputImageModels[j].addCustomAttribute("T2T2s.differential", meanProcessing, null);
                outputImageModels[j].addCustomAttribute("T2T2s.normalized", normalizedMeanProcessing, null);
                outputImageModels[j].addCustomAttribute("T2T2s.basedOnROI", basedOnROI, null);
                outputImageModels[j].addCustomAttribute("T2T2s.background", bkg[0], null);
                outputImageModels[j].addCustomAttribute("T2T2s.noise", bkg[1], null);
            }

            if (generatesAllOutputImages()) {
                // Double-precision buffers for outputs 2 to 5, reallocated per slice and rescaled
                // to shorts by adjustValues.
                calcStats[1] = new double[processedImages[1].length];
                calcStats[2] = new double[processedImages[2].length];
                calcStats[3] = new double[processedImages[3].length];
                calcStats[4] = new double[processedImages[4].length];
            }

            jobCtx.reportStatusMessage("Επεξεργασία θέσης " + (subsetIndex + 1) + "/" + mapPointsCount);
            // Mean processing drops the first selected image, so signal and TEs are one shorter
            // than the subset.
            int offset = (meanProcessing ? 1 : 0);
            double[] signal = new double[subsetSize - offset];
            double[] TEs = new double[subsetSize - offset];
            boolean forAll = generatesAllOutputImages();
            double[] minValue = new double[outputImageModels.length];
            double[] maxValue = new double[outputImageModels.length];
            for (int j = 1; j <= 4; j++) {
                minValue[j] = Double.MAX_VALUE;
                maxValue[j] = -Double.MAX_VALUE;
            }
            double diff, resultValue;

            // TEs of the selected images after the offset, aligned with signal.
            for (int j = offset; j < subsetSize; j++) {
                imageNum = subset.images.get(j).intValue();
                imageModel = series.get(imageNum - 1);
                TEs[j - offset] = getTEvalue(imageModel.getImageDefinition()).doubleValue();
            }

            for (int y = 0; y < height; y++) {
                if ((y % 10) == 0) {
                    jobCtx.reportSubProgressMessage(String.valueOf(y * 100 / height) + "%");
                }
                int rowIndex = y * width;
                for (int x = 0; x < width; x++) {
                    int index = rowIndex + x;
                    int effectiveSubsetSize = signal.length;
                    for (int j = offset; j < subsetSize; j++) {
                        imageNum = subset.images.get(j).intValue();
                        // The raw pixel is rescaled, rounded, cut to a short, and then the
                        // background mean is subtracted. For raw 500 with slope 1, intercept 0 and
                        // background 20, this gives 480.
                        diff = (double) (short) ((int) (srcImages[imageNum][index] * stats[imageNum][0] + stats[imageNum][1] + 0.5)) - bkg[0];
                        if (!meanProcessing && !normalizedMeanProcessing && useLogarithm) {
                            // Net signal below e^minLnNetSignal, about 1.105 for the default 0.1,
                            // is taken as 0. Otherwise the signal is its natural log.
                            if (diff < Math.exp(minLnNetSignal)) {
                                signal[j - offset] = 0;
                            } else {
                                signal[j - offset] = diff > 0 ? Math.log(diff) : 1;
                            }
                            // A low value in either of the first two images rejects the pixel. A
                            // low value at a later position j limits the fit to the first j
                            // values; for example, j = 4 fits signal[0..3].
                            if ((j < 2) && (signal[j - offset] < minLnNetSignal)) {
                                effectiveSubsetSize = 0;
                                break;
                            } else if ((j >= 2) && (signal[j - offset] < minLnNetSignal)) {
                                effectiveSubsetSize = j;
                                break;
                            }
                        } else {
                            // Without logs, a negative net signal is clamped to 0.
                            if (diff < 0) {
                                diff = 0;
                            }
                            signal[j - offset] = diff;
                        }
                    }
                    if (effectiveSubsetSize > 0) {
                        // The mean and normalized-mean modes never call fit, so fit slots 1 to 6
                        // stay 0 and the secondary outputs are written as 0.
                        if (meanProcessing) {
                            double sum = 0;
                            for (int j = 0; j < effectiveSubsetSize; j++) {
                                sum += signal[j];
                            }
                            fit[0] = sum / effectiveSubsetSize;
                        } else if (normalizedMeanProcessing) {
                            // Needs at least two signals. For signals 200, 180 and 90, the max is
                            // 200, giving 100, 90 and 45, with mean 78.3. A mean above 100 is
                            // written as 0.
                            double max = Math.max(signal[0], signal[1]);
                            double sum = 0;
                            for (int j = 0; j < effectiveSubsetSize; j++) {
                                sum += 100.0 * signal[j] / max;
                            }
                            fit[0] = sum / effectiveSubsetSize;
                            if (fit[0] > 100) {
                                fit[0] = 0;
                            }
                        } else {
                            fit(signal, TEs, subset, effectiveSubsetSize, bkg, imageStats, corr, fit);
                        }
                        // The main value is taken before range filtering. Out-of-range values
                        // become 0, and the rest are rounded to a short.
                        resultValue = fit[mainResultIdx];
                        if (resultValue < minValue[0]) {
                            minValue[0] = resultValue;
                        }
                        if (resultValue > maxValue[0]) {
                            maxValue[0] = resultValue;
                        }
                        if (resultValue < minOutputValue) {
                            resultValue = 0.0;
                        }
                        if (resultValue > maxOutputValue) {
                            resultValue = 0.0;
                        }
                        processedImages[0][index] = (short) (int) (resultValue + 0.5);
                        if (forAll) {
                            calcStats[1][index] = fit[mainSDResultIdx];
                            if (fit[mainSDResultIdx] < minValue[1]) {
                                minValue[1] = fit[mainSDResultIdx];
                            }
                            if (fit[mainSDResultIdx] > maxValue[1]) {
                                maxValue[1] = fit[mainSDResultIdx];
                            }
                            for (int j = 2; j <= 4; j++) {
                                calcStats[j][index] = fit[j];
                                if (fit[j] < minValue[j]) {
                                    minValue[j] = fit[j];
                                }
                                if (fit[j] > maxValue[j]) {
                                    maxValue[j] = fit[j];
                                }
                            }
                        }
                    } else {
                        // Rejected pixels are 0 in the main map. The secondary buffers keep the
                        // zeros from their allocation.
                        processedImages[0][index] = 0;
                    }
                }
            }
            jobCtx.reportSubProgressMessage(null);

            if (forAll) {
                double[] adjustValueFactors = getValueAdjustFactors();
                for (int j = 1; j <= 4; j++) {
                    // Each secondary output is scaled into 0..4095 with its own divisor from
                    // getValueAdjustFactors.
                    adjustValues(calcStats[j], adjustValueFactors[j - 1], outputImageModels[j], processedImages[j], 4096);
                }
            }

            for (int j = 0; j < count; j++) {
                if (processedImages[j] != null) {
                    // The window center is half the maximum, and the width is half the center. For
                    // a maximum of 4000, this gives center 2000 and width 1000.
                    int maxSignal = getMaxSignal(processedImages[j], null);
                    int wmid = maxSignal / 2;
                    int wwid = wmid - wmid / 2;
                    JImageView v = views.get(1 + j);
                    ImageSeries outputSeries = v.getSeries();
                    setOutputWindow(outputImageModels[j], outputSeries.getDescription(), wwid, wmid);

                    // Writes the edited pixel buffer back into the image's encoded data.
                    outputImageModels[j].getSource().encodeBuffer();
                }
            }

            jobCtx.reportPercentComplete(100 * (subsetIndex + 1) / mapPointsCount);
        }
        // Runs after every slice is done, because the equation images are derived from the
        // finished main map.
        doProcessExtraImages(jobCtx, view, baseImageCount);

        // Queues the repaint of each output view on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JImageView v;
                for (int j = 0; j < count; j++) {
                    v = views.get(1 + j);
                    v.getSeries();
                    v.repaint();
                }
            }
        });
    }

    protected double[] getValueAdjustFactors() {
        return VALUE_ADJUST_FACTORS;
    }

    /**
     * Mean processing adds nothing. Otherwise, images past baseImageCount are removed from the
     * main output series so that repeated runs do not pile up. Each enabled T2 or R2 equation then
     * appends baseImageCount images; for example, 10 slices with T2(A) and R2(B) enabled give 30
     * images.
     */
    protected void doProcessExtraImages(ClientJobExecutionContext jobCtx, JImagingViewer view, int baseImageCount) throws NoahException {
        if (meanProcessing) {
            return;
        }

        NoahContext ctx = jobCtx.getNoahContext();
        ArrayList<JImageView> views = panel.getViewLayout().getImageViews(false);
        ImageSeries outputSeries = views.get(1).getSeries();
        int count = outputSeries.getImageCount();
        int excessCount = count - baseImageCount;
        for (int i = 0; i < excessCount; i++) {
            outputSeries.removeImageAt(outputSeries.getImageCount());
        }
        // Output dimensions come from the first main-map image.
        ImageModel sourceImageModel = outputSeries.getImageAt(1, false, 1);
        int width = sourceImageModel.getWidth();
        int height = sourceImageModel.getHeight();

        jobCtx.reportStatusMessage("T2 maps");

        doProcessExtraImageSet(ctx, "T2", 0, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "T2", 1, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "T2", 2, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "T2", 3, outputSeries, baseImageCount, width, height);

        jobCtx.reportStatusMessage("R2 maps");

        doProcessExtraImageSet(ctx, "R2", 0, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "R2", 1, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "R2", 2, outputSeries, baseImageCount, width, height);
        doProcessExtraImageSet(ctx, "R2", 3, outputSeries, baseImageCount, width, height);

    }

    /**
     * Reads the flag, scale and coefficients through getFieldValue, using the same composed names
     * that createEquationParams defined. Map image k + 1 produces one new image appended at the
     * end of the series. For R2, each pixel is first replaced by 1000 / pixel; for example, 50
     * becomes 20.
     */
    protected void doProcessExtraImageSet(NoahContext ctx,
            String quantity, int eqIndex, ImageSeries outputSeries, int baseImageCount, int width, int height) throws NoahException {
        boolean useEq = (Boolean) getFieldValue(ctx, "use" + quantity + "Eq_" + eqIndex);
        if (!useEq) {
            return;
        }
        double eqScale = (Double) getFieldValue(ctx, "eq" + quantity + "Scale_" + eqIndex);
        double a = (Double) getFieldValue(ctx, "a" + quantity + "_" + eqIndex);
        double b = (Double) getFieldValue(ctx, "b" + quantity + "_" + eqIndex);
        double[] stats = new double[2];
        double v;
        boolean computeR2 = quantity.equals("R2");
        for (int k = 0; k < baseImageCount; k++) {
            DicomImageModel baseImageModel = (DicomImageModel) outputSeries.getImageAt(k + 1, false, 1);
            short[] baseImage = getPixelBufferShort(baseImageModel, false);
            DicomObject imageDef = baseImageModel.getImageDefinition();
            stats[0] = imageDef.getDouble(Tag.RescaleSlope, 1.0);
            stats[1] = imageDef.getDouble(Tag.RescaleIntercept, 0.0);

            TransferSyntax transferSyntax = baseImageModel.getTransferSyntax();
            if (transferSyntax == null) {
                transferSyntax = TransferSyntax.ExplicitVRLittleEndian;
            }

            DicomTools.clone(imageDef);
            String instanceUID = DicomServerService.generateInstanceUID(ctx);
            Date date = new Date();
            // New images take the next position after the current last image, so each equation set
            // follows the previous one.
            int newImageIndex = outputSeries.getImageCount() + 1;
            DicomObject outputImage = DicomTools.createDicomObject(ctx, imageDef, transferSyntax, outputSeries.getSeriesEntity(ctx), DateTools.stripTime(date), DateTools.stripDate(date), 0, width, height, imageDef.getDouble(Tag.SliceThickness));
            DicomTools.updateImage(ctx, outputImage, newImageIndex, instanceUID);
            outputImage.putDoubles(Tag.ImagePositionPatient, VR.DS, imageDef.getDoubles(Tag.ImagePositionPatient));
            outputImage.putDoubles(Tag.ImageOrientationPatient, VR.DS, imageDef.getDoubles(Tag.ImageOrientationPatient));
            outputImage.putDouble(Tag.SliceLocation, VR.DS, imageDef.getDouble(Tag.SliceLocation));
            DicomImageModel outputImageModel = new DicomImageModel(outputImage, TransferSyntax.ExplicitVRLittleEndian);
            outputImageModel.setID(newImageIndex, instanceUID);
            outputSeries.addImage(outputImageModel);
            short[] destImage = getPixelBufferShort(outputImageModel, false);

            outputImageModel.addCustomAttribute("T2T2s.corr", corr, null);
            outputImageModel.addCustomAttribute("T2T2s.minLnNetSignal", minLnNetSignal, null);
            outputImageModel.addCustomAttribute("T2T2s.lastImagesForBackground", lastImagesForBackground, null);
            outputImageModel.addCustomAttribute("T2T2s.differential", meanProcessing, null);
            outputImageModel.addCustomAttribute("T2T2s.normalized", normalizedMeanProcessing, null);
            outputImageModel.addCustomAttribute("T2T2s.basedOnROI", basedOnROI, null);

            // Form 0 computes a + b * x, where x is the rescaled value. With a = 1, b = 2, pixel
            // 50, slope 1, intercept 0 and scale 1, the result is 101.
            if (eqIndex == 0) {
                int rowOffset;
                for (int y = 0; y < height; y++) {
                    rowOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        int index = rowOffset + x;
                        v = baseImage[index];
                        if (computeR2) {
                            v = 1000.0 / v;
                        }
                        v = a + b * (v * stats[0] + stats[1]);
                        v *= eqScale;
                        destImage[index] = (short) (int) (v + 0.5);
                    }
                }
            } else if (eqIndex == 1) {
                int rowOffset;
                for (int y = 0; y < height; y++) {
                    rowOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        int index = rowOffset + x;
                        v = baseImage[index];
                        if (computeR2) {
                            v = 1000.0 / v;
                        }
                        v = a + b * Math.log(v * stats[0] + stats[1]);
                        v *= eqScale;
                        destImage[index] = (short) (int) (v + 0.5);
                    }
                }
            }
            // Form 2 computes ln(a + b * x) times the scale.
            if (eqIndex == 2) {
                int rowOffset;
                for (int y = 0; y < height; y++) {
                    rowOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        int index = rowOffset + x;
                        v = baseImage[index];
                        if (computeR2) {
                            v = 1000.0 / v;
                        }
                        v = a + b * (v * stats[0] + stats[1]);
                        v = Math.log(v) * eqScale;
                        destImage[index] = (short) (int) (v + 0.5);
                    }
                }
            }
            // Form 3 computes ln(a + b * ln(x)) times the scale.
            if (eqIndex == 3) {
                int rowOffset;
                for (int y = 0; y < height; y++) {
                    rowOffset = y * width;
                    for (int x = 0; x < width; x++) {
                        int index = rowOffset + x;
                        v = baseImage[index];
                        if (computeR2) {
                            v = 1000.0 / v;
                        }
                        v = a + b * Math.log(v * stats[0] + stats[1]);
                        v = Math.log(v) * eqScale;
                        destImage[index] = (short) (int) (v + 0.5);
                    }
                }
            }
            // Stores the results unscaled: factor 1, offset 0.
            outputImageModel.getAttributes().setValuesScaleFactor(1.0);
            outputImageModel.getAttributes().setValuesScaleOffset(0.0);
            outputImageModel.getSource().encodeBuffer();
        }
    }

    /**
     * factor = maxValue / divisor, and each value is rounded and capped at maxValue - 1. With
     * maxValue 4096 and divisor 100, an SD of 2.5 becomes 102.4 + 0.5, stored as 102. The factor
     * is then recorded on the destination image's attributes.
     */
    protected void adjustValues(double[] source, double divisor, DicomImageModel destImageModel, short[] imageData, int maxValue) {

        double factor = (double) maxValue / divisor;
        int count = source.length;
        double value;
        for (int i = 0; i < count; i++) {
            value = Math.min(source[i] * factor + 0.5, maxValue - 1);
            imageData[i] = (short) (int) value;
        }
        destImageModel.getAttributes().setValuesScaleFactor(factor);
    }

    /**
     * Runs the base pre-update step, then requires the field named outputSeriesName to be
     * non-empty.
     */
    public void onUpdate(NoahContext ctx) throws NoahException {
        super.onBeforeUpdate(ctx);

        assertNotEmpty(ctx, "outputSeriesName");

    }

    public void dispose() {
        super.dispose();
    }

    /**
     * Background is editable only when it is not taken from an ROI.
     */
    public boolean canSetBackground() {
        return !basedOnROI;
    }

    public double getBackground() {
        return background;
    }

    public void setBackground(double background) {
        this.background = background;
    }

    public double getCorr() {
        return corr;
    }

    public void setCorr(double corr) {
        this.corr = corr;
    }

    public double getMinLnNetSignal() {
        return minLnNetSignal;
    }

    public void setMinLnNetSignal(double minLnNetSignal) {
        this.minLnNetSignal = minLnNetSignal;
    }

    /**
     * Noise is editable only when it is not taken from an ROI.
     */
    public boolean canSetNoise() {
        return !basedOnROI;
    }

    public double getNoise() {
        return noise;
    }

    public void setNoise(double noise) {
        this.noise = noise;
    }

    public int getWeightReg() {
        return weightReg;
    }

    /**
     * Clamps into 0..MAX_WEIGHT_REG: 5 becomes 2, and -1 becomes 0.
     */
    public void setWeightReg(int weightReg) {
        this.weightReg = Math.min(Math.max(weightReg, 0), MAX_WEIGHT_REG);
    }

    /**
     * Returns the list built by the last updateTElist call; the context is not used.
     */
    public EntityCollection getTECollection(NoahContext ctx) throws NoahException {
        return TECollection;
    }

    public int getLastImagesForBackground() {
        return lastImagesForBackground;
    }

    public void setLastImagesForBackground(int lastImagesForBackground) {
        this.lastImagesForBackground = lastImagesForBackground;
    }

    public ArrayList<ParameterOption> getSelectedTEtoProcess() {
        return selectedTEtoProcess;
    }

    public void setSelectedTEtoProcess(ArrayList<ParameterOption> selectedTEtoProcess) {
        this.selectedTEtoProcess = selectedTEtoProcess;
    }

    public boolean isBasedOnROI() {
        return basedOnROI;
    }

    public void setBasedOnROI(boolean basedOnROI) {
        this.basedOnROI = basedOnROI;
    }

    public String getOutputSeriesBaseName() {
        return outputSeriesBaseName;
    }

    public void setOutputSeriesBaseName(String outputSeriesBaseName) {
        this.outputSeriesBaseName = outputSeriesBaseName;
    }

    public int getOutputSeriesBaseNumber() {
        return outputSeriesBaseNumber;
    }

    public void setOutputSeriesBaseNumber(int outputSeriesBaseNumber) {
        this.outputSeriesBaseNumber = outputSeriesBaseNumber;
    }

    public int getMaxOutputValue() {
        return maxOutputValue;
    }

    public void setMaxOutputValue(int maxOutputValue) {
        this.maxOutputValue = maxOutputValue;
    }

    public int getMinOutputValue() {
        return minOutputValue;
    }

    public void setMinOutputValue(int minOutputValue) {
        this.minOutputValue = minOutputValue;
    }

    public boolean getUseT2Eq_0() {
        return useT2Eq_0;
    }

    public void setUseT2Eq_0(boolean useT2Eq_0) {
        this.useT2Eq_0 = useT2Eq_0;
    }

    public boolean getUseT2Eq_1() {
        return useT2Eq_1;
    }

    public void setUseT2Eq_1(boolean useT2Eq_1) {
        this.useT2Eq_1 = useT2Eq_1;
    }

    public boolean getUseT2Eq_2() {
        return useT2Eq_2;
    }

    public void setUseT2Eq_2(boolean useT2Eq_2) {
        this.useT2Eq_2 = useT2Eq_2;
    }

    public boolean getUseT2Eq_3() {
        return useT2Eq_3;
    }

    public void setUseT2Eq_3(boolean useT2Eq_3) {
        this.useT2Eq_3 = useT2Eq_3;
    }

    public double getEqT2Scale_0() {
        return eqT2Scale_0;
    }

    public void setEqT2Scale_0(double eqT2Scale_0) {
        this.eqT2Scale_0 = eqT2Scale_0;
    }

    public double getEqT2Scale_1() {
        return eqT2Scale_1;
    }

    public void setEqT2Scale_1(double eqT2Scale_1) {
        this.eqT2Scale_1 = eqT2Scale_1;
    }

    public double getEqT2Scale_2() {
        return eqT2Scale_2;
    }

    public void setEqT2Scale_2(double eqT2Scale_2) {
        this.eqT2Scale_2 = eqT2Scale_2;
    }

    public double getEqT2Scale_3() {
        return eqT2Scale_3;
    }

    public void setEqT2Scale_3(double eqT2Scale_3) {
        this.eqT2Scale_3 = eqT2Scale_3;
    }

    public double getAT2_0() {
        return aT2_0;
    }

    public void setAT2_0(double aT2_0) {
        this.aT2_0 = aT2_0;
    }

    public double getAT2_1() {
        return aT2_1;
    }

    public void setAT2_1(double aT2_1) {
        this.aT2_1 = aT2_1;
    }

    public double getAT2_2() {
        return aT2_2;
    }

    public void setAT2_2(double aT2_2) {
        this.aT2_2 = aT2_2;
    }

    public double getAT2_3() {
        return aT2_3;
    }

    public void setAT2_3(double aT2_3) {
        this.aT2_3 = aT2_3;
    }

    public double getBT2_0() {
        return bT2_0;
    }

    public void setBT2_0(double bT2_0) {
        this.bT2_0 = bT2_0;
    }

    public double getBT2_1() {
        return bT2_1;
    }

    public void setBT2_1(double bT2_1) {
        this.bT2_1 = bT2_1;
    }

    public double getBT2_2() {
        return bT2_2;
    }

    public void setBT2_2(double bT2_2) {
        this.bT2_2 = bT2_2;
    }

    public double getBT2_3() {
        return bT2_3;
    }

    public void setBT2_3(double bT2_3) {
        this.bT2_3 = bT2_3;
    }

    public boolean getUseR2Eq_0() {
        return useR2Eq_0;
    }

    public void setUseR2Eq_0(boolean useR2Eq_0) {
        this.useR2Eq_0 = useR2Eq_0;
    }

    public boolean getUseR2Eq_1() {
        return useR2Eq_1;
    }

    public void setUseR2Eq_1(boolean useR2Eq_1) {
        this.useR2Eq_1 = useR2Eq_1;
    }

    public boolean getUseR2Eq_2() {
        return useR2Eq_2;
    }

    public void setUseR2Eq_2(boolean useR2Eq_2) {
        this.useR2Eq_2 = useR2Eq_2;
    }

    public boolean getUseR2Eq_3() {
        return useR2Eq_3;
    }

    public void setUseR2Eq_3(boolean useR2Eq_3) {
        this.useR2Eq_3 = useR2Eq_3;
    }

    public double getEqR2Scale_0() {
        return eqR2Scale_0;
    }

    public void setEqR2Scale_0(double eqR2Scale_0) {
        this.eqR2Scale_0 = eqR2Scale_0;
    }

    public double getEqR2Scale_1() {
        return eqR2Scale_1;
    }

    public void setEqR2Scale_1(double eqR2Scale_1) {
        this.eqR2Scale_1 = eqR2Scale_1;
    }

    public double getEqR2Scale_2() {
        return eqR2Scale_2;
    }

    public void setEqR2Scale_2(double eqR2Scale_2) {
        this.eqR2Scale_2 = eqR2Scale_2;
    }

    public double getEqR2Scale_3() {
        return eqR2Scale_3;
    }

    public void setEqR2Scale_3(double eqR2Scale_3) {
        this.eqR2Scale_3 = eqR2Scale_3;
    }

    public double getAR2_0() {
        return aR2_0;
    }

    public void setAR2_0(double aR2_0) {
        this.aR2_0 = aR2_0;
    }

    public double getAR2_1() {
        return aR2_1;
    }

    public void setAR2_1(double aR2_1) {
        this.aR2_1 = aR2_1;
    }

    public double getAR2_2() {
        return aR2_2;
    }

    public void setAR2_2(double aR2_2) {
        this.aR2_2 = aR2_2;
    }

    public double getAR2_3() {
        return aR2_3;
    }

    public void setAR2_3(double aR2_3) {
        this.aR2_3 = aR2_3;
    }

    public double getBR2_0() {
        return bR2_0;
    }

    public void setBR2_0(double bR2_0) {
        this.bR2_0 = bR2_0;
    }

    public double getBR2_1() {
        return bR2_1;
    }

    public void setBR2_1(double bR2_1) {
        this.bR2_1 = bR2_1;
    }

    public double getBR2_2() {
        return bR2_2;
    }

    public void setBR2_2(double bR2_2) {
        this.bR2_2 = bR2_2;
    }

    public double getBR2_3() {
        return bR2_3;
    }

    public void setBR2_3(double bR2_3) {
        this.bR2_3 = bR2_3;
    }

    public boolean getMeanProcessing() {
        return meanProcessing;
    }

    public void setMeanProcessing(boolean meanProcessing) {
        this.meanProcessing = meanProcessing;
    }

    public boolean getNormalizedMeanProcessing() {
        return normalizedMeanProcessing;
    }

    public void setNormalizedMeanProcessing(boolean normalizedMeanProcessing) {
        this.normalizedMeanProcessing = normalizedMeanProcessing;
    }

    /**
     * Button that selects the TEs at even positions, then refreshes the form so the list shows the
     * new selection.
     */
    public static class CheckEvenTEs extends DefaultClientTaskButton {

        private static final long serialVersionUID = -8610314794047866479L;

        public void run(ClientTaskExecutionContext ctx) throws NoahException {
            Parameters parameters = (Parameters) this.parameters;
            parameters.processor.checkEvenTEs(ctx.getNoahContext());
        }

        public void refreshViews(ClientTaskExecutionContext ctx) {
            InfoView view = ctx.getViewContext();
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }

        /**
         * Carries the processor whose selection the button changes; it is set when defineActions
         * creates the button.
         */
        public static class Parameters implements ActionControlSpec.Parameters {

            public T2T2sProcessor processor;

            Parameters(T2T2sProcessor processor) {
                this.processor = processor;
            }
        }
    }

    /**
     * Button that selects the TEs at odd positions and refreshes the form.
     */
    public static class CheckOddTEs extends DefaultClientTaskButton {

        private static final long serialVersionUID = -1963021520627123610L;

        public void run(ClientTaskExecutionContext ctx) throws NoahException {
            Parameters parameters = (Parameters) this.parameters;
            parameters.processor.checkOddTEs(ctx.getNoahContext());
        }

        public void refreshViews(ClientTaskExecutionContext ctx) {
            InfoView view = ctx.getViewContext();
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }

        public static class Parameters implements ActionControlSpec.Parameters {

            public T2T2sProcessor processor;

            Parameters(T2T2sProcessor processor) {
                this.processor = processor;
            }
        }
    }

    /**
     * Button that selects every TE and refreshes the form.
     */
    public static class CheckAllTEs extends DefaultClientTaskButton {

        private static final long serialVersionUID = -1963021520627123610L;

        public void run(ClientTaskExecutionContext ctx) throws NoahException {
            Parameters parameters = (Parameters) this.parameters;
            parameters.processor.checkAllTEs(ctx.getNoahContext());
        }

        public void refreshViews(ClientTaskExecutionContext ctx) {
            InfoView view = ctx.getViewContext();
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }

        public static class Parameters implements ActionControlSpec.Parameters {

            public T2T2sProcessor processor;

            Parameters(T2T2sProcessor processor) {
                this.processor = processor;
            }
        }
    }

    /**
     * Button that clears the TE selection and refreshes the form.
     */
    public static class CheckNoneTE extends DefaultClientTaskButton {

        private static final long serialVersionUID = -1963021520627123610L;

        public void run(ClientTaskExecutionContext ctx) throws NoahException {
            Parameters parameters = (Parameters) this.parameters;
            parameters.processor.checkNoneTE(ctx.getNoahContext());
        }

        public void refreshViews(ClientTaskExecutionContext ctx) {
            InfoView view = ctx.getViewContext();
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }

        public static class Parameters implements ActionControlSpec.Parameters {

            public T2T2sProcessor processor;

            Parameters(T2T2sProcessor processor) {
                this.processor = processor;
            }
        }
    }

    /**
     * One slice of the sorted series. It is an inner class because its list capacity is taken from
     * the enclosing processor's selection size.
     */
    protected class ImageSubset {

        /**
         * The 1-based range of all images at this slice. A lastImage of 0 means the range is still
         * open while doProcessImages scans.
         */
        int firstImage, lastImage;
        /**
         * Image numbers whose TE is selected, in ascending TE order.
         */
        ArrayList<Integer> images;

        ImageSubset(int firstImage) {
            this.firstImage = firstImage;
            images = new ArrayList<>(selectedTEtoProcess.size());
        }

        void add(int imageNum) {
            images.add(imageNum);
        }
    }
}
