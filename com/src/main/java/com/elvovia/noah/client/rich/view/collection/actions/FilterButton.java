/*
 * Lets the user edit the filter of a collection view. run takes one filterable field per index of
 * the view and opens the filter dialog on the event dispatch thread with those fields and the
 * current filter. It waits for the dialog, then stores the confirmation and, if confirmed, the new
 * filter. refreshViews, run after it, applies that filter only when confirmed. The button is
 * enabled whenever the view returns an index array, even an empty one.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;

import javax.swing.SwingUtilities;

public class FilterButton extends DefaultClientTaskButton {
	private static final long serialVersionUID = 6116092132580298893L;
	/**
	 * Outcome of the last dialog, passed from run to refreshViews.
	 */
	boolean confirmed;
	/**
	 * Filter chosen in the last confirmed dialog; a cancelled dialog leaves the older value, which
	 * is then not applied.
	 */
	CollectionViewFilter filter;
	
	@Override
	public void run(final ClientTaskExecutionContext context) throws NoahException {
		final NoahContext ctx = context.getNoahContext();
		final CollectionView filterView = (CollectionView)context.getViewContext();
		
		// One field name per index, in index order: indexes on "name" and "date" give {"name",
		// "date"}. refreshElementStatus disables the button when getIndexes is null, so this loop
		// expects an array.
		EntityCollectionIndexSpec[] indexes = filterView.getIndexes();
        int length = indexes.length;
        String[] filterFields = new String[length];
        for (int i = 0; i < length; i++) {
        	filterFields[i] = indexes[i].getField();
        }
		
		StringDictionary dict = StringDictionary.getInstance();
		// The localized title and the collection title are joined by a space; the cast needs the
		// view's info source to be an EntityCollection.
		String title = dict.getString("Dialog.FilterEntities.title") + " " +
						((EntityCollection)filterView.getInfoSource()).getTitle();
		final FilterDialog dialog = filterView.getViewContainer().
							getClientFrame().getFilterDialog(title);

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try{
						dialog.open(filterView, filterFields, filterView.getFilter());
					}catch(Exception e){
						ctx.logException(e);
					}
	          	}
			});
		} catch (Exception exception) { }	
		
		// Read after invokeAndWait has returned, so the dialog code has finished.
		confirmed = dialog.isConfirmed();

		if (confirmed) {
			filter = dialog.getFilter();
		}
	}
	
	@Override
	public void refreshViews(ClientTaskExecutionContext context) {
		CollectionView view = (CollectionView)context.getViewContext();

		if (confirmed) {
			view.setFilter(filter);
		}
	}

	@Override
	public void refreshElementStatus (ActionElement element, InfoView view) {
		EntityCollectionIndexSpec[] indexes = ((CollectionView)view).getIndexes();
		// Only a null index array disables filtering; an empty array still enables it.
		element.setEnabled(indexes != null);		
	}
}
