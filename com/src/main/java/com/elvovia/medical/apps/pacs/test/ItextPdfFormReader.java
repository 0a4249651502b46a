/*
 * Opens a PDF form with iText, walks the names of its AcroForm fields and prints one line per
 * field with a type label, the name and the value returned by getField. The main method runs this
 * on one fixed local path, and printStringArray is a separate helper that prints array items on a
 * single line.
 */
package com.elvovia.medical.apps.pacs.test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.util.Set;

public class ItextPdfFormReader {

    /**
     * Prints each item preceded by two spaces and adds no line break at the end, so the caller
     * must end the line itself.
     */
    public static void printStringArray(String[] array) {
        for (String s : array) {
            System.out.print("  " + s);
        }
    }

    /**
     * Iterates all form fields in an existing PDF
     */
    public static void iterateFormFields(String existingPDF) {
        System.out.println("===========================================");
        System.out.println("Iterating Form Fields:\n");
        try {
            PdfReader pdfReader = new PdfReader(existingPDF);
            AcroFields form = pdfReader.getAcroFields();

            // The map's keys are the field names that getFieldType and getField take.
            Set<String> fldNames = form.getFields().keySet();
            for (String fldName : fldNames) {
                // There is no default branch, so a field whose type matches none of the eight
                // constants is skipped without output.
                switch(form.getFieldType(fldName)) {
                    case AcroFields.FIELD_TYPE_CHECKBOX:
                        System.out.println("Checkbox -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_COMBO:
                        System.out.println("Combo -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_LIST:
                        System.out.println("List -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_NONE:
                        System.out.println("None -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_PUSHBUTTON:
                        System.out.println("Pushbutton -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_RADIOBUTTON:
                        System.out.println("Radiobutton -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_SIGNATURE:
                        System.out.println("Signature -> " + fldName + ": " + form.getField(fldName));
                        break;
                    case AcroFields.FIELD_TYPE_TEXT:
                        System.out.println("Text -> " + fldName + ": " + form.getField(fldName));
                        break;
                }
            }

            pdfReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        iterateFormFields("C:\\Documents and Settings\\jdoe\\Desktop\\acroForm.pdf");
    }
}
