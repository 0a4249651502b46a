/*
 * Ribbon action that lets the user pick any number of patients from the "pts.patients.Patients"
 * collection in a selection dialog, then asks the viewer to load them. Like ActionLoadExam, it
 * opens the dialog on a later event-queue turn, logs a NoahException, and is always enabled.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ActionLoadPatient extends AbstractPatientsAction
{
	public final static String NAME = "Imaging.Patients.LoadPatient";

	public ActionLoadPatient(UITheme theme, JImagingViewer viewer)
	{
		super(theme, viewer, NAME);
		// This repeats the assignment already made by the superclass constructor.
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e)
	{
		final NoahContext ctx = viewer.getClientContext();
		// Deferred so the dialog opens only after the triggering event has been handled.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					ArrayList<PtsPatient> patients = getPatientsForLoading(ctx);
					// Nothing is loaded when the dialog yields a null selection.
					if(patients != null)
						viewer.loadPatients(patients);
				}
				catch (NoahException ex)
				{
					ctx.logException(ex);
				}
			}
		});
	}
	
	/**
	 * Collection and view spec both come from "pts.patients.Patients". Each returned entity is
	 * cast to PtsPatient, and a ClassCastException would escape the NoahException catch in
	 * actionPerformed.
	 */
	protected ArrayList<PtsPatient> getPatientsForLoading(NoahContext ctx)
		throws NoahException
	{
		String title = StringDictionary.getInstance().getString("Dialog.LoadPatient.title");
		EntitySelectionDialog dialog = viewer.getSelectionDialog(title, true);

		CollectionViewSpec viewSpec = (CollectionViewSpec) ClientSpecRepository.getInstance().
			getViewSpec("pts.patients.Patients");
		InfoViewsContents contents = new InfoViewsContents(viewSpec, "collectionview.Select");
		contents.setInfoSource(viewSpec.getEntityCollection(ctx));
		dialog.open(null, contents);
		Entity[] selected = dialog.getSelectedEntities();
		// A null array gives null. An empty array gives an empty list, which is still handed to
		// loadPatients.
		if(selected != null)
		{
			ArrayList<PtsPatient> result = new ArrayList<PtsPatient>();
			for(int i = 0; i < selected.length; i++)
				result.add((PtsPatient) selected[i]);
			return result;
		}
		return null;
	}

	public boolean isEnabled(Dockable dockable)
	{
		return true;
	}
}
