/*
 * Opens a dialog that edits or shows a diagnosis template's text. The dialog spec is built on the
 * first run and kept in a static field shared by every instance. Each of its three entity modes
 * carries a text detail, and save in the Add and Edit modes goes through
 * SaveDiagnosisTemplateTextButton. After the task, refreshViews re-reads the template from its
 * collection and rebinds the view so it shows the stored data.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.text.TextViewModeSpec;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class ShowDiagnosisTemplateButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = -6623470248331193081L;
	/**
	 * Built on the first run and not rebuilt afterwards, so later runs reuse it whatever template
	 * is shown.
	 */
	static EntityViewSpec diagnosisTemplateEntityViewSpec = null;

	@Override
	public void run(ClientTaskExecutionContext ctx) throws NoahException {
		final InfoView v = ctx.getViewContext();
		String title = StringDictionary.getInstance().getString("Dialog.Diagnosis.title");
		final InfoViewDialog dialog = v.getViewContainer().getClientFrame().getInfoViewDialog(title);
		PtsDiagnosisTemplate entity = (PtsDiagnosisTemplate) v.getInfoSource();

		if(diagnosisTemplateEntityViewSpec == null){
			defineDiagnosisViewSpec(entity);
		}
        String modeName = v.getCurrentModeSpec().getModeName();
		final InfoViewsContents contents;
		// The current view's mode is passed on, so the dialog opens in the same mode as the view
		// it came from.
		contents = new InfoViewsContents(v,diagnosisTemplateEntityViewSpec, modeName, entity);
		try{
			// invokeAndWait makes run wait until the open call has returned on the event thread;
			// any exception it throws, including an interrupt, is only logged.
			SwingUtilities.invokeAndWait( new Runnable(){
				public void run(){
					// The dialog starts 50 pixels from the top-left and is 50 pixels smaller than
					// the screen, so its right and bottom edges meet the screen edges: a 1920x1080
					// screen gives (50, 50, 1870, 1030).
					int gap = 50;
					int w = v.getViewContainer().getClientFrame().getScreenWidth()-gap;
					int h = v.getViewContainer().getClientFrame().getScreenHeight()-gap;
					Rectangle rect = new Rectangle(gap,gap,w,h);
					dialog.open(v,contents,rect);
				}
			});
		}catch(Exception e){
			ctx.getNoahContext().logException(e);
		}
	}

	/**
	 *
	 * @param ctx ClientTaskExecutionContext
	 */
	public void refreshViews(ClientTaskExecutionContext ctx) {
		InfoView v = ctx.getViewContext();//EntityView
	    NoahContext noahctx = ctx.getNoahContext();
	    try {
			Entity entity = ((EntityView)v).getEntity();
			// Reading by UID fetches the stored entity, so the view shows what the save task
			// wrote; on failure the error is logged and the old binding stays.
			Entity updEnt = entity.getCollection().getEntity(noahctx,entity.getUID());
			((EntityView)v).bindInfoSource(updEnt);
	    } catch (Exception e) {
	    	noahctx.logException(e);
	    }
	}

	/**
	 * Empty, so nothing here enables or disables the button.
	 */
	public void refreshElementStatus(ActionElement be, InfoView v) {
	}

	protected void defineDiagnosisViewSpec(PtsDiagnosisTemplate diagnosisTemplateEntity)
		throws NoahException{
		// The modes must be added and the static field set before addDetails runs, since it looks
		// the modes up by name through that field.
		EntityViewSpec parentEntityViewSpec = new EntityViewSpec(
				"pts.patients.DiagnosisTemplate",null,PtsDiagnosisTemplate.class);
		//entity view spec
		EntityViewModeSpec entitySpecAE =
			new EntityViewModeSpec(parentEntityViewSpec,
				"entityview.EditEntity",
				0,
				0);
		parentEntityViewSpec.addModeSpec(entitySpecAE);
		// AddEntity is copied from EditEntity, and ViewEntity in turn from AddEntity.
		entitySpecAE =
			entitySpecAE.copy("entityview.AddEntity");
		parentEntityViewSpec.addModeSpec(entitySpecAE);
		EntityViewModeSpec entitySpec =
			entitySpecAE.copy("entityview.ViewEntity");
		parentEntityViewSpec.addModeSpec(entitySpec);
		diagnosisTemplateEntityViewSpec = parentEntityViewSpec;

		addDetails(diagnosisTemplateEntity);
	}

	protected void addDetails(PtsDiagnosisTemplate dEntity){
    	TextViewSpec textSpec;
    	TextViewModeSpec textModeSpec;

		//tab 1: diagnosis text
		//----New Entity mode..
		EntityViewModeSpec modeSpec = (EntityViewModeSpec) diagnosisTemplateEntityViewSpec.getModeSpec("entityview.AddEntity");
		String entityName = StringDictionary.getInstance().getString("Entity.pts.patients.Diagnosis");
		// The Add and Edit modes get identical editable text details with the template save
		// button; only the View mode below is read-only and keeps the default save action.
		textSpec = new TextViewSpec("pts.patients.DiagnosisTemplate",//entitySpecName
									 null, entityName,
									 "diagnosisText", "diagnosisTemplate",
									 "text");
    	textSpec.setEncoding("ISO8859-7");
    	textModeSpec = new TextViewModeSpec(textSpec,"textview.Edit");
        textModeSpec.getMainActionBar().replaceAction("SaveEntity",
        	new ActionButtonSpec("SaveEntity",SaveDiagnosisTemplateTextButton.class));
		textSpec.addModeSpec(textModeSpec);
		modeSpec.addDetail(textSpec);
		//----Edit Entity mode..
		modeSpec = (EntityViewModeSpec) diagnosisTemplateEntityViewSpec.getModeSpec("entityview.EditEntity");
		entityName = StringDictionary.getInstance().getString("Entity.pts.patients.Diagnosis");
		textSpec = new TextViewSpec("pts.patients.DiagnosisTemplate",//entitySpecName
									 null, entityName,
									 "diagnosisText", "diagnosisTemplate",
									 "text");
    	textSpec.setEncoding("ISO8859-7");
    	textModeSpec = new TextViewModeSpec(textSpec,"textview.Edit");
        textModeSpec.getMainActionBar().replaceAction("SaveEntity",
        	new ActionButtonSpec("SaveEntity",SaveDiagnosisTemplateTextButton.class));
		textSpec.addModeSpec(textModeSpec);
		modeSpec.addDetail(textSpec);

		//----View Entity mode..
		modeSpec = (EntityViewModeSpec) diagnosisTemplateEntityViewSpec.getModeSpec("entityview.ViewEntity");
		entityName = StringDictionary.getInstance().getString("Entity.pts.patients.Diagnosis");
		textSpec = new TextViewSpec("pts.patients.DiagnosisTemplate",//entitySpecName
									 null, entityName,
									 "diagnosisText", "diagnosisTemplate",
									 "text");
    	textSpec.setEncoding("ISO8859-7");
    	textModeSpec = new TextViewModeSpec(textSpec,"textview.View");
		textSpec.addModeSpec(textModeSpec);
		modeSpec.addDetail(textSpec);
	}

}
