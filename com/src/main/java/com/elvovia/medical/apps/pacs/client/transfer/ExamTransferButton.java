/*
 * Action button that sends the entities selected in a collection view to a connection the user
 * picks. run climbs from a cell or property-editor view up to the enclosing collection view and
 * asks the frame for a destination. It then submits one ExamTransferTask per selected entity as a
 * server task on the local client's context. A source or destination equal to the local frame
 * context is passed as null, so that side uses the local server. refreshElementStatus enables the
 * button only when a collection view has a selected row.
 */
package com.elvovia.medical.apps.pacs.client.transfer;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;

public class ExamTransferButton extends DefaultClientTaskButton 
{
  private static final long serialVersionUID = -2842821492674270081L;

  boolean taskPerformed = false;

  public void run(ClientTaskExecutionContext viewContext) 
    throws NoahException 
  {
    InfoView v = viewContext.getViewContext();
    // We might be clicking on a cell and need to go up the hierarchy
    if (v instanceof EntityView)
    {
      v = ((EntityView)v).getParentView();
      // This might be a property editor view, so go up another level
      if (v instanceof JEntityView)
      {
        v = ((JEntityView)v).getParentView();
      }
    }

    // The cast expects the climb above to have ended at a collection view.
    CollectionView view = (CollectionView)v;
    Entity[] entities = view.getSelectedEntities();
    if (entities == null) return;

    StringDictionary sd = StringDictionary.getInstance();

    ClientFrame mf = view.getViewContainer().getClientFrame();
    ClientFrameContext localCx = mf.getLocalFrameContext();
    ClientFrameContext remoteCx = mf.getFrameContext();
    // A null source marks the current frame as the local one.
    if (remoteCx.equals(localCx)) remoteCx = null;

    ClientFrameContext destCx = mf.chooseConnection(
      sd.getString("Dialog.SelectTransferDestination.title"));

    if (destCx == null) return;

    NoahContext nContext = localCx.getClient().getContext();

    // The local context is taken before this point, because destCx may become null here, meaning a
    // local destination.
    if (destCx.equals(localCx)) destCx = null;

    // A remote destination with no client connection triggers alert PTS0014, and nothing is sent.
    if ((destCx != null) && (destCx.getClient() == null))
    {
      mf.alert("PTS0014", new String[] {destCx.getName()});
      return;
    }

    // Each entity gets its own task and therefore its own process: three selected exams start
    // three processes.
    for (int i=0; i<entities.length; i++)
    {
      nContext.executeServerTask(
        new ExamTransferTask(nContext, entities[i], remoteCx, destCx));
    }

    taskPerformed  = true;
  }

  public void refreshViews(ClientTaskExecutionContext viewContext) {}

  /**
   * Any view that is not a collection view leaves the button enabled.
   */
  public void refreshElementStatus(ActionElement element, InfoView view) 
  {
    if (view instanceof CollectionView)
    {
      CollectionView cv = (CollectionView)view;
      element.setEnabled(cv.isAnyRowSelected());
    }
    else element.setEnabled(true);
  }
}
