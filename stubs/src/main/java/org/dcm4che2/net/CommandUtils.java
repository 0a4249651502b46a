/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: DIMSE command sets (PS3.7 9.3, 10.3):
 * requests and responses.
 */
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public final class CommandUtils {
    public static final int C_STORE_RQ = 0x0001, C_FIND_RQ = 0x0020, C_MOVE_RQ = 0x0021, C_ECHO_RQ = 0x0030,
            N_EVENT_REPORT_RQ = 0x0100, N_SET_RQ = 0x0120, N_ACTION_RQ = 0x0130, N_CREATE_RQ = 0x0140,
            C_CANCEL_RQ = 0x0FFF, RSP = 0x8000, NO_DATASET = 0x0101;
    private static volatile boolean includeUIDinRSP;

    private CommandUtils() {
    }

    /** Whether responses repeat the Affected SOP Instance UID of the request. */
    public static void setIncludeUIDinRSP(boolean include) {
        includeUIDinRSP = include;
    }

    public static boolean isPending(DicomObject cmd) {
        int s = cmd.getInt(Tag.Status);
        return s == Status.Pending || s == Status.PendingWarning;
    }

    public static DicomObject mkRSP(DicomObject rq, int status) {
        DicomObject rsp = new BasicDicomObject();
        rsp.putInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField) | RSP);
        rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID));
        String cuid = rq.getString(Tag.AffectedSOPClassUID, rq.getString(Tag.RequestedSOPClassUID));
        if (cuid != null)
            rsp.putString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID, rq.getString(Tag.RequestedSOPInstanceUID));
        if (iuid != null && includeUIDinRSP)
            rsp.putString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        for (int tag : new int[] { Tag.ActionTypeID, Tag.EventTypeID })
            if (rq.contains(tag))
                rsp.putInt(tag, VR.US, rq.getInt(tag));
        rsp.putInt(Tag.CommandDataSetType, VR.US, NO_DATASET);
        rsp.putInt(Tag.Status, VR.US, status);
        return rsp;
    }

    /** A request command; requested selects the Requested instead of the Affected SOP Class/Instance UID tags. */
    static DicomObject mkRQ(int field, int msgId, String cuid, String iuid, boolean requested) {
        DicomObject rq = new BasicDicomObject();
        rq.putInt(Tag.CommandField, VR.US, field);
        rq.putInt(Tag.MessageID, VR.US, msgId);
        if (cuid != null)
            rq.putString(requested ? Tag.RequestedSOPClassUID : Tag.AffectedSOPClassUID, VR.UI, cuid);
        if (iuid != null)
            rq.putString(requested ? Tag.RequestedSOPInstanceUID : Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        return rq;
    }
}
