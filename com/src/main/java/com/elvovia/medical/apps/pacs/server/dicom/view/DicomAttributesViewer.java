/*
 * Small desktop tool that lets the user pick one or more files, reads each as a full DICOM object
 * and shows it in a modal attribute-tree dialog, one file after another. When the chooser is
 * cancelled nothing is shown and the program exits.
 */
package com.elvovia.medical.apps.pacs.server.dicom.view;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class DicomAttributesViewer {

    /**
     * Each dialog is modal, so the loop waits until it closes before reading the next file; a read
     * error ends main before System.exit.
     */
    public static void main(String[] aArgs) throws Exception {
        File[] lFiles = selectFiles();
        if (lFiles != null) {
            for (File file : lFiles) {
            	DicomObject dcmObj = readDicomFile(file);
                JAttributeSetDialog.showDicomObject(dcmObj);
            }
        }
        System.exit(0);
    }

    protected static File[] selectFiles() {

		// The chooser starts in a folder under the user's home directory.
		JFileChooser fileChooser = new JFileChooser(FileTools.getUserHomeFileSpec("My Documents/data/pts"));

		fileChooser.setDialogTitle("Choose DICOM file");
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);

	    int result = fileChooser.showDialog(null, "Select");

		if (result == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFiles();
	    }

        // Reached when the user cancels or closes the chooser.
        return null;
    }
    
    /**
     * Reads the whole file, pixel data included, and wraps any error in NoahException; the finally
     * block closes the file stream even when parsing fails before the explicit close calls.
     */
    protected static DicomObject readDicomFile(File aFile) throws Exception {
    	DicomInputStream in;
    	DicomObject dcmObj = null;
    	FileInputStream fin = null;
    	try {
	    	fin = new FileInputStream(aFile);
	    	BufferedInputStream bin = new BufferedInputStream(fin, 65535);
    		in = new DicomInputStream(bin);
    		dcmObj = in.readDicomObject();
    		in.close();
    		bin.close();
    		fin.close();
    	} catch (Exception e) {
    		throw NoahException.toNoahException(e);
    	} finally {
    		if (fin != null) {
    			try {
    				fin.close();
    			} catch (IOException ignored) {
    			}
    		}
    	}
    	return dcmObj;
    }

}
