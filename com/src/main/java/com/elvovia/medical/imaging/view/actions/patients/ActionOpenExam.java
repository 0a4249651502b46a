/*
 * Ribbon action that opens an edit view of the examination resolved by
 * AbstractPatientsAction.getExamination. It takes the entity view spec for PtsImagingExamination
 * from the "pts.patients.Examinations" collection spec. The dialog is opened on a later
 * event-queue turn, and the previously current view is activated again afterwards. The action is
 * enabled only while an examination can be resolved.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ActionOpenExam extends AbstractPatientsAction
{
	public final static String NAME = "Imaging.Patients.OpenExam";

	public ActionOpenExam(UITheme theme, JImagingViewer viewer)
	{
		super(theme, viewer, NAME);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e)
	{
		final NoahContext ctx = viewer.getClientContext();
		final PtsImagingExamination exam = getExamination(ctx);
		if(exam == null)
			return;

		String title = StringDictionary.getInstance().getString("Dialog.Patient.title");
		final InfoViewDialog dialog = viewer.getInfoViewDialog(title);
		// Unlike ActionOpenDiagnosis, this has no try block, so an exception from the spec lookup
		// or cast leaves actionPerformed uncaught.
		CollectionViewSpec spec = (CollectionViewSpec) ClientSpecRepository.getInstance()
			.getViewSpec("pts.patients.Examinations");
		EntityViewSpec entitySpec = spec.getEntitySpec(PtsImagingExamination.class);
		final InfoViewsContents contents = new InfoViewsContents(entitySpec, "entityview.EditEntity", exam);
		
		// Saved before opening the dialog so that activateView can bring the same view back once
		// open returns.
		final JDockableView currentView = viewer.getCurrentView(); 
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dialog.open(null, contents);
				viewer.activateView(currentView);
			}
		});
	}

	/**
	 * Enabled exactly when getExamination resolves a non-null examination. Any lookup failure
	 * counts as disabled because it yields null.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		NoahContext ctx = viewer.getClientContext();

		PtsImagingExamination exam = getExamination(ctx);
		return exam != null;
	}
}
