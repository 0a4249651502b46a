/*
 * Runs the DICOM side of the server: on start it opens a dedicated log, prepares a temporary image
 * folder, makes sure the PACS modality and the association-log collection exist, binds listeners
 * and protocol handlers for each DICOM port configured on the PACS modality, builds the map of
 * remote application entities, and registers the image HTTP servlets. The AE titles of the PACS's
 * own ports, kept in serviceAETitleMap by port-type code, are reused later as calling and
 * destination titles when other modalities are queried, retrieved from or sent to. Study and
 * series queries return read-only in-memory collections, while retrieve and send work is handed to
 * the node's process service as named processes. Static helpers build instance UIDs and filter
 * modalities by the port types they expose.
 */
package com.elvovia.medical.apps.pacs.server.dicom;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntity;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntityMap;
import com.elvovia.medical.apps.pacs.server.dicom.common.DicomServicePoint;
import com.elvovia.medical.apps.pacs.server.dicom.common.PresentationAddress;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryNode;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQuerySeries;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryStudy;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomRetrieveProcess;
import com.elvovia.medical.apps.pacs.server.dicom.query.FindSCP;
import com.elvovia.medical.apps.pacs.server.dicom.query.MoveSCP;
import com.elvovia.medical.apps.pacs.server.dicom.query.QueryRetrieveSCU;
import com.elvovia.medical.apps.pacs.server.dicom.storage.DicomSendProcess;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageCommitmentSCP;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCP;
import com.elvovia.medical.apps.pacs.server.dicom.worklist.WorklistNcreate;
import com.elvovia.medical.apps.pacs.server.dicom.worklist.WorklistSCP;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.server.ImageDownloadServlet;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.medical.imaging.server.bulk.ThumbnailStreamServlet;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.common.log.NoahLogger;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.process.ProcessService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.Icon;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomServerService extends AbstractService {

	/**
	 * Root prepended to every UID built by generateInstanceUID; DicomVersions also derives its
	 * implementation class UID from it.
	 */
	public static final String ELVOVIA_UID_PREFIX = "1.3.6.1.4.1.28104";
	public static final String ELVOVIA_IMPLEMENTATION_VERSION = "Examplecorp RisPacs2";
	public static final String ELVOVIA_MANUFACTURER = "Examplecorp";
	public static final String ELVOVIA_MODEL = "Examplecorp RisPacs 2";

	/**
	 * One shared formatter producing a 17-digit timestamp (year through milliseconds); its only
	 * use here is inside the synchronized generateInstanceUID, so calls never run it concurrently.
	 */
	protected static DateFormat uidDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS");
	/**
	 * Last UID component; it is reset to 1 once it reaches 1000, so the values appended run from 1
	 * to 999.
	 */
	static int uidCounter = 1;

	/**
	 * Builds prefix.serial.timestamp.counter. For example, with serial 7 and counter 42 the result
	 * is the prefix, then ".7.", the 17-digit timestamp, then ".42", and the counter moves on to
	 * 43. Synchronization keeps the counter check, its increment and the formatter use atomic
	 * across threads.
	 */
	public static final synchronized String generateInstanceUID(
			NoahContext context) throws NoahException {
		String date = uidDateFormat.format(new Date(System.currentTimeMillis()));

		// Falls back to serial 1 when the context is null, when no startup configuration exists,
		// or when the lookup throws.
		int serial = 1;
		try {
			if (context != null) {
				PTSServerConfiguration startupConfig = PTSInitializer.getStartUpConfiguration(context);
				if (startupConfig != null)
					serial = startupConfig.getSerialNumber();
			}
		} catch (Exception e) {
		}

		// A counter left at 1000 by the previous call is reset before use, so 1000 is never
		// appended.
		if (uidCounter == 1000) {
			uidCounter = 1;
		}
		StringBuffer uid = new StringBuffer();
		uid.append(ELVOVIA_UID_PREFIX);
		uid.append(".").append(serial);
		uid.append(".").append(date);
		uid.append(".").append(uidCounter++);
		return uid.toString();
	}

	/**
	 * Returns each modality that is not internal and has a type. Each flag set to true adds a port
	 * requirement: useAsStorageSCU needs a STORAGE_SCP port and useAsQuerySCU needs a QUERY_SCP
	 * port. With both flags false, every typed non-internal modality qualifies. For example, a
	 * query-only request drops a modality whose single port is STORAGE_SCP.
	 */
	public static ArrayList<PtsModality> getValidModalities(NoahContext context, boolean useAsStorageSCU, boolean useAsQuerySCU)
			throws NoahException {
		ArrayList<PtsModality> validModalities = new ArrayList<PtsModality>(10);

		EntityBase base = EntitiesSetup.getPtsBase(context);
		EntityCollection modalities = base
				.getEntityCollection(context, "pts.equipment.Modalities");

		EntityFindSet entities = modalities.getEntities(context, 10);
		int count = entities.getSize();
		// Find-set positions are 1-based, so the loop runs from 1 through the size inclusive;
		// every other port and modality loop here follows the same pattern.
		for (int i = 1; i <= count; i++) {
			PtsModality modality = (PtsModality) entities.getEntityAt(context,
					i);
			if (!modality.isForInternalUse()) {
				if (modality.getType(context) != null) {

					boolean isStorageSCP = false;
					boolean isQuerySCP = false;

					EntityFindSet dicomPorts = modality.getDicomPorts(context)
							.getEntities(context, 4);
					int ports = dicomPorts.getSize();
					for (int portNo = 1; portNo <= ports; portNo++) {
						PtsDicomPort port = (PtsDicomPort) dicomPorts
								.getEntityAt(context, portNo);
						String portType = port.getType(context).getCode(context);

						if (portType.equals("STORAGE_SCP")) {
							isStorageSCP = true;
						}

						if (portType.equals("QUERY_SCP")) {
							isQuerySCP = true;
						}
					}

					// a port type is only required when the matching usage is requested
					boolean validQuerySCU = true;
					if (useAsQuerySCU)
						validQuerySCU = isQuerySCP;

					boolean validStorageSCU = true;
					if (useAsStorageSCU)
						validStorageSCU = isStorageSCP;

					if (!validQuerySCU) {
						continue;
					}

					if (!validStorageSCU) {
						continue;
					}

					validModalities.add(modality);
				}
			}
		}
		return validModalities;
	}

	public static final String NAME = "Dicom";

	/**
	 * Listeners keyed by "AETitle@port". Insertion order means they start and stop in the order
	 * the PACS ports were read.
	 */
	LinkedHashMap<String, DicomServicePoint> servicePoints = new LinkedHashMap<String, DicomServicePoint>();
	/**
	 * Maps a port-type code such as QUERY_SCU or STORAGE_SCP to the AE title of the PACS
	 * modality's port of that type; it is filled by createListeners. When one type appears on
	 * several ports, the last one read wins.
	 */
	HashMap<String, String> serviceAETitleMap = new HashMap<String, String>();
	/**
	 * Replaced as a whole by updateApplicationEntityMap rather than edited in place.
	 */
	ApplicationEntityMap applicationEntities;
	File tempFolder;
	Logger dicomLogger;

	/**
	 * Set only when the PACS modality has a STORAGE_CMT_SCP port; otherwise it stays null.
	 */
	StorageCommitmentSCP storageCommitment;

	public DicomServerService(ApplicationServer server, long handle) {
		super(server, handle);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Reads the startup configuration on every call, so a change to it is seen without restarting
	 * the service.
	 */
	public int getDefaultImageFolderCode(NoahContext context) {
		PTSServerConfiguration ptsConfig = PTSInitializer
				.getStartUpConfiguration(context);
		return ptsConfig.getDefaultImageFolderCode();
	}

	public Logger getDicomLogger() {
		return dicomLogger;
	}

	@Override
	public void start(ProgressReporter progress) throws NoahException {
		// The context lives only for the duration of start: any exception is passed to
		// handleException instead of propagating, and the finally block closes the context on both
		// paths.
		NoahContext context = createServiceContext();
		try {

			File dicomDir = new File(EntitiesSetup.HOME_FOLDER, "dicom");
			dicomLogger = new NoahLogger("Dicom", dicomDir.getAbsolutePath());
			dicomLogger.start();
			dicomLogger.registerSystemContext("StorageSCP");
			dicomLogger.registerSystemContext("StorageSCU");

			tempFolder = EntitiesSetup.getTempFolder();
			tempFolder = new File(tempFolder, "imgtemp");
			FileTools.ensureFolderExists(tempFolder);

			// Provider UID 1 selects file-based storage under the base location; any other
			// provider gets a null folder and, in setupEntities, a JDBC-backed log collection.
			EntityBase systemBase = getServer().getSystemBase(context);
			// setupEntities must run before createListeners, because createListeners looks up the
			// PACS modality that setupEntities creates when it is missing.
			setupEntities(context, systemBase,
					systemBase.getProviderUID() == 1 ? new File(systemBase
							.getLocation()) : null);
			createListeners(context, systemBase);

			updateApplicationEntityMap(context);

			getServer().getHttpService().registerServlet(
					ImageDownloadServlet.IMAGE_DOWNLOAD_PATH,
					ImageDownloadServlet.class);

			getServer().getHttpService().registerServlet(
					ImageStreamServlet.IMAGE_DOWNLOAD_PATH,
					ImageStreamServlet.class);

			getServer().getHttpService().registerServlet(
					ThumbnailStreamServlet.THUMBNAIL_DOWNLOAD_PATH,
					ThumbnailStreamServlet.class);

			getServer().getHttpService().registerServlet(
					ImageUploadServlet.IMAGE_UPLOAD_PATH,
					ImageUploadServlet.class);

		} catch (Exception e) {
			context.handleException(e);
		} finally {
			context.close();
		}
	}

	public ApplicationEntityMap getApplicationEntityMap() {
		return applicationEntities;
	}

	/**
	 * Walks every modality with a type, internal ones included, unlike getValidModalities. It
	 * creates one application entity per DICOM port, made from the port's AE title, the modality
	 * host plus port number, the level-1 query level and the type code, and keys it by AE title.
	 */
	public void updateApplicationEntityMap(NoahContext context)
			throws NoahException {
		EntityBase coreBase = EntitiesSetup.getPtsBase(context);
		ApplicationEntityMap aeMap = new ApplicationEntityMap();

		EntityCollection modalities = coreBase.getEntityCollection(context,
				"pts.equipment.Modalities");

		EntityFindSet modalitySet = modalities.getEntities(context, 10);
		int modalityCount = modalitySet.getSize();
		for (int modalityNo = 1; modalityNo <= modalityCount; modalityNo++) {
			PtsModality modality = (PtsModality) modalitySet.getEntityAt(context,
					modalityNo);

			PtsModalityType type = modality.getType(context);
			if (type != null) {

				EntityFindSet devices = modality.getDicomPorts(context)
						.getEntities(context, 4);

				int devicesCount = devices.getSize();
				for (int deviceNo = 1; deviceNo <= devicesCount; deviceNo++) {
					PtsDicomPort dicomPort = (PtsDicomPort) devices
							.getEntityAt(context, deviceNo);
					ApplicationEntity ae = new ApplicationEntity(dicomPort
							.getDicomAETitle(), new PresentationAddress(
							modality.getHost(), dicomPort.getDicomPort()),
							QueryRetrieveSCU.getQueryLevel(1), type
									.getCode(context));
					ae.setModality(context, modality);
					aeMap.put(ae.getDicomAETitle(), ae);
				}
			}
		}

		// The finished map is published in a single assignment, so getApplicationEntityMap never
		// returns a partly built map.
		applicationEntities = aeMap;
	}

	/**
	 * Groups the PACS modality's ports into listeners and attaches a handler for each recognised
	 * port type. For example, a QUERY_SCP port and a WORKLIST_SCP port that share a title and port
	 * number 104 end up on one listener, "TITLE@104", carrying find, move, worklist and worklist
	 * N-CREATE handlers. Port types with no branch below, such as QUERY_SCU, only record their AE
	 * title.
	 */
	protected void createListeners(NoahContext context, EntityBase coreBase) throws NoahException {

		PtsModality pacs = (PtsModality) AbstractEntity.findEntity(context,
				coreBase.getEntityCollection(context, "pts.equipment.Modalities"),
				"name",
				"PACS");

		EntityFindSet devices = pacs.getDicomPorts(context).getEntities(
				context, 4);

		int devicesCount = devices.getSize();
		for (int deviceNo = 1; deviceNo <= devicesCount; deviceNo++) {
			PtsDicomPort dicomPort = (PtsDicomPort) devices.getEntityAt(
					context, deviceNo);

			String serviceType = dicomPort.getType(context).getCode(context);

			serviceAETitleMap.put(serviceType, dicomPort.getDicomAETitle());

			// ports sharing AE title and port number share one listener
			String listenerID = dicomPort.getDicomAETitle() + "@"
					+ dicomPort.getDicomPort();
			DicomServicePoint listener = servicePoints.get(listenerID);
			if (listener == null) {
				listener = new DicomServicePoint(dicomPort.getDicomAETitle(),
						dicomPort.getDicomPort());
				servicePoints.put(listenerID, listener);
			}

			// Each handler is given this service and the shared listener. Only the
			// storage-commitment handler is also kept in a field.
			if (serviceType.equals("STORAGE_SCP")) {
				StorageSCP storageSCP = new StorageSCP(this, listener);
			} else if (serviceType.equals("STORAGE_CMT_SCP")) {
				storageCommitment = new StorageCommitmentSCP(this, listener);

			} else if (serviceType.equals("QUERY_SCP")) {
				FindSCP findSCP = new FindSCP(this, listener);
				MoveSCP moveSCP = new MoveSCP(this, listener);

			} else if (serviceType.equals("WORKLIST_SCP")) {
				WorklistSCP workList = new WorklistSCP(this, listener);
				WorklistNcreate workListNCreate = new WorklistNcreate(this,
						listener);
			}
		}

		// Listeners are started only after every port has attached its handlers. A listener that
		// fails to start is logged, and the remaining listeners are still started.
		for (DicomServicePoint listener : servicePoints.values()) {
			try {
				listener.start();
			} catch (Exception e) {
				context.logException(e);
			}
		}
	}

	/**
	 * Returns an SCU for the first QUERY_SCP port of the modality, configured with the given
	 * calling AE and move destination. It returns null for a null or internal modality, or for one
	 * without a query port.
	 */
	protected QueryRetrieveSCU getQuerySCU(NoahContext context,
			PtsModality modality, String callingAE, String dest)
			throws NoahException {
		QueryRetrieveSCU scu = null;

		if (modality == null || modality.isForInternalUse())
			return null;

		EntityFindSet dicomPorts = modality.getDicomPorts(context)
				.getEntities(context, 4);
		int ports = dicomPorts.getSize();
		for (int portNo = 1; portNo <= ports; portNo++) {
			PtsDicomPort port = (PtsDicomPort) dicomPorts.getEntityAt(context,
					portNo);
			String portType = port.getType(context).getCode(context);

			if (portType.equals("QUERY_SCP")) {
				scu = new QueryRetrieveSCU(context, callingAE, port);
				scu.setMoveDest(dest);
				scu.configureTransferCapability(false);
				return scu;
			}
		}
		return null;
	}

	/**
	 * Yields one SCU per modality with a query port, using the PACS's QUERY_SCU title as caller
	 * and its STORAGE_SCP title as move destination; the moveAE argument is not read here.
	 */
	protected ArrayList<QueryRetrieveSCU> getQuerySCUs(NoahContext context,
			String moveAE) throws NoahException {
		ArrayList<QueryRetrieveSCU> list = new ArrayList<QueryRetrieveSCU>();

		String callingAE = serviceAETitleMap.get("QUERY_SCU");

		String dest = serviceAETitleMap.get("STORAGE_SCP");

		EntityBase base = EntitiesSetup.getPtsBase(context);
		EntityCollection modalities = base
				.getEntityCollection(context, "pts.equipment.Modalities");

		EntityFindSet entities = modalities.getEntities(context, 10);
		int count = entities.getSize();
		for (int i = 1; i <= count; i++) {
			PtsModality modality = (PtsModality) entities.getEntityAt(context,
					i);

			QueryRetrieveSCU scu = getQuerySCU(context, modality, callingAE,
					dest);
			if (scu != null)
				list.add(scu);
		}

		return list;
	}

	/**
	 * Makes the protected createServiceContext reachable from code outside the service class
	 * hierarchy.
	 */
	public NoahContext createContext() {
		return createServiceContext();
	}

	/**
	 * Ensures a modality named PACS exists and carries type code "XX": it creates the modality
	 * when it is missing and retypes and re-stores it when its type is null or different. It also
	 * ensures the association-log collection exists and indexes it by date.
	 */
	protected void setupEntities(NoahContext context, EntityBase systemBase,
			File folder) throws NoahException {
		int providerUID = systemBase.getProviderUID();

		EntityCollection modalities = systemBase.getEntityCollection(context,
				"pts.equipment.Modalities");
		PtsModality pacs = (PtsModality) AbstractEntity.findEntity(context,
				modalities,
				"name",
				"PACS");
		if (pacs == null) {
			PtsModality pacsModality = new PtsModality(context, modalities, true);
			pacsModality.setName("PACS");
			pacsModality.setManufacturer("Examplecorp");
			pacsModality.setType(context, PtsModalityType.getType(context,
					"XX"));

			pacs = (PtsModality) AbstractEntity.putAndGetEntity(context, modalities, pacsModality);
		} else {
			if (pacs.getType(context) == null
					|| !pacs.getType(context).getCode(context).equals(
							"XX")) {
				pacs.setType(context, PtsModalityType.getType(context,
						"XX"));
				pacs = (PtsModality) AbstractEntity.putAndGetEntity(context, modalities, pacs);
			}
		}

		String logCollectionID = "pts.dicom.AssociationLogEntries";
		Class logEntryClass = AssociationLogEntry.class;
		EntityCollection logsAI = systemBase.getEntityCollection(context,
				logCollectionID);
		if (logsAI == null) {
			EntityCollectionSpec spec;
			// For the file-based provider the log lives in a data container under the given
			// folder, with 1 MB and 64 KB size parameters; other providers store the log in the
			// evo_assoclog table over JDBC.
			if (providerUID == 1) {
				DataContainerSpec logContainer = new DataContainerSpec(folder,
						FileTools.sizeInBytes(1, "M"), (int) FileTools
								.sizeInBytes(64, "K"));

				spec = new NoahCollectionSpec(logCollectionID, logEntryClass,
						(int) FileTools.sizeInBytes(64, "K"), 256, false,
						logContainer);
			} else {
				spec = new JdbcCollectionSpec(
						logCollectionID, "evo_assoclog", logEntryClass);
			}

			logsAI = systemBase.createEntityCollection(context, spec);
		}

		// Runs on every start, for a newly created collection as well as an existing one.
		logsAI.createEntityIndex(context, "date");
	}

	/**
	 * Loads modalities from dicom.cfg in the user directory, when that file exists. Lines must be
	 * separated by CRLF. For each line a modality is stored, then four ports, of types
	 * STORAGE_SCP, STORAGE_SCU, QUERY_SCP and QUERY_SCU, all sharing the line's AE title and port
	 * number. Any exception, such as a short line or a non-numeric port, goes to handleException;
	 * modalities already stored before the failure remain.
	 */
	protected void importDICOMconfig(NoahContext context) throws NoahException {

		try {

			File file = FileTools.getUserDirFileSpec("dicom.cfg");
			if (!file.exists())
				return;
			String content = FileTools.loadTextFile(file);

			String[] lines = content.split("\r\n");

			EntityBase base = EntitiesSetup.getPtsBase(context);

			EntityCollection modalities = base.getEntityCollection(context,
					"pts.equipment.Modalities");
			EntityCollection dicomPorts = base
					.getEntityCollection(context, "pts.equipment.DicomPorts");

			String ports[] = { "STORAGE_SCP",
					"STORAGE_SCU",
					"QUERY_SCP", "QUERY_SCU" };

			// line format: host;name;type;manufacturer;model;aeTitle;port
			for (String line : lines) {
				String[] values = line.split(";");

				PtsModality modality = new PtsModality(context, modalities);

				modality.setHost(values[0]);
				modality.setName(values[1]);
				modality.setType(context, PtsModalityType.getType(context,
						values[2]));
				modality.setManufacturer(values[3]);
				modality.setModel(values[4]);

				// The stored copy returned by the collection replaces the local instance before
				// ports are attached, so the ports reference the persisted modality.
				modality = (PtsModality) modalities.getEntity(context,
						modalities.putEntity(context, modality));

				for (String portCode : ports) {
					PtsDicomPort port = new PtsDicomPort(context, dicomPorts,
							modality);

					port.setType(context, PtsDicomPortType.getType(context,
							portCode));
					port.setDicomAETitle(values[5]);
					port.setDicomPort(Integer.parseInt(values[6]));

					dicomPorts.putEntity(context, port);
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	@Override
	public void stop() throws NoahException {
		for (DicomServicePoint listener : servicePoints.values()) {
			listener.stop();
		}

		if (dicomLogger != null)
			dicomLogger.stop();
	}

	/**
	 * Returns null for a port-type code that no PACS port uses.
	 */
	public String getServiceAETitle(String serviceType) {
		return serviceAETitleMap.get(serviceType);
	}

	/**
	 * Counts images and sums their frames, treating an image without a NumberOfFrames value as one
	 * frame. For example, an image with 3 frames plus an image without the tag gives "2 (4)". An
	 * empty list gives "0", since the frame total is then zero.
	 */
	protected String calculateImageCount(ArrayList<DicomObject> list) {
		int imageCount = 0;
		int frameCount = 0;
		for (DicomObject image : list) {
			imageCount++;
			frameCount += image.getInt(Tag.NumberOfFrames, 1);
		}

		StringBuffer value = new StringBuffer();
		value.append(imageCount);
		if (frameCount > 0) {
			value.append(" (").append(frameCount).append(")");
		}
		return value.toString();
	}

	/**
	 * Runs a level-2 query on the port where the study was found, keyed by the study's unique
	 * keys. Each result becomes a series entity with a sequential UID starting at 1. A failure is
	 * logged, and the collection then holds only the series built before it, which means none when
	 * the query itself fails.
	 */
	public EntityCollection querySeries(NoahContext context,
			DicomQueryStudy study) throws NoahException {
		ArrayList<DicomQueryNode> list = new ArrayList<DicomQueryNode>();

		EntityInvoker invoker = new EntityInvoker();

		long uid = 1;

		DicomObject query = QueryRetrieveSCU.getQueryTemplate(2);
		study.setUniqueKeys(query);
		query.putString(Tag.QueryRetrieveLevel, VR.CS, QueryRetrieveSCU
				.getQueryLevel(2));

		String callingAE = serviceAETitleMap.get("QUERY_SCU");
		try {
			QueryRetrieveSCU scu = new QueryRetrieveSCU(context, callingAE,
					study.getDicomPort(context));

			ArrayList<DicomObject> result = scu.performQuery(2, query, null);
			for (DicomObject dicomObj : result) {
				DicomQuerySeries series = new DicomQuerySeries(context, null,
						study);
				series.setAttributes(dicomObj);

				invoker.setEntityUID(series, uid++);

				list.add(series);
			}
		} catch (Exception e) {
			context.logException(e);
		}

		return new ImmutableEntityCollection(
				"pts.patients.DicomSeries", DicomQuerySeries.class, list);
	}

	/**
	 * Returns null when the modality cannot be queried, as decided by getQuerySCU. Otherwise it
	 * runs a level-1 query and wraps each match as a study that remembers the queried port;
	 * querySeries later depends on that port. UIDs are numbered from 1 within each call.
	 */
	public EntityCollection queryStudies(NoahContext context,
			DicomObject query, PtsModality modality) throws NoahException {

		String callingAE = serviceAETitleMap
				.get("QUERY_SCU");
		String dest = serviceAETitleMap.get("STORAGE_SCP");

		QueryRetrieveSCU scu = getQuerySCU(context, modality, callingAE, dest);
		if (scu == null)
			return null;

		ArrayList<DicomQueryNode> list = new ArrayList<DicomQueryNode>();

		EntityInvoker invoker = new EntityInvoker();

		long uid = 1;

		try {
			ArrayList<DicomObject> result = scu.performQuery(1, query, null);
			for (DicomObject dicomObj : result) {
				DicomQueryStudy study = new DicomQueryStudy(context, null);
				study.setAttributes(dicomObj);
				study.setDicomPort(context, scu.getDicomPort());

				invoker.setEntityUID(study, uid++);

				list.add(study);
			}
		} catch (Exception e) {
			context.logException(e);
		}

		return new ImmutableEntityCollection(
				"pts.patients.DicomStudies", DicomQueryStudy.class, list);
	}

	/**
	 * Hands retrieval of the chosen nodes to a "DICOM-Retrieve" process, with the PACS's QUERY_SCU
	 * title as caller and its STORAGE_SCP title as destination, both read at call time.
	 */
	public void moveNodes(NoahContext context, DicomQueryNode[] nodes)
			throws NoahException {
		ProcessService processService = context.getNode().getProcessService();

		String callingAE = serviceAETitleMap.get("QUERY_SCU");
		String dest = serviceAETitleMap.get("STORAGE_SCP");

		processService.startProcess(context, "DICOM-Retrieve",
				new DicomRetrieveProcess.Parameters(context, nodes, callingAE,
						dest));
	}

	/**
	 * Returns the first STORAGE_SCP port of the referenced modality, or null when it has none.
	 */
	protected PtsDicomPort getDicomSendPort(NoahContext context,
			EntityRef<PtsModality> entityRef) throws NoahException {
		PtsDicomPort sendPort = null;
		EntityFindSet dicomPorts = entityRef.get(context).getDicomPorts(context)
				.getEntities(context, 4);
		int ports = dicomPorts.getSize();
		for (int portNo = 1; portNo <= ports; portNo++) {
			PtsDicomPort port = (PtsDicomPort) dicomPorts.getEntityAt(context,
					portNo);
			String portType = port.getType(context).getCode(context);
			if (portType.equals("STORAGE_SCP")) {
				sendPort = port;
				break;
			}
		}
		return sendPort;
	}

	/**
	 * Checks that the target has a storage port and that the PACS has a STORAGE_SCU title,
	 * reporting the first failure to the context and returning. It then starts a "DICOM-Send"
	 * process carrying a move-style command and identifier; a null seriesUID sends the whole
	 * study.
	 */
	public void sendStudy(NoahContext context,
			EntityRef<PtsImagingExamination> studyRef, String seriesUID,
			EntityRef<PtsModality> modalityRef) throws NoahException {
		PtsDicomPort sendPort = getDicomSendPort(context, modalityRef);
		if (sendPort == null) {
			context.handleException("modality is not SCP");
			return;
		}

		String callingAE = serviceAETitleMap
				.get("STORAGE_SCU");
		if (callingAE == null) {
			context.handleException("PACS SCU not specified");
			return;
		}

		String dest = sendPort.getDicomAETitle();

		// The send is described as a move command. Its destination is the modality's storage AE,
		// at study level keyed by the study instance UID, or at series level keyed by the series
		// instance UID when one is given.
		DicomObject commandObj = new BasicDicomObject();
		commandObj.putInt(Tag.MessageID, VR.US, 1);
		commandObj.putString(Tag.MoveDestination, VR.AE, dest);

		PtsImagingExamination study = studyRef.get(context);
		DicomObject dataObj = new BasicDicomObject();
		dataObj.putString(Tag.QueryRetrieveLevel, VR.CS, seriesUID == null ? "STUDY" : "SERIES");
		dataObj.putString(Tag.StudyInstanceUID, VR.UI, study
				.getStudyInstanceUID());
		if (seriesUID != null)
			dataObj.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);

		ProcessService processService = context.getNode().getProcessService();
		processService.startProcess(context, "DICOM-Send",
				new DicomSendProcess.Parameters(context, callingAE, dest,
						commandObj, dataObj));
	}

	public void print(NoahContext context) throws NoahException {
	}

	@Override
	public Icon getIcon() {
		return UITools
				.createIcon("/com/elvovia/medical/apps/pacs/resources/icons/services/dicom.png");
	}

	public File getTempFolder() {
		return tempFolder;
	}

	public StorageCommitmentSCP getStorageCommitment() {
		return storageCommitment;
	}

}
