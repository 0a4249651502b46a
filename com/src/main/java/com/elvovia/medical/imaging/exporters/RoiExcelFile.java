package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.annotations.ImageArea;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import jxl.Workbook;
import jxl.biff.EmptyCell;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Writes one summary row per image into a table sheet. When asked, it also writes each ROI's pixel
 * values into a workbook per exam, image and ROI, under a ".values" folder next to the table file.
 */
public class RoiExcelFile {

    /**
     * Table columns run in this order: the exam fields, then seven fixed image columns, then
     * roiFieldNames.length columns per ROI name. roiFieldFormats must be as long as roiFieldNames.
     */
    public static class ColumnSpec {
        EntityFieldSpec[] examFields;

        String[] roiNames;

        String[] roiFieldNames;

        String[] roiFieldFormats;

        Map<String, String> labelMap;

        public ColumnSpec(EntityFieldSpec[] examFields, String[] roiNames, String[] roiFieldNames, String[] roiFieldFormats, Map<String, String> labelMap) {
            this.examFields = examFields;
            this.roiNames = roiNames;
            this.roiFieldNames = roiFieldNames;
            this.roiFieldFormats = roiFieldFormats;
            this.labelMap = labelMap;
        }

        public EntityFieldSpec[] getExamFields() {
            return examFields;
        }

        public String[] getRoiFieldNames() {
            return roiFieldNames;
        }

        public String[] getRoiNames() {
            return roiNames;
        }

        public Map<String, String> getLabelMap() {
            return labelMap;
        }

        public String[] getRoiFieldFormats() {
            return roiFieldFormats;
        }
    }

    // the columns of the table
    ColumnSpec columnSpec;

    // the location of the ROI pixel values
    File roiRoot;

    // the Excel file containing all common information
    WritableWorkbook workBookTable;

    WritableSheet workSheetTable;

    // the location of the Excel file displaying the ROI pixel values
    File fileValues;

    WritableWorkbook workBookValues;

    WritableSheet workSheetValues;

    // the current row in the table and value files
    int nextRowTable;

    /**
     * Holds the exam field values last written, per column. It starts all null, so the first row
     * of each instance writes every exam field.
     */
    String[] lastCommonRowTable;

    int nextRowValues;

    WritableCellFormat[] roiFormats;

    /**
     * Value files for "roi.xls" go below "roi.xls.values" in the same folder.
     */
    public RoiExcelFile(File excelFile, String worksheetName, ColumnSpec columnSpec) throws NoahException {

        // excel file columns
        this.columnSpec = columnSpec;

        // location of ROI pixel values
        roiRoot = new File(excelFile.getParent(), excelFile.getName() + ".values");

        try {

            // create or reopen the Excel file
            workBookTable = getWorkBook(excelFile);

            // init the table workbook
            boolean wasCreated = true;
            // wasCreated ends false only when the sheet had to be created. A new sheet then gets a
            // header, and an existing one is scanned for its first free row.
            workSheetTable = workBookTable.getSheet(worksheetName);
            if (workSheetTable == null) {
                workSheetTable = workBookTable.createSheet(worksheetName, 0);
                wasCreated = false;
            }

            // write header or find end of file
            if (!wasCreated) {
                createHeader();
            } else {
                findLastRowTable();
            }

            // for finding changes
            lastCommonRowTable = new String[columnSpec.getExamFields().length];

            // create the number formats
            createFormats();

        } catch (Exception ex) {
            throw NoahException.toNoahException(ex);
        }
    }

    protected WritableWorkbook getWorkBook(File file) throws IOException {

        // make sure target directory exists
        FileTools.ensurePathToFileExists(file);

        // create the excel file
        WritableWorkbook workBook;
        // An existing file is reopened as a writable copy, so rows are added to it. If it cannot
        // be read, it is deleted and started fresh, and its content is lost.
        if (!file.exists()) {
            workBook = Workbook.createWorkbook(file);
        } else {
            try {
                workBook = Workbook.createWorkbook(file, Workbook.getWorkbook(file));
            } catch (Exception ex) {
                // remove the old file
                file.delete();
                workBook = Workbook.createWorkbook(file);
            }
        }

        return workBook;
    }

