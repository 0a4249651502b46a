/*
 * Lets the user choose a sort order for a collection view. run lists the fields of the view's
 * indexes and opens a sorting dialog on them, starting from the current sorting. It keeps the
 * dialog's result when the user confirms, and refreshViews then applies that sorting to the view.
 * The fields confirmed and sorting carry the result from run to refreshViews.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.find.EntityCollectionSorting;

import javax.swing.SwingUtilities;

public class SortingButton extends DefaultClientTaskButton
{
    private static final long serialVersionUID = -7739539764986239080L;
    
    boolean confirmed;
    EntityCollectionSorting sorting;
    
    @Override
    public void run(ClientTaskExecutionContext executionContext) throws NoahException
    {
        final NoahContext ctx = executionContext.getNoahContext();
        final CollectionView sortingView = (CollectionView) executionContext.getViewContext();
        // Only indexed fields are offered, one per index spec and in the same order; for indexes
        // on name and date, the dialog gets {name, date}.
        EntityCollectionIndexSpec[] indexes = sortingView.getIndexes();

        int len = indexes.length;
        final String[] sortingFields = new String[len];
        
        for (int index = 0; index < len; index++)
            sortingFields[index] = indexes[index].getField();

        EntityCollection collection = (EntityCollection) sortingView.getInfoSource();            
        StringBuilder builder = new StringBuilder();
        builder.append(StringDictionary.getInstance().getString("Dialog.SortEntities.title"));
        builder.append(" ");
        builder.append( collection.getTitle() );
        String title = builder.toString();
        
        final SortingDialog dialog = sortingView.getViewContainer().getClientFrame().getSortingDialog(title);
        try 
        {
            // Opens the dialog on the event dispatch thread and waits for open to return before
            // its confirmed state is read. Errors inside open are logged through the Noah context,
            // and errors from invokeAndWait itself are ignored.
            SwingUtilities.invokeAndWait(  new Runnable() 
            {
                public void run() 
                {
                    try
                    {
                        dialog.open(sortingView, sortingFields, sortingView.getSorting());
                    }
                    catch (Exception e)
                    {
                        ctx.logException(e);
                    }
                } 
            });
        }
        catch (Exception e) { }
    
        confirmed = dialog.isConfirmed();
        // A cancel leaves sorting as it was, but refreshViews ignores it because confirmed is
        // false.
        if(confirmed)
            sorting = dialog.getSorting();
    }
    
    @Override
    public void refreshViews(ClientTaskExecutionContext executionContext)
    {
        CollectionView collectionView = (CollectionView) executionContext.getViewContext();
        if(confirmed)
            collectionView.setSorting(sorting);
    }
    
    @Override
    public void refreshElementStatus(ActionElement element, InfoView view)
    {
        // Enabled whenever the view reports an index array, even an empty one.
        element.setEnabled(((CollectionView) view).getIndexes() != null);
    }
}
