/*
 * Lets the user filter a collection view on one column. run opens a search dialog that starts from
 * the column's current filter value and stores the user's choice in confirmed and value.
 * refreshViews then adds or removes that column's field filter. The button is enabled only when a
 * selected column has an index in the collection.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;

import javax.swing.SwingUtilities;

public class SearchButton extends DefaultClientTaskButton
{
    private static final long serialVersionUID = 1699344890084967263L;
    
    /**
     * Fixed by the one-argument constructor, otherwise read from the view's selected column on
     * each run.
     */
    String fieldName;
    /**
     * Null after a cancelled or failed dialog, and after a confirmed dialog that returned no
     * value.
     */
    Object value;
    boolean confirmed;
    boolean predefined;
    
    
    public SearchButton(String fieldName)
    {
        this.fieldName = fieldName;
        this.confirmed = false;
        this.value = null;
        predefined = true;
    }
    
    public SearchButton()
    {
        this.fieldName = null;
        this.confirmed = false;
        this.value = null;
        predefined = false;
    }
    
    @Override
    public void run(ClientTaskExecutionContext executionContext) throws NoahException
    {
        CollectionView view = (CollectionView) executionContext.getViewContext();
        // With no column selected, fieldName becomes null, so run returns here and refreshViews
        // skips as well.
        if(!predefined)
            fieldName = view.getSelectedFieldName();
        if(fieldName == null)
            return;

        Object currentValue = null;
        CollectionViewFilter filter = view.getFilter();
        if(filter != null)
            currentValue = filter.getFieldFilterValue(fieldName);

        EntityCollection collection = (EntityCollection) view.getInfoSource();            
        StringBuilder builder = new StringBuilder();
        builder.append(StringDictionary.getInstance().getString("Dialog.SearchEntities.title"));
        builder.append(" ");
        builder.append( collection.getTitle() );
        String title = builder.toString();
        
        final SearchDialog dialog = view.getViewContainer().getClientFrame().getSearchDialog(title);
        // A final copy is needed because the anonymous Runnable cannot capture currentValue, which
        // is reassigned above.
        final Object currentValue1 = currentValue;
        try 
        {
            // Runs the dialog on the event dispatch thread and blocks until open returns. run must
            // not be called on that thread, because invokeAndWait throws there.
            SwingUtilities.invokeAndWait( new Runnable() { public void run() { dialog.open(view, fieldName, currentValue1); } } );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure counts as a cancel, so the filter stays as it was.
            confirmed = false;
            value = null;
            return;
        }
    
        confirmed = dialog.isConfirmed();
        if(confirmed)
            value = dialog.getValue();
        else
            value = null;
        
    }
    
    @Override
    public void refreshViews(ClientTaskExecutionContext executionContext)
    {
        InfoView view = executionContext.getViewContext();
        if(fieldName != null && confirmed)
        {
            // A confirmed value adds the filter, a confirmed null removes it, and a cancel changes
            // nothing.
            if(value != null)
                ((CollectionView) view).addFieldFilter(fieldName, value);
            else
                ((CollectionView) view).removeFieldFilter(fieldName);
        }
    }
    
    @Override
    public void refreshElementStatus(ActionElement element, InfoView infoView)
    {
        boolean shouldEnable = false;
        CollectionView view = (CollectionView) infoView;

        if(view.isAnyRowSelected())
        {
            // if a column of interest is selected and there is an index on that column
            // enable this action, otherwise disable it.
            String fieldName = view.getSelectedFieldName();
            // The fieldName checked here is a local that hides the field, so status checks never
            // change the column that run uses.
            if (fieldName != null)
            {
                EntityCollection collection = view.getEntityCollection();
                NoahContext context = infoView.getViewContainer().getClientFrame().getClientContext();
                try
                {
                    // Any exception here leaves the button disabled.
                    shouldEnable = collection.hasIndexOn(context, fieldName);
                }
                catch (Exception e)
                {
                }
            }
        }

        element.setEnabled( shouldEnable );        
    }
}
