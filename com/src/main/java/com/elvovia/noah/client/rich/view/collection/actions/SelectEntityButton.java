/*
 * Hands the selected rows of a collection view to the entity selection dialog that hosts the view,
 * then closes that dialog. The button is enabled only while a row is selected.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.common.NoahException;

public class SelectEntityButton extends DefaultClientTaskButton
{
    private static final long serialVersionUID = 4223494423329478246L;
    
    @Override
    public void run(ClientTaskExecutionContext executionContext) throws NoahException
    {
        InfoView infoView = executionContext.getViewContext();
        // The view's client frame must be an EntitySelectionDialog, otherwise this cast throws
        // ClassCastException.
        EntitySelectionDialog dialog = (EntitySelectionDialog) infoView.getViewContainer().getClientFrame();
        
        // A single-selection dialog gets only the one selected entity; a multiple-selection dialog
        // gets the whole selection.
        if(!dialog.allowsMultipleSelections())
            dialog.setSelectedEntity(((CollectionView) infoView).getSelectedEntity());
        else
            dialog.setSelectedEntities(((CollectionView) infoView).getSelectedEntities());
        dialog.closeDialog();
    }
    
    @Override
    public void refreshElementStatus(ActionElement element, InfoView infoView)
    {
        element.setEnabled(((CollectionView) infoView).isAnyRowSelected());
    }
}
