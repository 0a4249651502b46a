/*
 * Sends DICOM image files to a remote application entity by C-STORE over dcm4che2 and reads the
 * header facts needed to do so. The constructor wires a local device, AE and connection to a
 * remote acceptor AE and connection; the setters tune these before the first send. extractFileInfo
 * peeks at a file's header for its SOP class and instance UIDs, its transfer syntax and where its
 * file meta information ends. performSend opens the association once and then reuses it, picks a
 * transfer syntax, and streams the file through StorageDataWriter. It then waits for the response,
 * whose status the shared rspHandler records in rspStatus, and close releases the association.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomThreadExecutor;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.io.TranscoderInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.Executor;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.PDVOutputStream;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;

public class StorageSCU {

    /**
     * Context tag passed to the logger for association and send errors.
     */
    public static final String LOGGER_CONTEXT = "StorageSCU";
    
    /**
     * Shared executor from DicomThreadExecutor, handed to connect to run the association's
     * threads.
     */
    private Executor executor;

    private NetworkApplicationEntity remoteAE;

    private NetworkConnection remoteConn;

    private Device device;

    private NetworkApplicationEntity ae;
    
    private NetworkConnection conn;

    /**
     * Set by open; while it is non-null open returns at once, so every later performSend reuses
     * this association.
     */
    private Association assoc;

    /**
     * Priority passed to each C-STORE; 0 unless setPriority is called.
     */
    private int priority = 0;

    /**
     * Length argument used when peeking at file headers, and the default transcoder buffer size.
     */
    private static final int PEEK_LEN = 1024;

    /**
     * Read only when StorageDataWriter has to transcode.
     */
    private int transcoderBufferSize;

    /**
     * One handler serves every C-STORE from this instance; it only records the status.
     */
    private DimseRSPHandler rspHandler;

    /**
     * Written by the handler on an association thread and read by performSend after
     * waitForDimseRSP, hence volatile.
     */
    private volatile int rspStatus;

    /**
     * The calling AET names the local initiator; the called AET, host and port address the remote
     * acceptor.
     */
    public StorageSCU(String callingAET, String calledAET,
                             String host, int port) {

        this.executor = DicomThreadExecutor.getInstance();
        this.remoteAE = new NetworkApplicationEntity();
        this.remoteConn = new NetworkConnection();
        this.device = new Device("DicomStorageSCU");
        device.setManufacturer("ELVOVIA");
        device.setManufacturerModelName("RIS-PACS 2");
        this.ae = new NetworkApplicationEntity();
        this.conn = new NetworkConnection();
        this.priority = 0;
        this.transcoderBufferSize = PEEK_LEN;
        // Marks the remote AE as an installed acceptor reached through remoteConn, so ae.connect
        // can target it.
        remoteAE.setInstalled(true);
        remoteAE.setAssociationAcceptor(true);
        remoteAE.setNetworkConnection(new NetworkConnection[] { remoteConn });
        device.setNetworkApplicationEntity(ae);
        device.setNetworkConnection(conn);
        ae.setNetworkConnection(conn);
        ae.setAssociationInitiator(true);
        ae.setAETitle(callingAET);
        remoteAE.setAETitle(calledAET);
        remoteConn.setHostname(host);
        remoteConn.setPort(port);
        this.rspHandler = new DimseRSPHandler() {
            @Override
            public void onDimseRSP(Association association, DicomObject command, DicomObject data) {
                // Only the status word of the response is kept; any response data is ignored.
                rspStatus = command.getInt(Tag.Status);
            }
        };
    }

    /**
     * These setters change the local and remote configuration objects; open uses them only when it
     * creates the association, because it returns early once one exists.
     */
    public final void setLocalHost(String localHost) {
        conn.setHostname(localHost);
    }

    public final void setRemoteHost(String remoteHost) {
        remoteConn.setHostname(remoteHost);
    }

    public final void setRemotePort(int remotePort) {
        remoteConn.setPort(remotePort);
    }

    public final void setCalledAET(String calledAET) {
        remoteAE.setAETitle(calledAET);
    }

    public final void setCalling(String calling) {
        ae.setAETitle(calling);
    }

    public final void setConnectTimeout(int ms) {
        conn.setConnectTimeout(ms);
    }

    public final void setMaxPDULengthReceive(int maxPDULength) {
        ae.setMaxPDULengthReceive(maxPDULength);
    }

    public final void setMaxOpsInvoked(int maxOpsInvoked) {
        ae.setMaxOpsInvoked(maxOpsInvoked);
    }

    public final void setPackPDV(boolean packPDV) {
        ae.setPackPDV(packPDV);
    }

    public final void setAssociationReaperPeriod(int ms) {
        device.setAssociationReaperPeriod(ms);
    }

    public final void setDimseRspTimeout(int timeout) {
        ae.setDimseRspTimeout(timeout);
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setTcpNoDelay(boolean tcpNoDelay) {
        conn.setTcpNoDelay(tcpNoDelay);
    }

    public final void setAcceptTimeout(int ms) {
        conn.setAcceptTimeout(ms);
    }

    public final void setReleaseTimeout(int ms) {
        conn.setReleaseTimeout(ms);
    }

    public final void setSocketCloseDelay(int ms) {
        conn.setSocketCloseDelay(ms);
    }

    public final void setMaxPDULengthSend(int maxPDULength) {
        ae.setMaxPDULengthSend(maxPDULength);
    }

    public final void setReceiveBufferSize(int size) {
        conn.setReceiveBufferSize(size);
    }

    public final void setSendBufferSize(int size) {
        conn.setSendBufferSize(size);
    }

    public final void setTranscoderBufferSize(int transcoderBufferSize) {
        this.transcoderBufferSize = transcoderBufferSize;
    }

    /**
     * Opens the association on first use. It proposes each SOP class UID from the map's keys, in
     * insertion order, with three uncompressed syntaxes. If connecting fails it logs the error,
     * rethrows it as NoahException and leaves assoc null, so the next call tries again.
     */
    protected void open(TransferCapability aCapabilities,
                        LinkedHashMap<String, String> aUidList, Logger aLogger)
            throws NoahException {

        if (assoc != null) {
            return;
        }
        // Copies the keys into an array in LinkedHashMap order; a map with 3 entries yields 3 SOP
        // class UIDs.
        int uidCount = aUidList.size();
        String[] uidList = new String[uidCount];
        int index = 0;
        for (Iterator i = aUidList.entrySet().iterator(); i.hasNext();) {
            Map.Entry lUidEntry = (Map.Entry)i.next();
            uidList[index++] = (String)lUidEntry.getKey();
        }

        // Each class is offered as SCU with Implicit VR Little Endian, Explicit VR Big Endian and
        // Explicit VR Little Endian.
        TransferCapability[] capabilities = DicomServicePoint.getTransferCapability(uidList,
                TransferCapability.SCU, new String[] {
                            UID.ImplicitVRLittleEndian,
                            UID.ExplicitVRBigEndian,
                            UID.ExplicitVRLittleEndian
                        }, false);

        try {
            ae.setTransferCapability(capabilities);
            assoc = ae.connect(remoteAE, executor);
        } catch (Exception e) {
            NoahException lEx = NoahException.toNoahException(e);
            if (aLogger != null) {
                aLogger.logError(LOGGER_CONTEXT, "Association Request to [" + remoteAE.getAETitle() + "]\r\n"
                    + lEx.getLogMessage().getFullDescription());
            }
            throw lEx;
        }
    }

    /**
     * Chooses the syntax to send a file of class cuid from those the acceptor accepted for it;
     * assoc must already be open. An exact match with the file's syntax wins. Otherwise it swaps
     * between the two little-endian forms, and failing that takes the first accepted syntax.
     * Example: a file in Explicit VR Little Endian where only Implicit VR Little Endian was
     * accepted gets Implicit VR Little Endian.
     */
    protected String determineTransferSyntax(String cuid, String ts)
            throws IOException, ConfigurationException, InterruptedException {

        TransferCapability tc = assoc.getTransferCapabilityAsSCU(cuid);
        
        	String[] aveilableTransferSyntaxList = tc.getTransferSyntax();
        
        for (String tsUID : aveilableTransferSyntaxList) {
            if (tsUID.equals(ts)) {
                return tsUID;
            }
        }
        
        if (ts.equals(UID.ImplicitVRLittleEndian)) {
            for (String tsUID : aveilableTransferSyntaxList) {
                if (tsUID.equals(UID.ExplicitVRLittleEndian)) {
                    return tsUID;
                }
            }
        } else if (ts.equals(UID.ExplicitVRLittleEndian)) {
            for (String tsUID : aveilableTransferSyntaxList) {
                if (tsUID.equals(UID.ImplicitVRLittleEndian)) {
                    return tsUID;
                }
            }
        }
        
        // A result that differs from the file's own syntax makes StorageDataWriter transcode.
        return aveilableTransferSyntaxList[0];
    }

    /**
     * Releases the current association; does nothing if open never succeeded.
     */
    public void close() {
        if (assoc == null) {
            return;
        }

        try {
            assoc.release(false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tries the file from getImageFileOnUID first and reads the one from getImageFileOnImageNo
     * only when the first yields null.
     */
    public FileInfo extractFileInfo(PtsMedicalImageFiles lImageFiles, boolean lStrongCheck) {
        FileInfo fileInfo = extractFileInfo(lImageFiles.getImageFileOnUID(), lStrongCheck);
        if (fileInfo == null) {
            fileInfo = extractFileInfo(lImageFiles.getImageFileOnImageNo(), lStrongCheck);
        }
        return fileInfo;
    }
    
    /**
     * Parses only the header of lFile into a FileInfo and returns null on any failure. With
     * lStrongCheck the patient, study and series fields are filled too.
     */
    protected FileInfo extractFileInfo(File lFile, boolean lStrongCheck) {

	    FileInfo fileInfo = new FileInfo(lFile);
	    DicomObject dcmObj = new BasicDicomObject();
	    InputStream is = null;
	    try {
	        is = new FileInputStream(lFile);
	        // A .gz name is decompressed on the fly, the same rule StorageDataWriter applies, so
	        // fmiEndPos counts decompressed bytes.
	        if (lFile.getName().endsWith(".gz")) {
	            is = new GZIPInputStream(is, 65536);
	        }
	        DicomInputStream dis =
	                new DicomInputStream(new BufferedInputStream(is, 65536));
	        try {
	            // only the header part up to the stop tag is parsed
	            dis.setHandler(new StopTagInputHandler(lStrongCheck ? Tag.InstanceNumber + 1 : Tag.StudyDate));
	            dis.readDicomObject(dcmObj, PEEK_LEN);
	            // StorageDataWriter compares this syntax with the negotiated one and skips
	            // fmiEndPos bytes when they match.
	            fileInfo.tsuid = dis.getTransferSyntax().uid();
	            fileInfo.fmiEndPos = dis.getEndOfFileMetaInfoPosition();
	            
	            if (lStrongCheck) {
		            fileInfo.studyID = dcmObj.getString(Tag.StudyID);
		            fileInfo.studyDate = DicomTools.getStudyDate(dcmObj);
		            fileInfo.patientID = dcmObj.getString(Tag.PatientID);
		            PersonName lName = new PersonName(dcmObj.getString(Tag.PatientName));
		            fileInfo.lastName = lName.get(PersonName.FAMILY);
		            fileInfo.firstName = lName.get(PersonName.GIVEN);
		            fileInfo.seriesNumber = dcmObj.getInt(Tag.SeriesNumber);
		            fileInfo.seriesDescription = dcmObj.getString(Tag.SeriesDescription);
		            fileInfo.imageNumber = DicomImageModel.getImageNumber(dcmObj);
	            }
	            
	        } finally {
	            try { dis.close(); } catch (IOException ignore) {}
	        }
	    } catch (Exception ignore) {
	        // Any exception, such as a file that is not DICOM or cannot be read, turns into a null
	        // result that callers use as the cue to try another file.
	        fileInfo = null;
	        if (is != null) {
	            try { is.close(); } catch (IOException ignoreClose) {}
	        }
	    }
	    
	    if (fileInfo != null) {
            // Falls back to the media storage UIDs from the file meta information when the dataset
            // lacks its own SOP UIDs.
            fileInfo.cuid = dcmObj.getString(Tag.SOPClassUID);
            if (fileInfo.cuid == null) {
                fileInfo.cuid = dcmObj.getString(Tag.MediaStorageSOPClassUID);
            }
            fileInfo.iuid = dcmObj.getString(Tag.SOPInstanceUID);
            if (fileInfo.iuid == null) {
                fileInfo.iuid = dcmObj.getString(Tag.MediaStorageSOPInstanceUID);
            }
		}

	    return fileInfo;
	}
    
    /**
     * Sends one file: it opens the association if needed, picks the syntax and issues the C-STORE.
     * It then blocks until the response arrives. Any failure, including a connect failure, is
     * logged with the file's header and thrown as NoahException.
     */
    public void performSend(TransferCapability aCapabilities, LinkedHashMap<String, String> aUidList,
            FileInfo aFileInfo, String aMoveOriginatorAETitle, int aMoveOriginatorMsgID, Logger aLogger)
            throws NoahException {

        open(aCapabilities, aUidList, aLogger);

        String tsuid;
        try {
            tsuid = determineTransferSyntax(aFileInfo.cuid, aFileInfo.tsuid);
            // Cleared before each store so a status left from an earlier send cannot be read as
            // this one's.
            rspStatus = 0;

            // With a move originator the C-STORE also carries that AE title and message ID, as for
            // a C-MOVE sub-operation.
            if (aMoveOriginatorAETitle != null) {
                assoc.cstore(aFileInfo.cuid, aFileInfo.cuid, aFileInfo.iuid, priority,
                        new StorageDataWriter(aFileInfo), tsuid,
                        aMoveOriginatorAETitle, aMoveOriginatorMsgID, rspHandler);
            } else {
                assoc.cstore(aFileInfo.cuid, aFileInfo.cuid, aFileInfo.iuid, priority,
                        new StorageDataWriter(aFileInfo), tsuid, rspHandler);
            }
            // Wait until the outstanding DIMSE-RSP has been received
            assoc.waitForDimseRSP();
            // Success (0) and warning (0xBxxx) statuses mean the image was stored.
            int lStatus = rspStatus;
            // Example: 0xB007 masks to 0xB000 and is accepted as a warning, while 0xA700 is not 0
            // and masks to 0xA000, so it is thrown.
            if (lStatus != Status.Success && (lStatus & 0xF000) != 0xB000) {
                throw new IOException("C-STORE failed with status 0x" + Integer.toHexString(lStatus));
            }
        } catch (Exception e) {
            NoahException lEx = NoahException.toNoahException(e);
            if (aLogger != null) {
                aLogger.logError(LOGGER_CONTEXT, DicomTools.getLogMessageHeader(aFileInfo) + "\r\n"
                    + lEx.getLogMessage().getFullDescription());
            }
            throw lEx;
        }
    }

    /**
     * Header facts for one file, built by extractFileInfo and read by performSend and
     * StorageDataWriter; the patient, study and series fields stay unset unless the strong check
     * ran.
     */
    public static final class FileInfo {

        public File f;

        public String cuid;

        public String iuid;

        public String tsuid;

        /**
         * Offset in the (decompressed) stream where the file meta information ends and the dataset
         * begins.
         */
        long fmiEndPos;

        /**
         * File size on disk when this FileInfo was built.
         */
        long length;

        public String studyID;

        public Date studyDate;

        public String patientID;

        public String lastName;

        public String firstName;

        public String seriesDescription;

        public int imageNumber;
        
        public int seriesNumber;

        public FileInfo(File aFile) {
            this.f = aFile;
            this.length = aFile.length();
        }
    }

    /**
     * Streams the file's dataset to the association in the negotiated syntax when dcm4che2 asks
     * for the C-STORE data.
     */
    private class StorageDataWriter implements DataWriter {

        private FileInfo info;

        public StorageDataWriter(FileInfo info) {
            this.info = info;
        }

        @Override
        public void writeTo(PDVOutputStream out, String tsuid)
                throws IOException {

            boolean gzip = info.f.getName().endsWith(".gz");

            InputStream is = new FileInputStream(info.f);
            if (gzip) {
                is = new GZIPInputStream(is, 65536);
            }
            // When the syntax matches, the bytes are copied raw after the meta information, which
            // a C-STORE does not carry; with fmiEndPos 332 the first 332 bytes are skipped.
            if (tsuid.equals(info.tsuid)) { // same Transfer Syntax
                is = new BufferedInputStream(is, 65536);
                try {
                    long skip = info.fmiEndPos;
                    // skip may move past fewer bytes than asked, so it is repeated until the whole
                    // offset is consumed.
                    while (skip > 0) {
                        skip -= is.skip(skip);
                    }
                    out.copyFrom(is);
                } finally {
                    is.close();
                }
            } else { // Transcoding
                // When the syntax differs, the whole file is parsed and each element is re-encoded
                // into tsuid as it is read.
                DicomInputStream dis =
                        new DicomInputStream(new BufferedInputStream(is, 65536));
                try {
                    DicomOutputStream dos = new DicomOutputStream(out);
                    dos.setTransferSyntax(tsuid);
                    dis.setHandler(
                            new TranscoderInputHandler(dos, transcoderBufferSize));
                    dis.readDicomObject();
                } finally {
                    dis.close();
                }
            }
        }
    }
}
