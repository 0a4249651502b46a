/*
 * Opens the entity view for the selected row of a collection view. When the view's spec asks for
 * auditing, it also records an audit entry for that entity on the server. run does nothing, so all
 * the work happens in refreshViews, and any exception there is logged through the Noah context.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public class ViewEntityButton extends CollectionTaskButton
{
    private static final long serialVersionUID = -6540153830489635597L;
    
    
    @Override
    public void run(ClientTaskExecutionContext executionContext) throws NoahException { }
    
    @Override
    public void refreshViews(ClientTaskExecutionContext executionContext)
    {
        InfoView infoView = executionContext.getViewContext();    
        NoahContext noah = executionContext.getNoahContext();
        try
        {
            Entity selectedEntity = ((CollectionView) infoView).getSelectedEntity();

            if (selectedEntity != null)
            {
                // isPop is true only when the view's container position is above 0: position 0
                // gives false, position 1 gives true.
                boolean isPop = (infoView.getContainerPos() > 0);
                ((CollectionView) infoView).showEntityView(selectedEntity, "entityview.ViewEntity",isPop);
            }  
            // The audit record is written after the entity view is opened, and it passes the
            // collection's title along with the entity.
            if (((CollectionViewSpec) infoView.getSpec()).hasAuditableView())
            {
                PtsAuditRecord.createServerSide(noah, 8, null, selectedEntity, selectedEntity.getCollection().getTitle());
            }

        
        }
        catch (Exception e)
        {
            noah.logException(e);
        }    
    }
    
    @Override
    public void refreshElementStatus(ActionElement element, InfoView view)
    {
        element.setEnabled(((CollectionView) view).isAnyRowSelected());
    }

}
