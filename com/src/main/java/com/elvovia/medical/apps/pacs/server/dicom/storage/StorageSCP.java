/*
 * Receives C-STORE requests for every SOP class. The dataset of each request is streamed
 * gzip-compressed into the server's temp folder under its SOP Instance UID, after file meta
 * information taken from the command. The file is then handed to a StorageSCPConsumer in a fresh
 * context, and the temp file is deleted whether or not that succeeds.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.NoahContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.service.StorageService;

/**
 * Answers C-STORE requests for any storage SOP class: each received image is written to a gzipped
 * temporary file and then stored by a StorageSCPConsumer, its examination becoming performed.
 */
public class StorageSCP extends StorageService {

    private static final String[] CUIDS = { "*" };

    protected DicomServerService service;

    public StorageSCP(DicomServerService service, DicomServicePoint point) {
        super(CUIDS);
        this.service = service;
        point.registerService(this, CUIDS);
    }

    @Override
    protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) throws DicomServiceException, IOException {
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        File file = new File(service.getTempFolder(), iuid + ".dcm.gz");
        // A UID containing a path separator changes the file's name; for example "a/b" gives
        // "b.dcm.gz". Such a UID is refused before anything is written.
        if (!file.getName().equals(iuid + ".dcm.gz")) {
            throw new DicomServiceException(rq, Status.ProcessingFailure, "Invalid SOP Instance UID: " + iuid);
        }
        try {
            // The meta information comes from the command and the negotiated transfer syntax,
            // because the dataset bytes are copied unparsed in that syntax.
            DicomObject fmi = new BasicDicomObject();
            fmi.putString(Tag.MediaStorageSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
            fmi.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
            fmi.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
            DicomOutputStream dos = new DicomOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(file)), 65536));
            try {
                dos.writeFileMetaInformation(fmi);
                data.copyTo(dos);
            } finally {
                // Closing writes the gzip trailer, so the file is complete before the consumer
                // reads it.
                dos.close();
            }
            // Each request gets its own context, which is closed even if consuming fails.
            NoahContext ctx = service.createContext();
            try {
                new StorageSCPConsumer(ctx, false).consume(ctx, as.getCallingAET(), file, true,
                        WorkflowService.PERFORMED, service.getDicomLogger());
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            // Any failure while writing or consuming, I/O errors included, reaches the peer as
            // ProcessingFailure carrying the exception message.
            throw new DicomServiceException(rq, Status.ProcessingFailure, e.getMessage());
        } finally {
            // The consumer moves the file into the image store; anything left is dropped.
            file.delete();
        }
    }
}
