/*
 * Ribbon action that opens the diagnosis editor for the examination resolved by
 * AbstractPatientsAction.getExamination. The dialog is made non-modal and opened on a later
 * event-queue turn, and the view that was current beforehand is then activated again. The action
 * is enabled only while an examination can be resolved.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.client.diagnosis.ShowDiagnosisButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class ActionOpenDiagnosis extends AbstractPatientsAction
{
	public final static String NAME = "Imaging.Patients.OpenDiagnosis";

	public ActionOpenDiagnosis(UITheme theme, JImagingViewer viewer)
	{
		super(theme, viewer, NAME);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e)
	{
		final NoahContext ctx = viewer.getClientContext();
		// Resolved before any dialog is built, so a missing examination silently does nothing.
		final PtsImagingExamination exam = getExamination(ctx);
		if(exam == null)
			return;

		try
		{
			String title = StringDictionary.getInstance().getString("Dialog.Diagnosis.title");
			// The InfoViewDialog is cast to JDialog on the next line to turn modality off, which
			// assumes the viewer returns a JDialog subclass.
			final InfoViewDialog dialog = viewer.getInfoViewDialog(title);
			((JDialog) dialog).setModal(false);
			final InfoViewsContents contents = new InfoViewsContents(null,
				ShowDiagnosisButton.getDiagnosisViewSpec(ctx, exam), "entityview.EditEntity", exam);
			// Captured now, because opening the dialog can change the viewer's current view.
			// activateView restores it after open.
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
		catch(Exception ex)
		{
			ctx.logException(ex);
		}
	}

	/**
	 * Runs the full resolution chain on each enabled check, including entity lookups with
	 * exceptions logged.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		NoahContext ctx = viewer.getClientContext();
		PtsImagingExamination exam = getExamination(ctx);
		return exam != null;
	}
}
