/*
 * Runs the same preview flow but hands the PDF reader the switches /p /h.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

public class PrintDiagnosisButton extends PreviewDiagnosisButton {
    
    private static final long serialVersionUID = -4248020327262221750L;
    
    protected String getAcrobatReaderParameters() {
        return " /p /h ";
    }

    
}
