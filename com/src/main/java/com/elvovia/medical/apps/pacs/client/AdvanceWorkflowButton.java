/*
 * Moves the examination behind the current view to its next workflow state, and keeps the button's
 * label, icon and enabled state matched to that next state. run finds the exam through
 * getUndrelyingExamination, asks WorkflowService for the next state, gets the user's confirmation
 * and stores the change, keeping the reloaded exam in examCache. refreshViews then refreshes this
 * view, its parent and any dialog opener, and updateParent re-binds entity views to the cached
 * exam.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.text.JTextView;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class AdvanceWorkflowButton extends DefaultClientTaskButton {

private static final long serialVersionUID = 2582713501111948137L;

final StringDictionary dict = StringDictionary.getInstance();
  
  /**
   * Holds the exam reloaded after the last successful advance. run resets it to null first, so it
   * stays null when nothing was stored, and updateParent then skips the re-bind.
   */
  PtsExamination examCache;    
  
  public String getName() {
    return "AdvanceWorkflow";
  }

  @Override
public void run(ClientTaskExecutionContext execCtx) throws NoahException {
    examCache=null;
    NoahContext ctx = execCtx.getNoahContext();    
    InfoView view = execCtx.getViewContext();
    ClientFrame clientFrame = view.getViewContainer().getClientFrame();
    
    // save any pending changes (if the view we are invoking from is not a table)
    if (!(view instanceof CollectionView)) {
      // Only a JTextView saves its pending edits here; collection and entity views go straight to
      // the advance.
      if (!(view instanceof EntityView)) {
        if (view instanceof JTextView)
          view.performAction("SaveEntity");
      }
    }   
    // now, advance the state of the exam
    PtsExamination exam = getUndrelyingExamination(view);
    if (exam!=null){
      PtsExamState nextState = WorkflowService.getInstance().getNextExamState(ctx,exam);
      // A null next state means the exam has no further step, so the user is not asked and nothing
      // is stored.
      if (nextState!=null) {
        String stateCode = exam.getState(ctx).getCode(ctx);
        // The prompt is looked up per current state: a state code X reads the key
        // Dialog.Confirmation.MoveFromState_X.
        if (clientFrame.confirm(dict.getString("Dialog.Confirmation.MoveFromState_"+stateCode),null)) {
          exam.setState(ctx,nextState,false);  
          // putEntity returns the stored id, and the exam is read back by that id so that later
          // re-binding uses the stored copy.
          long xid = exam.getCollection().putEntity(ctx,exam);
          examCache = (PtsExamination)exam.getCollection().getEntity(ctx,xid);
        }   
      }
    }
  }
  
  public void refreshViews(ClientTaskExecutionContext execCtx) {
    InfoView view = execCtx.getViewContext();
    NoahContext ctx = execCtx.getNoahContext();    
    // refresh this view
    view.refresh(new RefreshEvent(view,RefreshEvent.UPDATE));
    // refresh parent view
    updateParent(ctx,view.getParentView());      
    // handle case of dialog      
    ClientFrame clientFrame = view.getViewContainer().getClientFrame();
    // A view shown in a dialog is not a child of the view that opened it, so the opener is
    // refreshed separately.
    if (clientFrame instanceof InfoViewDialog){
      InfoView opener = ((InfoViewDialog)clientFrame).getOpener();
      if (opener!=null)
        updateParent(ctx,opener);
    }    
  }
  
  protected void updateParent(NoahContext ctx, InfoView opener){
    if (opener!=null){ 
      // for editors and dialogs we need to explicitly re-bind
      // the exam in order for the collection's refresh to work.
      if (opener instanceof EntityView && examCache!=null)
        ((EntityView)opener).bindInfoSource(examCache);
      // refresh the view
      opener.refresh(new RefreshEvent(opener,RefreshEvent.UPDATE));
    }
  }

  
  /**
   * The view context has been changed, so we've got to update our
   * current status to reflect this change!
   */
  @Override
public void refreshElementStatus(ActionElement element, InfoView view) {
    // With null as the fallback name, the result is null only when the view itself is null. That
    // case and CannotAdvanceWorkflow both disable the button.
    String buttonName = getButtonName(view,null);      
    ((JButton)element).setText(ActionButtonSpec.getLabelText(buttonName));
    ImageIcon icon = UITools.createIcon(PTSInitializer.getTheme().getIconFile(buttonName));
    if (icon!=null) {            
      icon = UITools.adjustIconSize(icon,16,16); 
      ((JButton)element).setIcon(icon);          
    }
    
    boolean enable = true;
    if (buttonName==null || buttonName.equals("CannotAdvanceWorkflow"))
      enable=false;
    element.setEnabled(enable);
  }
  
  // logic for naming the button
  public static String getButtonName(InfoView view, String name){
    // Returns the caller's name unchanged when there is no view. Otherwise it returns
    // CannotAdvanceWorkflow or State_ plus the next state's code, and that name is also the label
    // and icon key.
    if (view==null) return name;
    NoahContext ctx = view.getContext();

    String nextStateName = "CannotAdvanceWorkflow";
    PtsExamination exam = getUndrelyingExamination(view);
    if (exam==null) return nextStateName;
    PtsExamState nextState = null;
    // A NoahException from the workflow lookup is treated the same as having no next state.
    try {
      nextState = WorkflowService.getInstance().getNextExamState(ctx,exam);
    } catch (NoahException e){
      // silence!
    }
    if (nextState!=null)
      nextStateName = "State_" + nextState.getCode(ctx);  
    return nextStateName;    
  }

  public static PtsExamination getUndrelyingExamination(InfoView view){
    PtsExamination exam = null;
    try {
      // A collection view yields an exam only when exactly one row is selected; zero or several
      // selected rows give null.
      if (view instanceof CollectionView) {
        if (((CollectionView)view).getSelectedRowCount()==1)
          exam = (PtsExamination)((CollectionView)view).getSelectedEntity();
      } else if (view instanceof EntityView){
        exam = (PtsExamination)view.getInfoSource();
      } else if (view instanceof JTextView){
        // A text view shows part of an exam, so the exam is taken from its parent view.
        exam = (PtsExamination)view.getParentView().getInfoSource();
      }
    } catch (NoahException ex){
      // Lookup failures are printed and returned as no exam, which callers treat as nothing to
      // advance.
      ex.printStackTrace();    
    }
    return exam;
  }

}
