/*
 * Writes the statistics of area annotations on each exported image as one row of a spreadsheet,
 * through RoiExcelFile. The first image with annotations fixes the layout in getColumns: seven
 * exam columns, seven image columns, then seven statistic columns per area annotation name. xlFile
 * and columnSpec persist across the exportImage calls of a run, so every image appends to the same
 * workbook, which reaches the disk only when cleanUp closes it and clears both fields. When
 * exportValueMatrix is set, each ROI's pixel values also go to separate workbooks.
 */
package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ImageRoiExporter extends AbstractImageExporter {

    private static final long serialVersionUID = 200818549491689492L;

    public static final String NAME = "Imaging.Images.ExportROI";

    // manages the Excel file
    RoiExcelFile xlFile;
    /**
     * Built once from the first annotated image; later images are matched against its ROI names,
     * so an area name that first appears on a later image gets no column, and a name missing on a
     * later image leaves its cells empty.
     */
    RoiExcelFile.ColumnSpec columnSpec;

    // introspection: should the value matrix be exported?
    boolean exportValueMatrix;

    public ImageRoiExporter(NoahContext clientContext) throws NoahException {
        super(clientContext, NAME, "Elvovia");
        // With this prefix the table goes to roi.xls in the export folder.
        setImageNamePrefix("roi");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    /**
     * @return the types for the export columns
     */
    protected RoiExcelFile.ColumnSpec getColumns(ImageAnnotationList annotationList) {
        // Once cached, the spec is returned for any argument until cleanUp or dispose clears it.
        if (columnSpec != null) {
            return columnSpec;
        }

        // the exam fields
        Class examCls = PtsImagingExamination.class;
        // The order here is the order of the first columns; element 4 must remain a
        // NumberFieldSpec because the next statement casts it to set an integer format.
        EntityFieldSpec[] examFields = new EntityFieldSpec[] { new StringFieldSpec("pts.patients.Examinations", examCls, "patient.patientID"),
                new StringFieldSpec("pts.patients.Examinations", examCls, "patient.lastName"),
                new StringFieldSpec("pts.patients.Examinations", examCls, "patient.firstName"),
                new StringFieldSpec("pts.patients.Examinations", examCls, "patient.fatherName"),
                new NumberFieldSpec("pts.patients.Examinations", examCls, "patientAge"),
                new StringFieldSpec("pts.patients.Examinations", examCls, "examID"),
                new StringFieldSpec("pts.patients.Examinations", examCls, "date") };

        ((NumberFieldSpec) examFields[4]).setIntegerFormat();

        // the ROI names
        Collection<ImageAnnotation> annotations = annotationList.getAnnotations();
        // Returning null makes exportImage skip this image without opening a file, and since
        // columnSpec stays unset the next image tries again.
        if (annotations == null) {
            return null;
        }

        List<String> roiNameList = new ArrayList<String>(annotations.size());
        for (ImageAnnotation annotation : annotations) {
            // Only area annotations get columns; a name used by two area annotations yields two
            // column groups.
            if (annotation instanceof ImageAreaAnnotation) {
                roiNameList.add(annotation.getName());
            }
        }
        String[] roiNames = roiNameList.toArray(new String[roiNameList.size()]);

        // The two arrays are parallel: the format at index i applies to field i, so they must keep
        // the same length. Each field is read by reflection through its get method, and area is
        // divided by 100, so an area of 250 is shown as 2.5.
        String[] roiFieldNames = new String[] { "minValue", "maxValue", "averageValue", "standardDeviation", "variance", "area", "volume" };
        String[] roiFieldFormats = new String[] { "###0.0", "###0.0", "###0.0", "###0.00", "###0.00", "###0.0", "###0.0" };

        // RoiExcelFile.createHeader looks every column label up by these keys, so each key it uses
        // must be present here.
        Map<String, String> labelMap = new HashMap<String, String>();
        for (EntityFieldSpec fieldSpec : examFields) {
            labelMap.put(fieldSpec.getFieldName(), fieldSpec.getFieldTitle());
        }
        labelMap.put("seriesName", "series");
        labelMap.put("imageID", "image");
        labelMap.put("acquisitionTime", "acq. time");
        labelMap.put("triggerTime", "trigger time");
        labelMap.put("TE", "TE");
        labelMap.put("TR", "TR");
        labelMap.put("position", "pos");
        labelMap.put("minValue", "min.");
        labelMap.put("maxValue", "max.");
        labelMap.put("averageValue", "mean");
        labelMap.put("standardDeviation", "std.dev.");
        labelMap.put("variance", "variance");
        labelMap.put("area", "area (cm\u00B2)");
        labelMap.put("volume", "vol (cm\u00B3)");

        columnSpec = new RoiExcelFile.ColumnSpec(examFields, roiNames, roiFieldNames, roiFieldFormats, labelMap);

        return columnSpec;
    }

    @Override
    protected void defineParameters(String targetGroup) {

        // Three rows in one column; row 2 holds the prefix only when an export directory is
        // required.
        setParameterViewGrid(3, 1);

        Class clazz = getClass();

        StringFieldSpec stringFieldSpec = new StringFieldSpec(targetGroup, clazz, "author");
        stringFieldSpec.setWidth(60);
        defineParameterView(stringFieldSpec, 1, 1);

        if (requiresExportDirectory()) {
            stringFieldSpec = new StringFieldSpec(targetGroup, clazz, "imageNamePrefix");
            stringFieldSpec.setWidth(30);
            stringFieldSpec.setTextConverter(null);
            defineParameterView(stringFieldSpec, 2, 1);
        }

        BooleanFieldSpec booleanFieldSpec = new BooleanFieldSpec(targetGroup, clazz, "exportValueMatrix");
        defineParameterView(booleanFieldSpec, 3, 1);
    }

    @Override
    protected File getExportFolder(ImageSeries imageSeries, File targetFolder) throws NoahException {
        // Every series uses the target folder itself, and since xlFile is reused, the table file
        // is opened only in the folder given with the first annotated image.
        return targetFolder;
    }

    @Override
    protected void exportImage(JImagingViewer imagingViewer, ImageModel imageModel, File exportFolder, int imageIndex, ProgressReporter progressReporter) throws NoahException {

        NoahContext clientContext = imagingViewer.getClientContext();

        // get the annotation list
        ImageAnnotationList annotationList = imageModel.getAttributes().getAnnotationList();
        // Images without annotations add no row.
        if (annotationList.isEmpty()) {
            return;
        }

        // prepare the excel file
        String fileName = getImageNamePrefix() + ".xls";
        File excelFile = new File(exportFolder, fileName);

        try {
            // create the excel file
            if (xlFile == null) {
                RoiExcelFile.ColumnSpec cols = getColumns(annotationList);
                if (cols == null) {
                    return;
                }
                // The constructor reopens an existing roi.xls and continues at its first free row,
                // or creates the sheet and header; value matrices go under a sibling folder named
                // after the file plus .values.
                xlFile = new RoiExcelFile(excelFile, "ROI", cols);
            }

            // collect data for excel export

            // time formatter
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

            // Any other model type fails here and is rethrown as a NoahException below.
            DicomImageModel dicomImageModel = (DicomImageModel) imageModel;
            DicomObject imageDef = dicomImageModel.getImageDefinition();
            // The series number is only used in the folder path of the value-matrix files; the
            // instance number read below is what fills the image column.
            int imageID = imageDef.getInt(Tag.SeriesNumber);
            String seriesName = imageDef.getString(Tag.SeriesDescription);
            String instanceID = imageDef.getString(Tag.InstanceNumber);
            // Acquisition time is written as text in hours, minutes and seconds, e.g. 14:03:27.
            String acqTime = sdf.format(imageDef.getDate(Tag.AcquisitionTime));

            double TE = imageDef.getDouble(Tag.EchoTime);
            double TR = imageDef.getDouble(Tag.RepetitionTime);
            double linePos = imageDef.getDouble(Tag.SliceLocation);
            double triggerTime = imageDef.getDouble(Tag.TriggerTime);

            // the exam
            PtsImagingExamination exam = imageModel.getSeries().getSeriesEntity(clientContext).getExamination(clientContext);

            // append to excel file
            xlFile.append(clientContext, exam, imageID, seriesName, instanceID, acqTime, TE, TR, linePos, triggerTime, dicomImageModel, exportValueMatrix);
        } catch (Exception ex) {
            throw NoahException.toNoahException(ex);
        }
    }

    @Override
    public boolean isBackgroundJob() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    protected boolean usesAnnotations() {
        return false;
    }

    /**
     * Nothing is done on cancel; rows appended so far reach the file only through cleanUp.
     */
    @Override
    public void onCancel(ClientJobExecutionContext executionContext) {
    }

    @Override
    public void cleanUp() {
        // Close errors are reported after the state is reset. The cleared fields make the
        // next run rebuild the columns and reopen the file.
        try {
            // close writes the table workbook and any open value workbook before closing them.
            if (xlFile != null) {
                xlFile.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            xlFile = null;
            columnSpec = null;
        }
    }

    public boolean getExportValueMatrix() {
        return exportValueMatrix;
    }

    public void setExportValueMatrix(boolean exportValueMatrix) {
        this.exportValueMatrix = exportValueMatrix;
    }

    /**
     * Unlike cleanUp, the workbook is dropped here without being written.
     */
    @Override
    public void dispose() {
        super.dispose();
        xlFile = null;
        columnSpec = null;
    }

}
