/*
 * Lets the user pick a diagnosis template from a selection dialog and appends its diagnosis text
 * to the text view the task runs in. run loads the template list from the
 * "pts.patients.InsertDiagnosisTemplates" collection spec, then opens the dialog and appends the
 * chosen text, all on the Swing event thread. refreshViews sends an UPDATE refresh to the same
 * view. refreshElementStatus enables the button only in the text view's edit mode.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import javax.swing.SwingUtilities;

public class ImportTemplateButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = -933327382157203043L;
    
    public String getName() {
        return "ImportTemplate";
    }
        
    public void run(ClientTaskExecutionContext context) throws NoahException {
        final NoahContext ctx = context.getNoahContext();
        // The view context must be a TextView; any other view makes this cast throw before the
        // dialog is built.
        final TextView tv = (TextView)context.getViewContext();
        String title = StringDictionary.getInstance().getString("Dialog.ImportTemplate.title");
        final EntitySelectionDialog dialog = tv.getViewContainer().getClientFrame().getSelectionDialog(title);
        
        try {
            // invokeAndWait runs the dialog work on the event thread and blocks this task thread
            // until it finishes; an interruption or any exception escaping the runnable is logged
            // by the outer catch.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    InfoViewsContents contents = null;
                    try {                   
                        CollectionViewSpec spec = (CollectionViewSpec)ClientSpecRepository.getInstance().getViewSpec(
                                "pts.patients.InsertDiagnosisTemplates");
                        contents = new InfoViewsContents(spec, "collectionview.Select");
                        contents.setInfoSource(spec.getEntityCollection(ctx));

                    } catch (Exception e) {
                        ctx.logException(e);
                    }
                    // If loading the spec or its collection failed, contents stays null and no
                    // dialog opens.
                    if (contents != null) {                
                        dialog.open(tv, contents);                
                        PtsDiagnosisTemplate c = (PtsDiagnosisTemplate) dialog.getSelectedEntity();
                        // A null selection leaves the text unchanged.
                        if (c != null) {                   
                            try {
                                tv.appendText(c.getDiagnosisText(ctx).getText());
                            } catch (Exception e) {
                                ctx.logException(e);
                            }
                        }
                    }
                }
            });    
                   
        } catch (Exception e) {
            ctx.logException(e);    
        }    
    }
     
    public void refreshViews(ClientTaskExecutionContext context) {
        InfoView infoView = context.getViewContext();
        infoView.refresh(new RefreshEvent(infoView, RefreshEvent.UPDATE)); 
    }
       
    public void refreshElementStatus(ActionElement element, InfoView view) {
        // Any mode other than "textview.Edit" disables the button.
        element.setEnabled(view.getCurrentModeSpec().getModeName().equals("textview.Edit"));
    }

}