    /**
     * @param seriesName
     * @param imageID
     * @param roiName
     */
    protected void nextValuesSheet(String examID, int imageID, String seriesName, String imageID2, String roiName) throws IOException, WriteException {

        // remove unallowed characters from series name
        seriesName = seriesName.replace('\\', ' ').replace('/', ' ').replace('.', ' ');

        // ROI folder for exam
        File roiFile = new File(roiRoot, examID + "/" + imageID + " - " + seriesName + "/" + imageID2 + "/" + roiName + ".xls");

        // is the current ROI file still open?
        if (fileValues != null && fileValues.equals(roiFile)) {
            // A call for the ROI file already open keeps appending to the open workbook.
            return;
        }

        // close the old file
        if (workBookValues != null) {
            // Only one value workbook is open at a time; switching files writes and closes the
            // previous one.
            workBookValues.write();
            workBookValues.close();
        }

        // create the new file
        workBookValues = getWorkBook(roiFile);
        // Slashes, backslashes and dots in the series name become spaces; examID, imageID2 and
        // roiName are used as they are. For example, exam "E1", image 5, series "T1/AX", instance
        // "1.2" and ROI "liver" give "E1/5 - T1 AX/1.2/liver.xls".
        fileValues = roiFile;

        // access the non-table sheet for information about the image ROI
        String valuesSheetName = "Values";
        // Values always start at row 1, even in a reopened file.
        workSheetValues = workBookValues.getSheet(valuesSheetName);
        if (workSheetValues == null) {
            workSheetValues = workBookValues.createSheet(valuesSheetName, 1);
        }

        // continue right below the header
        nextRowValues = 1;
    }

    protected void createFormats() {

        String[] roiFieldNames = columnSpec.getRoiFieldNames();
        String[] roiFieldFormats = columnSpec.getRoiFieldFormats();

        int nFields = roiFieldNames.length;
        // One cell format per ROI field, shared by all rows.
        roiFormats = new WritableCellFormat[nFields];
        for (int fieldIdx = 0; fieldIdx < nFields; fieldIdx++) {
            NumberFormat nf = new NumberFormat(roiFieldFormats[fieldIdx]);
            roiFormats[fieldIdx] = new WritableCellFormat(nf);
        }
    }

