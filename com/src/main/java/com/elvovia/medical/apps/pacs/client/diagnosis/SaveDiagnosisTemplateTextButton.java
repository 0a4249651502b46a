/*
 * Saves a diagnosis template's text from its text view, then rebinds the enclosing entity views to
 * the stored template. run writes the edited text into its PtsDiagnosisText entity and stores that
 * text in the DiagnosisTexts collection. It then links the stored copy to the template, stores the
 * template and keeps the returned UID in templateUID. refreshViews reads that field from the same
 * instance, so it acts only after a run that saved something.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

public class SaveDiagnosisTemplateTextButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = 8339337620141728565L;
	/**
	 * Long.MAX_VALUE marks "nothing saved"; any other value is the UID returned when the template
	 * was stored.
	 */
	long templateUID;

	public SaveDiagnosisTemplateTextButton() {
	}

	@Override
	public void run(ClientTaskExecutionContext ctx) throws NoahException {
		NoahContext noahctx = ctx.getNoahContext();
		TextView v = (TextView) ctx.getViewContext();
		TextViewSpec spec = (TextViewSpec) v.getSpec();

		// Reset on each run, so a run with no edits makes refreshViews do nothing instead of
		// reusing a UID from an earlier run.
		templateUID = Long.MAX_VALUE;

		if (v.isModified()) {
			PtsDiagnosisText diagnosisTextEntity = (PtsDiagnosisText) v.getInfoSource();
			spec.setTextContent(noahctx, diagnosisTextEntity, v.getTextContent());

			EntityView ev = (EntityView) v.getParentView();
			PtsDiagnosisTemplate entity = (PtsDiagnosisTemplate) ev.getEntity();
			EntityCollection dtColl = EntitiesSetup.getPtsBase(noahctx).getEntityCollection(noahctx,"pts.patients.DiagnosisTexts");
			diagnosisTextEntity.setDiagnosisTemplate(noahctx,entity);
			// putEntity returns the stored text's UID, and the text is read back by that UID so
			// the template is linked to the entity as held by the collection.
			PtsDiagnosisText dtE = (PtsDiagnosisText) dtColl.getEntity(noahctx, dtColl.putEntity(noahctx, diagnosisTextEntity));
			entity.setDiagnosisText(noahctx, dtE);
			templateUID = entity.getCollection().putEntity(noahctx,entity);

			// Cleared only after both entities are stored; if either put throws, the view stays
			// marked as modified.
			v.setIsModified(false);
		}
	}

	/**
	 * @param ctx ClientTaskExecutionContext
	 */
	public void refreshViews(ClientTaskExecutionContext ctx) {
		NoahContext noahctx = ctx.getNoahContext();
		InfoView v = ctx.getViewContext();
		InfoViewContainer container = v.getViewContainer();
		if (templateUID != Long.MAX_VALUE) {
			try {
				EntityView ev = (EntityView) v.getParentView();
				PtsDiagnosisTemplate entity = (PtsDiagnosisTemplate) ev.getEntity();
				PtsDiagnosisTemplate updEnt = (PtsDiagnosisTemplate) entity.getCollection().getEntity(noahctx, templateUID);
				ev.bindInfoSource(updEnt);

				ev = (EntityView) ev.getParentView();
				ev.bindInfoSource(updEnt);

				v.refresh(new RefreshEvent(v, RefreshEvent.UPDATE));
				container.requestViewFocusAt(v, 0);
			} catch (Exception ee) {
				noahctx.logException(ee);
			}
		}
	}
}
