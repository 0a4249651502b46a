/*
 * Client job button that cancels the server processes selected in a collection view. run asks the
 * user to confirm through a dialog built on the Swing event thread. It then sends a
 * CancelProcessesTask holding the selected process names to the server, which stops each one. The
 * answer is kept in a field so that refreshViews refreshes the view only when the user confirmed.
 */
package com.elvovia.noah.server.services.process.console;

import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.process.ServerProcessInfo;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CancelServerProcessButton extends DefaultClientJobButton {
   private static final long serialVersionUID = -5424512815899690893L;

   /**
    * Set by run and read by refreshViews; holds the answer from the last confirmation.
    */
   boolean actionConfirmed;
   
   public CancelServerProcessButton() {
   }
   
   @Override
   public void run(ClientJobExecutionContext context) throws NoahException {
      NoahContext noahContext = context.getNoahContext();
      InfoView view = context.getViewContext();
      // The view must be a CollectionView and every selected entity a ServerProcessInfo; otherwise
      // the casts fail.
      final EntityCollection collection = ((CollectionView)view).getEntityCollection();
      final Entity[] entities = ((CollectionView)view).getSelectedEntities();
      if (entities != null) {
         StringDictionary dictionary = StringDictionary.getInstance();
         String dialogTitle = dictionary.getString("Dialog.ConfirmCancelProcess.title");
         ConfirmActionDialog dialog = view.getViewContainer().getClientFrame().getConfirmActionDialog(dialogTitle);
         try {
            // invokeAndWait builds and opens the dialog on the event thread and blocks this job
            // until the Runnable returns; isConfirmed is read only after that.
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  CollectionViewSpec collectionViewSpec = (CollectionViewSpec)view.getSpec();
                  // Works on a copy of the view spec, so clearing the filter does not alter the
                  // view itself; the dialog is given exactly the selected entities.
                  collectionViewSpec = collectionViewSpec.copy(view.getSpec().getName());
                  collectionViewSpec.setFilter((CollectionViewSpec.DynamicFilter)null);
                  InfoViewsContents contents = new InfoViewsContents(collectionViewSpec, "collectionview.Confirm");
                  contents.setInfoSource(collection.getEntityClass(), entities);
                  dialog.open(view, contents);
               }
            });
         }
         catch (Exception e) {
            // A failure here is only logged; the confirmation flag is still read below.
            noahContext.logException(e);
         } 

         actionConfirmed = dialog.isConfirmed();
         if (actionConfirmed) {
            // Processes are cancelled by name; an empty selection sends an empty list, which stops
            // nothing.
            String[] tasks = new String[entities.length];
            for (int i = 0; i < entities.length; i++)
               tasks[i] = ((ServerProcessInfo)entities[i]).getName();
            noahContext.executeServerTask(new CancelProcessesTask(tasks));
         }
      }
   }
   
   @Override
   public String getName() {
      return StringDictionary.getInstance().getString("Label.ServerProcesses.Cancel");
   }
   
   @Override
   public void refreshViews(ClientJobExecutionContext context) {
      InfoView viewContext = context.getViewContext();
      if (actionConfirmed) {
         viewContext.refresh(new RefreshEvent(viewContext, RefreshEvent.UPDATE));
      }

      ((JPanel)viewContext).requestFocusInWindow();
   }

   @Override
   public void refreshElementStatus(ActionElement element, InfoView view) {
      NoahContext clientContext = view.getViewContainer().getClientFrame().getClientContext();
      try {
         // The button is always enabled; it is disabled only if enabling throws.
         element.setEnabled(true);
      }
      catch (Exception e) {
         element.setEnabled(false);
         clientContext.logException(e);
      }
   }

   /**
    * Runs on the server: stops each named process in turn through the node's process service and
    * returns null; a null name array does nothing.
    */
   static class CancelProcessesTask implements ApplicationServerTask {
      private static final long serialVersionUID = -2400161643235244540L;

      String[] tasks;
      
      CancelProcessesTask(String[] tasks) {
         this.tasks = tasks;
      }
      
      public Object execute(NoahContext context) throws NoahException {
         ProcessService service = context.getNode().getProcessService();
         if (tasks != null) {
            for (int i = 0; i < tasks.length; i++)
               service.stopProcess(context, tasks[i]);
         }

         return null;
      }

      public int getExecutionTimeoutSecs() {
         return 0;
      }      
   }
}
