/*
 * Image exporter that writes no files and instead sends each exported series to a chosen modality.
 * Its parameter form has three rows: name, author and a modality picker whose choices come from
 * the modalities collection view. For each series it submits a server task carrying a reference to
 * the examination, the series UID and the modality reference, and the server's "Dicom" service
 * performs the send. It runs as a background job, and single-image export does nothing.
 */
package com.elvovia.medical.apps.pacs.client.images;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.exporters.AbstractImageExporter;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.io.File;

public class DicomSendImageExporter extends AbstractImageExporter {

	private static final long serialVersionUID = 200818549491689492L;

	public DicomSendImageExporter(NoahContext context) throws NoahException {
		super(context, "DICOM Send", "Sampleco");
	}
	
	public PtsModality getModality(NoahContext ctx) throws NoahException {
		// Resolves the modality picked in the parameter form through modalityRef using the given
		// context.
		return this.modalityRef.get(ctx);
	}

	public void setModality(NoahContext ctx, PtsModality value) throws NoahException {
		this.modalityRef.set(ctx, value);
	}	


	protected void defineParameters(String groupID) {
		
		// Three rows by one column; the fields below go to rows 1, 2 and 3 of the single column.
		setParameterViewGrid(3, 1);

		Class<?> clazz = getClass();

		// add description parameter field
		StringFieldSpec descriptionSpec = new StringFieldSpec(groupID, clazz, "name");
		descriptionSpec.setWidth(40);
		defineParameterView(descriptionSpec, 1, 1);

		StringFieldSpec authorSpec = new StringFieldSpec(groupID, clazz, "author");
		authorSpec.setWidth(60);
		defineParameterView(authorSpec, 2, 1);

		CollectionViewSpec modalitiesViewSpec = 
				(CollectionViewSpec) ClientSpecRepository.getInstance().getViewSpec("pts.equipment.Modalities");
		
		// Binds to the "modality" property that getModality and setModality back, with its choices
		// listed from the modalities view spec.
		OptionsFieldSpec modalityFieldSpec = new OptionsFieldSpec(groupID, clazz, 
				"modality", modalitiesViewSpec, "name", "name", 10, false);
		defineParameterView(modalityFieldSpec, 3, 1);
	}	
	
	@Override
	public EntityBase getEntityBase(NoahContext ctx) throws NoahException {
		return EntitiesSetup.getPtsBase(ctx);
	}
	
	@Override
	protected boolean requiresExportDirectory() {
		return false;
	}
	
	@Override
	protected void exportImageSeries(ClientJobExecutionContext jobCtx, ImageSeries series, File seriesDirectory) throws NoahException {
		

		NoahContext ctx = jobCtx.getNoahContext();
		// The examination comes from the parent view's info source; any other source type throws
		// ClassCastException.
		PtsImagingExamination exam = (PtsImagingExamination) jobCtx.getViewContext().getParentView()
				.getInfoSource();

		// Only the series UID travels to the server together with the two entity references, and
		// seriesDirectory is not used.
		String seriesUID = series.getInstanceUID();

		// send the series to the selected modality on the server
		ctx.executeServerTask(new SendTask(new EntityRef<PtsImagingExamination>(ctx, exam),
				seriesUID, modalityRef));
	}

	@Override
	protected void exportImage(JImagingViewer viewer, ImageModel model, File targetFile, int frameNo,
			ProgressReporter progressReporter) throws NoahException {

		// single images are not exported; whole series are sent instead
	}

	@Override
	public boolean isBackgroundJob() {
		// Returning true marks the export as a background job.
		return true;
	}
	
	/**
	 * Starts empty and is filled through setModality; the same reference object is handed to each
	 * SendTask.
	 */
	EntityRef<PtsModality> modalityRef = new EntityRef<PtsModality>();
	
	/**
	 * Server-side task that sends one series to the referenced modality through the "Dicom"
	 * service.
	 */
	static class SendTask implements ApplicationServerTask {

		private static final long serialVersionUID = 1282353750946318085L;
		
		SendTask(EntityRef<PtsImagingExamination> examRef, String seriesUID, 
				EntityRef<PtsModality> modalityRef) {
			this.examRef = examRef;
			this.seriesUID = seriesUID;
			this.modalityRef = modalityRef;
		}

		@Override
		public Object execute(NoahContext ctx) throws NoahException {

			DicomServerService service = (DicomServerService) ctx.getNode().getService(
					"Dicom");

			// Sends the series named by seriesUID within the referenced examination to the
			// referenced modality.
			service.sendStudy(ctx, examRef, seriesUID, modalityRef);
			return null;
		}
		
		@Override
		public int getExecutionTimeoutSecs() {
			return 0;
		}
		
		EntityRef<PtsImagingExamination> examRef;
		String seriesUID;
		
		EntityRef<PtsModality> modalityRef;
	}
}
