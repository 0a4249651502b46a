/*
 * Base for patient-related ribbon actions. It keeps the viewer and resolves the examination or
 * patient the user is working on from the current dockable view. For an image view panel, the
 * chain runs from the selected image view to its series, the series entity, the examination, and
 * finally the patient. For a patient view, the patient view's own selection is used. Resolution
 * failures and unmatched view types yield null, and exceptions are logged.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;

public abstract class AbstractPatientsAction extends AbstractRibbonActionModel
{
	protected JImagingViewer viewer;

	public AbstractPatientsAction(UITheme theme, JImagingViewer viewer, String name)
	{
		super(theme, name, name);
		this.viewer = viewer;
	}

	/**
	 * Returns the selection's current view only when it belongs to the given panel. A selection
	 * left over from another panel therefore gives null.
	 */
	protected JImageView getSelectedView(JImageViewPanel panel)
	{
		JImageView view = viewer.getContentSelection().getCurrentView();
		if(view == null)
			return null;
		if(view.getViewPanel() != panel)
			return null;
		return view;
	}

	/**
	 * Each step of the chain may be null and short-circuits to a null result. Any other current
	 * view type leaves exam null.
	 */
	protected PtsImagingExamination getExamination(NoahContext ctx)
	{
		PtsImagingExamination exam = null;
		try
		{
			JDockableView view = viewer.getCurrentView();
			if(view instanceof JImageViewPanel)
			{
				JImageViewPanel imgView = (JImageViewPanel) view;
				JImageView jView = getSelectedView(imgView);
				if(jView == null)
					return null;
					
				ImageSeries series = jView.getSeries();
				// getSeriesEntity and getExamination take the context, and an exception from
				// either is caught below and logged.
				PtsMedicalImageSeries entity = (series != null ? series.getSeriesEntity(ctx) : null);
				exam = (entity != null ? entity.getExamination(ctx) : null);
			}
			else if(view instanceof JPatientView)
			{
				JPatientView patView = (JPatientView) view;
				exam = patView.getSelectedExam();
			}
		}
		catch(Exception e)
		{
			ctx.logException(e);
		}
		return exam;
	}
	
	/**
	 * Follows the same chain as getExamination with one more step from examination to patient. For
	 * a patient view it uses the view's patient directly rather than the selected exam.
	 */
	protected PtsPatient getPatient(NoahContext ctx)
	{
		PtsPatient patient = null;
		try
		{
			JDockableView view = viewer.getCurrentView();
			if(view instanceof JImageViewPanel)
			{
				JImageViewPanel imgView = (JImageViewPanel) view;
				JImageView jView = getSelectedView(imgView);
				if(jView == null)
					return null;
					
				ImageSeries series = jView.getSeries();
				PtsMedicalImageSeries entity = (series != null ? series.getSeriesEntity(ctx) : null);
				PtsImagingExamination exam = (entity != null ? entity.getExamination(ctx) : null);
				patient = (exam != null ? exam.getPatient(ctx) : null);
			}
			else if(view instanceof JPatientView)
			{
				JPatientView patView = (JPatientView) view;
				patient = patView.getPatient();
			}
		}
		catch(Exception e)
		{
			ctx.logException(e);
		}
		return patient;
	}
}