    /**
     * Row 0 holds each ROI name merged across its field columns, row 1 holds the labels, and data
     * starts at row 2. With 7 exam fields, 7 image columns and 7 ROI fields, the first ROI spans
     * columns 14 to 20.
     */
    protected void createHeader() throws NoahException {

        int colIdx = 0;

        try {
            Map<String, String> labelMap = columnSpec.getLabelMap();

            // add exam columns
            for (EntityFieldSpec cell : columnSpec.getExamFields()) {
                Label label = new Label(colIdx, 1, labelMap.get(cell.getFieldName()));
                workSheetTable.addCell(label);
                colIdx++;
            }

            // add series, image and time group
            Label label = new Label(colIdx, 1, labelMap.get("seriesName"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("imageID"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("acquisitionTime"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("triggerTime"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("TE"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("TR"));
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, 1, labelMap.get("position"));
            workSheetTable.addCell(label);
            colIdx++;

            // add ROI fields
            String[] roiNames = columnSpec.getRoiNames();
            int nRoiNames = roiNames.length;
            String[] roiFieldNames = columnSpec.getRoiFieldNames();
            int nFields = roiFieldNames.length;
            for (int roiNameIdx = 0; roiNameIdx < nRoiNames; roiNameIdx++) {

                // the ROI name
                label = new Label(colIdx, 0, roiNames[roiNameIdx]);
                WritableCellFormat fmt = (WritableCellFormat) label.getCellFormat();
                fmt.setAlignment(Alignment.CENTRE);
                workSheetTable.addCell(label);
                // The merge covers exactly the nFields columns that the loop below fills for this
                // ROI.
                workSheetTable.mergeCells(colIdx, 0, colIdx + nFields - 1, 0);

                for (String roiFieldName : roiFieldNames) {
                    label = new Label(colIdx, 1, labelMap.get(roiFieldName));
                    fmt = (WritableCellFormat) label.getCellFormat();
                    fmt.setAlignment(Alignment.CENTRE);
                    workSheetTable.addCell(label);
                    colIdx++;
                }
            }

            // next row to write at
            nextRowTable = 2;

        } catch (Exception ex) {
            throw NoahException.toNoahException(ex);
        }
    }

    /**
     * Scans rows 2 to 3999 for the first row whose series column, the one after the exam fields,
     * is empty. Every appended row fills the series column. If no row is empty, the next row is
     * the first one after the used rows.
     */
    protected void findLastRowTable() {

        int rowIdx = 2;
        while (rowIdx < 4000) {
            if (workSheetTable.getCell(columnSpec.getExamFields().length, rowIdx) instanceof EmptyCell) {
                nextRowTable = rowIdx;
                return;
            }
            rowIdx++;
        }
        // empty row not found
        nextRowTable = workSheetTable.getRows();
    }

    /**
     * @param roi
     * @param roiFieldName
     */
    protected double getRoiValue(ImageArea roi, String roiFieldName) {

        double value = Double.NaN;
        Method m = null;
        // For example, "averageValue" becomes "getAverageValue".
        String methodName = "get" + Character.toUpperCase(roiFieldName.charAt(0)) + roiFieldName.substring(1);
        try {
            // A getter without arguments is tried first. A getter taking one boolean is tried,
            // with true, only when no such getter exists. Any other failure leaves the value as NaN.
            m = roi.getClass().getMethod(methodName, (Class[]) null);
            value = ((Number) m.invoke(roi, (Object[]) null)).doubleValue();
        } catch (Exception ex) {
        }
        if (m == null) {
            try {
                value = ((Number) roi.getClass().getMethod(methodName, boolean.class).invoke(roi, new Boolean(true))).doubleValue();
            } catch (Exception ex) {
            }
        }

        // For example, 250 mm² becomes 2.5 cm².
        if (roiFieldName.equals("area")) {
            // mm like in DICOM files => show cm
            value = value / 100;
        }

        return value;
    }

    /**
     * @param exam
     * @param seriesName
     * @param imageID
     * @param instanceUID
     * @param acqTime
     * @param TE
     * @param TR
     * @param linePos
     * @param imageModel
     */
    public void append(NoahContext context, PtsImagingExamination exam, int imageID, String seriesName, String instanceUID, String acqTime, double TE, double TR, double linePos,
            double triggerTime, DicomImageModel imageModel, boolean exportValueMatrix) throws NoahException {

        // collect data for excel export
        int colIdx = 0;

        try {

            // write table data
            for (EntityFieldSpec fieldSpec : columnSpec.getExamFields()) {

                // add if the value is different from the last one written
                String lastValue = lastCommonRowTable[colIdx];
                // Exam values equal to the previous row's are left blank, so an exam's data
                // appears only on its first row.
                String fieldValue = fieldSpec.format(exam.getFieldValue(context, fieldSpec.getFieldName()));

                if (!ObjectTools.safeEquals(lastValue, fieldValue)) {

                    // add value to common row
                    Label label = new Label(colIdx, nextRowTable, fieldValue);
                    workSheetTable.addCell(label);

                    lastCommonRowTable[colIdx] = fieldValue;
                }

                new Label(colIdx, nextRowValues, fieldValue);

                colIdx++;
            }

            // write the series, the instance ID and the acquisition time
            Label label = new Label(colIdx, nextRowTable, seriesName);
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, nextRowTable, instanceUID);
            workSheetTable.addCell(label);
            colIdx++;
            label = new Label(colIdx, nextRowTable, acqTime);
            workSheetTable.addCell(label);
            colIdx++;
            // write dicom fields of interest
            jxl.write.Number numb = new jxl.write.Number(colIdx, nextRowTable, triggerTime);
            numb.setCellFormat(new WritableCellFormat(new NumberFormat("###0.00")));
            workSheetTable.addCell(numb);
            colIdx++;
            numb = new jxl.write.Number(colIdx, nextRowTable, TE);
            numb.setCellFormat(new WritableCellFormat(new NumberFormat("###0.00")));
            workSheetTable.addCell(numb);
            colIdx++;
            numb = new jxl.write.Number(colIdx, nextRowTable, TR);
            numb.setCellFormat(new WritableCellFormat(new NumberFormat("###0.00")));
            workSheetTable.addCell(numb);
            colIdx++;
            numb = new jxl.write.Number(colIdx, nextRowTable, linePos);
            numb.setCellFormat(new WritableCellFormat(new NumberFormat("###0.00")));
            workSheetTable.addCell(numb);
            colIdx++;

            // add ROI fields
            String[] roiFieldNames = columnSpec.getRoiFieldNames();
            int nFields = roiFieldNames.length;

            ImageAnnotationList annotationList = imageModel.getAttributes().getAnnotationList();

            for (String roiName : columnSpec.getRoiNames()) {

                // find ROI
                ImageAreaAnnotation roiAnno = (ImageAreaAnnotation) annotationList.getAnnotation(roiName);
                // A ROI name missing on this image leaves its cells empty but still advances the
                // column index, which keeps later ROIs aligned.
                ImageArea roi = (roiAnno != null) ? roiAnno.getImageArea() : null;

                // the values should be updated
                if (roi != null) {
                    // Statistics are recomputed against this image before they are read.
                    roi.recalculate(imageModel);
                }

                // export values
                for (int fieldIdx = 0; fieldIdx < nFields; fieldIdx++) {
                    // cell left empty if there is no value
                    if (roi != null) {
                        double roiValue = getRoiValue(roi, roiFieldNames[fieldIdx]);
                        if (!Double.isNaN(roiValue)) {
                            // append value
                            numb = new jxl.write.Number(colIdx, nextRowTable, roiValue);
                            numb.setCellFormat(roiFormats[fieldIdx]);
                            workSheetTable.addCell(numb);
                        }
                    }

                    colIdx++;
                }

                // export the value matrix
                if (exportValueMatrix) {
                    // Each ROI writes to its own value file, and this matrix goes below any
                    // earlier ones in it.
                    nextValuesSheet(exam.getExamID(), imageID, seriesName, instanceUID, roiName);
                    appendValueMatrix(roi != null ? roi.getValueMatrix() : null);
                }
            }

            // write next row
            nextRowTable++;

        } catch (Exception ex) {
            throw NoahException.toNoahException(ex);
        }
    }

    /**
     * Writes the matrix downward from nextRowValues, shifted one column right, and leaves NaN
     * cells empty. A blank row follows each matrix, so a 3-row matrix starting at row 1 fills rows
     * 1 to 3 and the next matrix starts at row 5.
     */
    protected void appendValueMatrix(double[][] matrix) throws RowsExceededException, WriteException {

        if (matrix == null) {
            return;
        }

        // the limits
        int nRow = matrix.length;
        // The width of the first row is used for every row.
        int nCol = matrix[0].length;

        WritableCellFormat fmt = new WritableCellFormat(new NumberFormat("###0"));
        for (int rowIdx = 0; rowIdx < nRow; rowIdx++) {
            for (int colIdx = 0; colIdx < nCol; colIdx++) {
                double d = matrix[rowIdx][colIdx];
                if (!Double.isNaN(d)) {
                    jxl.write.Number num = new jxl.write.Number(colIdx + 1, nextRowValues, d);
                    num.setCellFormat(fmt);
                    workSheetValues.addCell(num);
                }
            }
            nextRowValues++;
        }

        nextRowValues++;
    }

    /**
     * Workbooks reach disk only here, or in nextValuesSheet when it switches value files.
     */
    public void close() throws NoahException {
        try {
            workBookTable.write();
            workBookTable.close();
            if (workBookValues != null) {
                workBookValues.write();
                workBookValues.close();
            }
        } catch (Exception ex) {
            throw NoahException.toNoahException(ex);
        }
    }
}
