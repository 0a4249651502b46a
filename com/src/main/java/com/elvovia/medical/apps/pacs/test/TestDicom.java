/*
 * Reads one DICOM file with dcm4che2, prints its attributes as text and shows them in a
 * JAttributeSetDialog.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.medical.apps.pacs.server.dicom.view.JAttributeSetDialog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class TestDicom {

    public static void main(String[] args) throws Exception {
        FileInputStream fis;
        DicomInputStream dis;
        DicomObject dicomObject;

        fis = new FileInputStream("C:\\Temp\\images\\ct.dcm");
        try {
            dis = new DicomInputStream(new BufferedInputStream(fis));

            // The whole object is read before the finally closes the file, so it can still be
            // printed and shown afterwards.
            dicomObject = dis.readDicomObject();
        } finally {
            fis.close();
        }

        System.out.println(dicomObject.toString());

        JAttributeSetDialog.showDicomObject(dicomObject);

    }
}
