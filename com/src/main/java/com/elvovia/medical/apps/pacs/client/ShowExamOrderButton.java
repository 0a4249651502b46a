/*
 * Opens the examination order of the exam that is selected in a list or shown in an entity view.
 * getUnderlyingExam finds the exam, and run fetches its order and opens it in an edit-mode dialog
 * on the Swing event thread. refreshViews then updates the originating view. When there is no exam
 * or no order, an alert is shown and no dialog opens.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;

import javax.swing.SwingUtilities;

/**
 * Opens a dialog with the examination order of the currently selected exam
 */
public class ShowExamOrderButton extends DefaultClientTaskButton
{
	private static final long serialVersionUID = 6417500567258704727L;

	@Override
	public void run( ClientTaskExecutionContext ctx ) throws NoahException
	{
		NoahContext ntx = ctx.getNoahContext();
		final InfoView view = ctx.getViewContext();
		StringDictionary sdic = StringDictionary.getInstance();
		String title = sdic.getString( "Dialog.ExaminationOrder.title" );
		// The dialog is fetched from the view's client frame before any exam check, so this lookup
		// happens even when run ends early with the alert.
		final InfoViewDialog dialog = view.getViewContainer().getClientFrame().getInfoViewDialog( title );

		PtsExamination exam = getUnderlyingExam( view );
		// exam is null when nothing suitable is selected; that case and an exam without an order
		// end in the same alert.
		PtsExaminationOrder order = exam != null ? exam.getExaminationOrder( ntx ) : null;

		if ( order == null )
		{
			ctx.getClientFrame().alert( "Messages.Error.NoExamOrder", null );
			return;
		}

		// The entity spec comes from the order collection view's spec for PtsExaminationOrder. The
		// dialog always opens in the edit mode named below, whatever mode the source view is in.
		EntityViewSpec spec = ( (CollectionViewSpec)( ClientSpecRepository.getInstance()
			.getViewSpec( "pts.patients.ExaminationOrders.collectionView" ) ) ).getEntitySpec( PtsExaminationOrder.class );
		String modeName = "entityview.EditEntity";
		final InfoViewsContents contents = new InfoViewsContents( view, spec, modeName, order );

		try
		{
			// invokeAndWait runs the open on the event dispatch thread and blocks this task until
			// it returns. An interruption, or an exception from open, is logged rather than
			// thrown.
			SwingUtilities.invokeAndWait( new Runnable()
			{
				@Override
				public void run()
				{
					dialog.open( view, contents );
				}
			} );
		}
		catch ( Exception e )
		{
			ntx.logException( e );
		}
	}

	@Override
	public void refreshViews( ClientTaskExecutionContext ctx )
	{
		InfoView view = ctx.getViewContext();
		view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE ) );
	}

	/**
	 * A collection view counts only when its collection holds exams and at least one row is
	 * selected, and then the first selected entity wins. An entity view counts when its entity is
	 * an exam or a subclass of one. Any exception is logged and gives null.
	 */
	private PtsExamination getUnderlyingExam( InfoView view )
	{
		NoahContext ntx = view.getContext();

		try
		{
			PtsExamination exam = null;

			if ( view instanceof CollectionView )
			{
				Class<?> eclass = ( (CollectionView)view ).getEntityCollection().getEntityClass();

				if ( PtsExamination.class.isAssignableFrom( eclass ) && ( (CollectionView)view ).getSelectedRowCount() > 0 )
				{
					Entity[] selectedEntities = ( (CollectionView)view ).getSelectedEntities();
					if ( selectedEntities != null && selectedEntities.length > 0 )
						exam = (PtsExamination)selectedEntities[0];
				}
			}
			else if ( view instanceof EntityView )
			{
				Entity entity = ( (EntityView)view ).getEntity();
				Class<?> eclass = entity.getClass();

				if ( PtsExamination.class.isAssignableFrom( eclass ) )
				{
					exam = (PtsExamination)entity;
				}
			}

			return exam;
		}
		catch ( Exception e )
		{
			ntx.logException( e );
			return null;
		}
	}

}
