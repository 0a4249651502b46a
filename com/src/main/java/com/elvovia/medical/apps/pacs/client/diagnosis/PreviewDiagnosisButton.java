/*
 * Shows the diagnosis report of an examination through an external PDF reader. run takes the
 * examination from the diagnosis text of a text view, or from the selected row of a collection
 * view. It saves the text first when in a text view, builds the PDF with PDFcreator and launches
 * the reader with the flags from getAcrobatReaderParameters, which subclasses override. A missing
 * reader, a failed launch and a failed PDF each raise a client alert.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.text.JTextView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;

public class PreviewDiagnosisButton extends DefaultClientTaskButton {
    
    
    private static final long serialVersionUID = 2582713501111948137L;
    

    public String getName() {
        return "PreviewDiagnosis";
    }

    public void run(ClientTaskExecutionContext context) throws NoahException {
        NoahContext ctx = context.getNoahContext();
        InfoView view = context.getViewContext();
        PtsExamination examination = null; 
        // A text view's info source must be a PtsDiagnosisText; any other view is treated as a
        // CollectionView.
        if (view instanceof JTextView) {
            PtsDiagnosisText diagnosisText = (PtsDiagnosisText)view.getInfoSource();
            examination = diagnosisText.getExamination(ctx);                    
        }  else {
            // collection view - selected row
            examination = (PtsImagingExamination)((CollectionView)view).getSelectedEntity();
            // With no selected row, the task ends silently.
            if (examination == null) { return; }
        }

        // save
        if (view instanceof JTextView) {
            // The save runs in this thread and completes before PDFcreator reads the diagnosis
            // text.
            new SaveDiagnosisTextButton().run(context);
        }
        
        // pdf
        String filename = PDFcreator.createDiagnosisPdf(ctx, examination);
        if (filename != null) {
            // The third argument is a regular expression that matches either executable name.
            File acrobat = FileTools.findApplication(
                    new File("C:\\Program Files\\"),
                    "Adobe",
                    "AcroRd32\\.exe|Acrobat\\.exe"
            );
            if (acrobat != null) {
                // Example: reader C:\R\AcroRd32.exe, file C:\T\diagn1.pdf and parameters " " give
                // "C:\R\AcroRd32.exe" "C:\T\diagn1.pdf", quotes included.
                String cmd = "\"" + acrobat.getAbsolutePath() + "\""  + this.getAcrobatReaderParameters() + "\"" + filename + "\""; 
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                	context.getClientFrame().alert("Alert.AcrobatReader.CannotExecute", null);
                }
                
            } else {
                context.getClientFrame().alert("Alert.AcrobatReader.CannotFind", null);
            }
        } else {
            // cannot create PDF
        	context.getClientFrame().alert("Alert.DiagnosisPdfFile.CannotCreate", null);    
        }

    }

    public void refreshViews(ClientTaskExecutionContext context) {
        
    }
    
    /**
     * The returned text sits between the quoted reader path and the quoted file, so it needs a
     * leading and a trailing space.
     */
    protected String getAcrobatReaderParameters() {
        return " ";
    }

     
    public void refreshElementStatus(ActionElement element, InfoView view) {
        element.setEnabled(true);
    }

    
}
