package com.elvovia.medical.apps.pacs.server.dicom.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.dcm4che2.data.UID;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.Executor;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.DicomService;
import org.dcm4che2.net.service.VerificationService;

/**
 * One listening DICOM application entity: an AE title on a TCP port. The services registered on it
 * answer the requests for their SOP classes; every point also answers C-ECHO.
 */
public class DicomServicePoint {

	/**
	 * Transfer syntaxes accepted, in order of preference; "*" takes whatever the peer proposes
	 * first, so compressed images are stored as they arrive.
	 */
	static final String[] ACCEPTED_TS = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian,
			UID.ExplicitVRBigEndian, "*" };

	private final Device device;
	private final NetworkApplicationEntity ae;
	private final LinkedHashSet<String> sopClasses = new LinkedHashSet<String>();

	public DicomServicePoint(String aeTitle, int port) {
		NetworkConnection conn = new NetworkConnection();
		conn.setPort(port);
		ae = new NetworkApplicationEntity();
		ae.setAETitle(aeTitle);
		ae.setAssociationAcceptor(true);
		ae.setNetworkConnection(conn);
		device = new Device(aeTitle);
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(conn);
		registerService(new VerificationService(), new String[] { UID.VerificationSOPClass });
	}

	/**
	 * Lets the service answer the requests for these SOP classes.
	 */
	public void registerService(DicomService service, String[] sopClassUIDs) {
		ae.register(service);
		for (String cuid : sopClassUIDs)
			sopClasses.add(cuid);
	}

	public Executor getExecutor() {
		return DicomThreadExecutor.getInstance();
	}

	public void start() throws IOException {
		ae.setTransferCapability(getTransferCapability(sopClasses.toArray(new String[sopClasses.size()]),
				TransferCapability.SCP, ACCEPTED_TS, true));
		device.startListening(getExecutor());
	}

	public void stop() {
		device.stopListening();
	}

	/**
	 * The transfer capabilities for the SOP classes in the given role. With onePerSopClass each SOP
	 * class gets one capability with all the transfer syntaxes; otherwise one per SOP class and
	 * transfer syntax, so that a peer can accept each syntax in its own presentation context.
	 */
	public static TransferCapability[] getTransferCapability(String[] sopClassUIDs, String role, String[] tsUIDs,
			boolean onePerSopClass) {
		ArrayList<TransferCapability> tcs = new ArrayList<TransferCapability>();
		for (String cuid : sopClassUIDs) {
			if (onePerSopClass) {
				tcs.add(new TransferCapability(cuid, tsUIDs, role));
			} else {
				for (String ts : tsUIDs)
					tcs.add(new TransferCapability(cuid, new String[] { ts }, role));
			}
		}
		return tcs.toArray(new TransferCapability[tcs.size()]);
	}
}
