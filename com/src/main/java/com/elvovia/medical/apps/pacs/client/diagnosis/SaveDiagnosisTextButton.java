/*
 * Saves an examination's diagnosis text, both from its own button and, through the static save
 * method, from the diagnosis dialog's close listener. save stores the text entity and links the
 * stored copy to the examination. It then stores the examination, takes a text snapshot and writes
 * an audit record.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

public class SaveDiagnosisTextButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = 8339337620141728565L;

	public SaveDiagnosisTextButton() {
	}

	@Override
	public void run(ClientTaskExecutionContext ctx) throws NoahException {
		NoahContext noahctx = ctx.getNoahContext();
		TextView v = (TextView) ctx.getViewContext();
		save(noahctx,v);
	}

	/**
	 * Unlike the template button, no modified check is made here: each call stores the text and
	 * writes an audit record, even when nothing changed.
	 */
	public static void save(NoahContext noahctx, TextView v) throws NoahException{
		TextViewSpec spec = (TextViewSpec) v.getSpec();

            PtsDiagnosisText diagnosisTextEntity = (PtsDiagnosisText) v.getInfoSource();
            spec.setTextContent(noahctx, diagnosisTextEntity, v.getTextContent());

            EntityView ev = (EntityView) v.getParentView();
            PtsExamination entity = (PtsExamination) ev.getEntity();
            EntityCollection dtColl = EntitiesSetup.getPtsBase(noahctx).getEntityCollection(noahctx,"pts.patients.DiagnosisTexts");
            diagnosisTextEntity.setExamination(noahctx,entity);
            PtsDiagnosisText dtE = (PtsDiagnosisText) dtColl.getEntity(noahctx, dtColl.putEntity(noahctx, diagnosisTextEntity));
            entity.setDiagnosisText(noahctx, dtE);
            entity.getCollection().putEntity(noahctx,entity);
            // The snapshot is taken only after both puts, so the dialog's close check then sees
            // the saved content as unchanged; if a put throws, the old snapshot stays and closing
            // still prompts.
            v.saveTextSnapshot();
			PtsAuditRecord.createServerSide(noahctx,
																		2,
																		null,
							dtE.getAuditSummary(noahctx),
							dtColl.getTitle());
	}

	public void refreshViews(ClientTaskExecutionContext ctx) {
	}
}
