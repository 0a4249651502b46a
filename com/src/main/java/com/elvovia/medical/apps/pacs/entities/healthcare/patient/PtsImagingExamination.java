/*
 * Models an imaging examination on top of PtsExamination. It builds filtered views of the
 * categories, images, series list and image series that belong to this examination, and each view
 * is queried only while its cached field is still null. Before removal it deletes the
 * examination's image directory and the image and series rows. transfer copies the examination,
 * with its patient, modality, project, state, diagnosis text and series, from a client context
 * into a server context.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.basic.PtsProject;
import com.elvovia.medical.apps.pacs.entities.basic.PtsServerName;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class PtsImagingExamination extends PtsExamination {

	
	static final long serialVersionUID = 4963204543756667523L;
	

	

	
	
	public PtsImagingExamination(NoahContext cont, EntityCollection coll) throws NoahException {
		this(cont, coll, null);
	}

	
	public PtsImagingExamination(NoahContext cont, EntityCollection coll,
			Entity patient) throws NoahException {
		super(cont, coll, patient, new String[]{"diagnosisVoiceRecRef", "diagnosisTextRef", "seriesCache"});
	}

	

	
	
	
	
	/**
	 * Offers categories whose type code is "RIS". For users without the SystemAdministrator role,
	 * the list is narrowed to the modality's department when a modality is set. Otherwise it is
	 * narrowed to the departments of the user's person, and when there is no person only the RIS
	 * filter applies. The first result is kept in categories and returned on every later call,
	 * even when a different context or user is passed.
	 */
	@Override
	public EntityCollection getAvailableCategories(NoahContext cont) throws NoahException {
		if (categories != null) {
			return categories;
		}
		UserProfile user = cont.getUser();
		EntityCollection realColl = EntitiesSetup.getPtsBase(cont).
				getEntityCollection(cont, "pts.patients.ExamCategories");
		EntityFindConstraints con = realColl.createConstraints(cont);
		con.setExpression(con.eq(cont, "type.code", "RIS"));
		if (!user.hasRole(cont, "SystemAdministrator")) {
			PtsModality modality = getModality(cont);
			if (modality != null) {
				con.andExpression(con.eq(cont, "department", modality.getDepartment(cont)));
			} else {
				PtsPerson prs = (PtsPerson)user.getPerson(cont);
				if (prs != null) {
					con.andExpression(con.in(cont, "department", prs.getDepartments(cont)));
				}
			}
		}
		categories = createView(cont, "pts.patients.ExamCategories", realColl, con);
		return categories;
	}
	
	
	

	
	/**
	 * Cached view of this examination's images; it is transient, so it is not serialized, and null
	 * means it has not been built yet.
	 */
	transient EntityCollection allImages;
	
	/**
	 * Builds, once, a view of the MedicalImages rows whose examination is this one, ordered by
	 * imageNumber.
	 */
	public EntityCollection getImages(NoahContext cont) throws NoahException {
		if (allImages != null) {
			return allImages;
		}
		EntityCollection realColl = getBase(cont).getEntityCollection(cont, "pts.patients.MedicalImages");
		EntityFindConstraints cons = realColl.createConstraints(cont);
		cons.setExpression(cons.eq(cont, "examination", this));
		cons.setOrderByFields(new String[]{"imageNumber"});
		allImages = createView(cont, "pts.patients.MedicalImages", realColl, cons);
		return allImages;
	}

	
	
	/**
	 * sernImgNo must be an Object[] holding an Integer series number at index 0 and an Integer
	 * image number at index 1; any other shape throws ClassCastException. For example, {2, 5}
	 * looks up image 5 of series 2 in this examination. At most one row is fetched and read at
	 * position 1. The method returns null when the key is null or nothing matches.
	 */
	public PtsMedicalImage getImage(NoahContext cont, Object sernImgNo) throws NoahException {
		if (sernImgNo == null) {
			return null;
		}
		Integer seriesNo = (Integer)((Object[])sernImgNo)[0];
		Integer imgNo = (Integer)((Object[])sernImgNo)[1];
		EntityCollection realColl = getBase(cont).getEntityCollection(cont, "pts.patients.MedicalImages");
		EntityFindConstraints cons = realColl.createConstraints(cont);
		cons.setExpression(cons.and(cons.and(cons.eq(cont, "examination", this), cons.eq(cont, "seriesNumber", seriesNo)), cons.eq(cont, "imageNumber", imgNo)));
		EntityFindSet set = realColl.findEntities(cont, cons, 1);
		if (set.getSize() > 0) {
			return (PtsMedicalImage)set.getEntityAt(cont, 1);
		}
		return null;
	}
	
	
	
	/**
	 * Cached ExamSeries view; null until getExamSeriesList first runs.
	 */
	transient EntityCollection seriesList;
	
	public EntityCollection getExamSeriesList(NoahContext cont) throws NoahException {
		if (seriesList != null) {
			return seriesList;
		}
		EntityCollection realColl = getBase(cont).getEntityCollection(cont, "pts.patients.ExamSeries");
		EntityFindConstraints cons = realColl.createConstraints(cont);
		cons.setExpression(cons.eq(cont, "examination", this));
		cons.setOrderByFields(new String[]{"number"});
		seriesList = createView(cont, "pts.patients.ExamSeries", realColl, cons);
		return seriesList;
	}
	
	
	
	/**
	 * Cached MedicalImageSeries view, shared by the count, maximum-number, removal, thumbnail and
	 * transfer methods.
	 */
	transient EntityCollection series;
	
	public EntityCollection getImageSeries(NoahContext cont) throws NoahException {
		if (series != null) {
			return series;
		}
		EntityCollection realColl = getBase(cont).getEntityCollection(cont, "pts.patients.MedicalImageSeries");
		EntityFindConstraints cons = realColl.createConstraints(cont);
		cons.setExpression(cons.eq(cont, "examination", this));
		cons.setOrderByFields(new String[]{"number"});
		series = createView(cont, "pts.patients.MedicalImageSeries", realColl, cons);
		return series;
	}

	
	/**
	 * The number of stored image series, read as imageSeriesCount.
	 */
	@Override
	public int getImageSeriesCount(NoahContext cont) throws NoahException {
		return getImageSeries(cont).getSize(cont);
	}

	/**
	 * Scans every image series and keeps the largest number, so series numbered 1, 3 and 2 give 3.
	 * With no series the result is 0.
	 */
	public int getMaxSeriesNumber(NoahContext cont) throws NoahException {
		int max = 0;
		EntityFindSet set = getImageSeries(cont).getEntities(cont, 10);
		int sz = set.getSize();
		for (int i = 1; i <= sz; i++) {
			PtsMedicalImageSeries ser = (PtsMedicalImageSeries)set.getEntityAt(cont, i);
			int sn = ser.getNumber();
			if (sn > max) {
				max = sn;
			}
		}
		return max;
	}
	
	
	/**
	 * Users without the SystemAdministrator role are passed to handleException with code PTS0026.
	 * When at least one series exists, the whole examination directory is deleted first, then the
	 * rows of each series through plain SQL, and finally the parent removal runs.
	 */
	@Override
	public void onBeforeRemove(NoahContext cont) throws NoahException {
		UserProfile user = cont.getUser();
		if (!user.hasRole(cont, "SystemAdministrator")) {
			cont.handleException("PTS0026");
		}
		
		EntityFindSet serSet = getImageSeries(cont).getEntities(cont, 1);
		if (serSet.getSize() > 0) {
			PtsMedicalImageSeries ser = (PtsMedicalImageSeries)serSet.getEntityAt(cont, 1);
			// The directory is derived from the first series' folder code and this examination's
			// UID.
			String std = PtsMedicalImageSeries.getExaminationDirectory(cont, ser.getImageFolderCode(), getUID());
			File f = new File(std);
			FileTools.deleteTree(f);
			
			// remove image and series rows directly instead of one entity at a time
			JdbcEntityBase base = (JdbcEntityBase)EntitiesSetup.getPtsBase(cont);
			Connection conn = base.getConnection(cont);
			try {
				Statement stmt = conn.createStatement();
				for (int i = 1; i <= serSet.getSize(); i++) {
					ser = (PtsMedicalImageSeries)serSet.getEntityAt(cont, i);
					// For each series, its image rows are deleted before the series row itself.
					stmt.executeUpdate("delete from elvovia.evo_medimages where seriesRef=" + ser.getUID());
					stmt.executeUpdate("delete from elvovia.evo_medimageseries where jfxuid=" + ser.getUID());
				}
			} catch (SQLException ex) {
				// SQL failures are only logged, so the parent removal at the end still runs.
				cont.logException(ex);
			} finally {
				try {
					conn.close();
				} catch (Exception ex) {
					cont.logException(ex);
				}
			}
		}
		super.onBeforeRemove(cont);
	}
	
	
	
	/**
	 * Regenerates the thumbnail of each image series in turn.
	 */
	public void updateSeries(NoahContext cont) throws NoahException {
		EntityFindSet set = getImageSeries(cont).getEntities(cont, 10);
		int sz = set.getSize();
		for (int i = 1; i <= sz; i++) {
			PtsMedicalImageSeries ser = (PtsMedicalImageSeries)set.getEntityAt(cont, i);
			ser.updateThumbnail(cont);
		}
	}


	
	/**
	 * The patient is transferred first, then the modality and project when they are present. An
	 * origin is saved when none exists, and the server name is resolved. The server examination
	 * with the same examID is then updated, or a new one is cloned. The diagnosis text follows,
	 * the examination is stored, and each series is transferred into the stored copy.
	 */
	public PtsImagingExamination transfer(NoahContext clientContext, NoahContext serverContext,
			ProgressReporter pr) throws NoahException {
		EntityBase serverBase = EntitiesSetup.getPtsBase(serverContext);
		EntityCollection colexam = serverBase.getEntityCollection(serverContext, "pts.patients.Examinations");
		EntityCollection coltxt = serverBase.getEntityCollection(serverContext, "pts.patients.DiagnosisTexts");
		EntityCollection colstates = serverBase.getEntityCollection(serverContext, "pts.patients.ExamStates");
		serverBase.getEntityCollection(serverContext, "pts.parameters.Projects");
		
		PtsPatient targetPrs = getPatient(clientContext).transfer(clientContext, serverContext, pr, false);
		
		PtsModality targetModality = null;
		if (getModality(clientContext) != null) {
			targetModality = getModality(clientContext).transfer(clientContext, serverContext);
		}
		
		PtsProject targetProject = null;
		if (getProject(clientContext) != null) {
			targetProject = getProject(clientContext).transfer(clientContext, serverContext);
		}
		EntityRef ref = null;
		if (getOrigin(clientContext) == null || getOrigin(clientContext).isNull()) {
			saveOrigin(clientContext);
		}
		
		PtsServerName targetName = PtsServerName.getServerName(clientContext, serverContext, this);
		
		ref = getOrigin(clientContext);
		PtsImagingExamination exam = (PtsImagingExamination)AbstractEntity.findEntity(serverContext, colexam, "examID", 
				getExamID());
		
		
		PtsImagingExamination targetExam = null;
		// Because of the trailing "|| exam != null", any server examination with the same examID
		// is reused, whether or not its origin matches.
		if ((exam != null && ref.sameOriginWith(serverContext, exam.getOrigin(serverContext))) || exam != null) {
			targetExam = exam;
			targetExam.setState(serverContext, getState(clientContext), false);
			targetExam.setPatient(serverContext, targetPrs);
			targetExam.setModality(serverContext, targetModality);
			targetExam.setProject(serverContext, targetProject);
		} else {
			// In the clone, every reference copied from the client side is cleared. Only the
			// patient, modality, project and state are then set from server-side entities, with
			// the state found by its code.
			targetExam = (PtsImagingExamination)AbstractEntity.deepClone(this, colexam);
			
			targetExam.setClinic(serverContext, null);
			targetExam.setRequestingDoctor(serverContext, null);
			targetExam.setFirstDiagnosingDoctor(serverContext, null);
			targetExam.setMedicalPhysisist(serverContext, null);
			targetExam.setOperator(serverContext, null);
			
			targetExam.setModality(serverContext, null, false);
			targetExam.setCategory(serverContext, null, false);
			targetExam.setSubCategory(serverContext, null);
					
			targetExam.setBodyPart(serverContext, null);
			targetExam.setOrgan(serverContext, null);
			targetExam.setDisease(serverContext, null);
			targetExam.setVoiceDiagnosis(serverContext, null);
			targetExam.setInsurance(serverContext, null);
			targetExam.setExamPrice(serverContext, null);
			
			
			targetExam.setPatient(serverContext, targetPrs);
			targetExam.setModality(serverContext, targetModality);
			targetExam.setProject(serverContext, targetProject);
			PtsExamState targetState = (PtsExamState)AbstractEntity.findEntity(serverContext, colstates, "code",
					getState(clientContext).getCode(clientContext));
			targetExam.setState(serverContext,targetState, false);
		}
		// When the client has no diagnosis text, the target's text is cleared. Otherwise the
		// target's existing text is reused, or a new one is made. The client text is copied in and
		// stored, and the stored instance is attached.
		PtsDiagnosisText diagtext = getDiagnosisText(clientContext);
		PtsDiagnosisText diagResultText = targetExam.getDiagnosisText(serverContext);
		
		if (diagtext == null) {
			targetExam.setDiagnosisText(serverContext, null);
		} else {
			if (diagResultText == null) {
				diagResultText = new PtsDiagnosisText(serverContext, coltxt);
			} 
			diagResultText.setText(diagtext.getText());
			Entity entxt = coltxt.getEntity(serverContext, coltxt.putEntity(serverContext, diagResultText));
			targetExam.setDiagnosisText(serverContext, (PtsDiagnosisText)entxt);
		}
		targetExam.setTransferedFrom(serverContext, targetName);
		// The stored entity is read back, so the series below attach to the server copy rather
		// than to the unsaved target.
		exam = (PtsImagingExamination)colexam.getEntity(serverContext, colexam.putEntity(serverContext, 
				targetExam, false, 0));
	
		// Series are sent one at a time, and progress is reported as "series: i/n", for example
		// "series: 2/5".
		EntityFindSet serSet = getImageSeries(clientContext).getEntities(clientContext, 10);
		for (int i = 1; i <= serSet.getSize(); i++) {
			PtsMedicalImageSeries ser = (PtsMedicalImageSeries)serSet.getEntityAt(clientContext, i);
			pr.reportSubProgressMessage("series: " + i + "/" + serSet.getSize());
			ser.transfer(clientContext, exam, serverContext);
		}
		return exam;
	}

}
