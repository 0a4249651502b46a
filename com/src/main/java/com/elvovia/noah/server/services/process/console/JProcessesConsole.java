/*
 * Builds the server console's Processes tab. initialize creates a ProcessesStatus entity, asks it
 * for the active, history and scheduled process collections, wraps each in a read-only detail
 * collection spec, attaches the three to an entity view spec and opens that in a
 * JInfoViewContainer at the centre of the tab. The fields viewContainer and status are shared: the
 * detail builders read status, and refresh reads viewContainer. So initialize must run before any
 * builder or refresh does anything useful.
 */
package com.elvovia.noah.server.services.process.console;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.JServiceConsole;
import com.elvovia.noah.server.services.process.ServerProcessInfo;
import com.elvovia.noah.server.services.process.ServerProcessSchedule;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;

/**
 * Server console tab that shows active processes, process history and schedules as detail views of
 * one ProcessesStatus entity.
 */
public class JProcessesConsole extends JServiceConsole {
   private static final long serialVersionUID = -7451095242824337498L;

   /**
    * Null until initialize runs; refresh checks it and does nothing while it is null.
    */
   InfoViewContainer viewContainer;

   /**
    * Holds the one entity whose detail views make up the tab; the three detail builders
    * dereference it, so calling them before initialize sets it throws NullPointerException.
    */
   ProcessesStatus status;
   
   public JProcessesConsole(ServerConsole console) {
      super(console, "Processes");
      
      // BorderLayout lets the view container, added at CENTER in initialize, fill the whole tab.
      setLayout(new BorderLayout());
   }

   @Override
   protected void initialize(NoahContext context) throws NoahException {
      // Assumes the console is hosted in a JServerConsole; any other container makes this cast
      // throw before anything is added.
      JServerConsole serverConsole = (JServerConsole)getContainer();

      // Created outside the try, so a failure here leaves initialize without adding anything,
      // while failures inside the try still get the container added.
      viewContainer = 
          new JInfoViewContainer(serverConsole, 1);

      try {
         // status must be set before the detail views are built below, since each one reads its
         // collection from status.
         status = new ProcessesStatus(context, null);
         // Flags the in-memory status entity as persistent before it is opened in a view.
         new EntityInvoker().setEntityIsPersistent(status, true);
         
         // Building each detail runs one server task, so opening the console makes three server
         // round trips.
         EntityViewSpec statusSpec = 
            EntityViewSpec.createEntityViewSpec(
                context, 
                "noah.processes.Status",
                ProcessesStatus.class,
                "noah.processes.Status",
                0,
                0,
                null,
                (int[][])null,
                new DetailInfoViewSpec[] {
                   getActiveProcessesDetail(context),
                   getProcessHistoryDetail(context),
                   getScheduledProcessesDetail(context)
                });
         // A copy of the edit mode named "status", without actions or title, displays the entity.
         // statusContents opens in that mode.
         EntityViewModeSpec editModeSpec = (EntityViewModeSpec)statusSpec.getModeSpec("entityview.EditEntity");
         EntityViewModeSpec newEditModeSpec = editModeSpec.copy("status");
         // Actions are removed from the copy only, so the original edit mode in statusSpec keeps
         // its action bar.
         newEditModeSpec.getMainActionBar().removeAllActions();
         newEditModeSpec.setTitle(null);
         // The mode must be registered before the contents below name "status" as their mode.
         statusSpec.addModeSpec(newEditModeSpec);
         InfoViewsContents statusContents = new InfoViewsContents(statusSpec, "status");
         // Binds the status entity as the data the view shows; its detail collections come from
         // the specs built above.
         statusContents.setInfoSource(status);
         viewContainer.open(statusContents);
      }
      catch (Exception e) {
         // Failures are only logged. The container is still added, so the tab shows even if the
         // views did not open.
         context.logException(e);
      }

      // Relies on JInfoViewContainer being a Swing component; the container is added even when its
      // view failed to open.
      add((JComponent)viewContainer, BorderLayout.CENTER);
   }

   protected DetailInfoViewSpec getActiveProcessesDetail(NoahContext context) throws NoahException {
      // Uses status, so this runs only after initialize has created it.
      EntityCollection activeProcesses = status.getActiveProcesses(context);
      // The same key serves as both view name and title.
      return getProcessesDetail(context, "noah.process.ActiveProcesses", "noah.process.ActiveProcesses", "activeProcesses", activeProcesses);
   }

   protected DetailInfoViewSpec getProcessHistoryDetail(NoahContext context) throws NoahException {
      EntityCollection processHistory = status.getProcessHistory(context);
      // The history view is built with the shared column set and then has only its ordering
      // changed.
      DetailInfoViewSpec processHistoryDetail = getProcessesDetail(context, "noah.process.ProcessHistory", "noah.process.ProcessHistory", "processHistory", processHistory);
      // Replaces the "name" ordering from getProcessesDetail with startedDate for the history
      // list.
      OrderByField startedDateOrderByField = new OrderByField("startedDate", false);
      ((CollectionViewModeSpec)processHistoryDetail.getModeSpec(processHistoryDetail.getDefaultMode())).setOrderByField(startedDateOrderByField);

      // The returned spec's default mode is the "viewOnly" mode from getProcessesDetail, which now
      // carries the startedDate ordering.
      return processHistoryDetail;
   }

   /**
    * Shared by active and history views. Field names must match ServerProcessInfo members, and
    * column order follows the array passed below.
    */
   protected DetailInfoViewSpec getProcessesDetail(NoahContext context, String viewName, String title, String collectionField, EntityCollection collection) throws NoahException {
      // Both active and history lists hold ServerProcessInfo entities, so one field set serves
      // both.
      Class entityClass =  ServerProcessInfo.class;

      StringFieldSpec nameFieldSpec = new StringFieldSpec(viewName, entityClass, "name");
      nameFieldSpec.setWidth(10);
      StringFieldSpec descriptionFieldSpec = new StringFieldSpec(viewName, entityClass, "description");
      descriptionFieldSpec.setWidth(20);
      StringFieldSpec userNameFieldSpec = new StringFieldSpec(viewName, entityClass, "userName");
      userNameFieldSpec.setWidth(10);
      StringFieldSpec userFullNameFieldSpec = new StringFieldSpec(viewName, entityClass, "userFullName");
      userFullNameFieldSpec.setWidth(20);
      // Derived values: they show what updateProgress computed last.
      StringFieldSpec elapsedTimeFieldSpec = new StringFieldSpec(viewName, entityClass, "elapsedTimeFormatted");
      elapsedTimeFieldSpec.setWidth(10);
      DateFieldSpec startedDateFieldSpec = new DateFieldSpec(viewName, entityClass, "startedDate");
      // Shows day, month and year then a 24-hour time with seconds; each date field gets its own
      // SimpleDateFormat instance.
      startedDateFieldSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
      startedDateFieldSpec.setWidth(18);
      DateFieldSpec endedDateFieldSpec = new DateFieldSpec(viewName, entityClass, "endedDate");
      endedDateFieldSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
      endedDateFieldSpec.setWidth(18);
      NumberFieldSpec progressFieldSpec = new NumberFieldSpec(viewName, entityClass, "progress");
      progressFieldSpec.setWidth(10);
      // No decimals, so a progress of 42.7 shows as 43.
      progressFieldSpec.setFormat(new DecimalFormat("###"));
      StringFieldSpec statusDescriptionFieldSpec = new StringFieldSpec(viewName, entityClass, "statusDescription");
      statusDescriptionFieldSpec.setWidth(10);
      StringFieldSpec messageFieldSpec = new StringFieldSpec(viewName, entityClass, "message");
      messageFieldSpec.setWidth(30);

      // Columns appear in the array's order, not the order the field specs are declared above:
      // progress and status come third and fourth, ahead of the dates.
      DetailCollectionViewSpec collectionViewSpec = 
         DetailCollectionViewSpec.createDetailCollectionViewSpec(
             context, 
             viewName,
             null,
             collection,
             collectionField,
             null,
             entityClass,
             new OrderByField("name"),
             new EntityFieldSpec[] {
                nameFieldSpec,
                descriptionFieldSpec,
                progressFieldSpec,
                statusDescriptionFieldSpec,
                startedDateFieldSpec,
                endedDateFieldSpec,
                elapsedTimeFieldSpec,
                userNameFieldSpec,
                userFullNameFieldSpec,
                messageFieldSpec
             },
             title,
             0,
             0,
             null,
             (int[][])null,
             null);
      // Read-only browse mode without any actions
      CollectionViewModeSpec viewOnlyViewModeSpec = ((CollectionViewModeSpec)collectionViewSpec.getModeSpec("collectionview.Browse")).copy("viewOnly");
      // Only the copy loses its actions; the original browse mode stays in the spec unchanged.
      viewOnlyViewModeSpec.getMainActionBar().removeAllActions();
      // The copy has to be added before setDefaultMode can name it.
      collectionViewSpec.addModeSpec(viewOnlyViewModeSpec);
      // The view opens in the action-free copy of browse mode.
      collectionViewSpec.setDefaultMode("viewOnly");
      
      // Each call builds fresh field specs and formats, so the active and history views share no
      // spec objects.
      return collectionViewSpec;
   }

   protected DetailInfoViewSpec getScheduledProcessesDetail(NoahContext context) throws NoahException {
      // Like the other builders, this reads status and needs initialize to have set it first.
      EntityCollection scheduledProcesses = status.getScheduledProcesses(context);

      // processDescription, scheduleDescription, userName and userFullName match getters on
      // ServerProcessSchedule, not stored fields.
      Class entityClass = ServerProcessSchedule.class;

      // Used for the field specs only; the view name and title passed below repeat the same
      // literal, so all three must be changed together.
      String viewName = "noah.process.ScheduledProcesses";
      StringFieldSpec nameFieldSpec = new StringFieldSpec(viewName, entityClass, "name");
      nameFieldSpec.setWidth(10);
      StringFieldSpec descriptionFieldSpec = new StringFieldSpec(viewName, entityClass, "description");
      descriptionFieldSpec.setWidth(20);
      StringFieldSpec processNameFieldSpec = new StringFieldSpec(viewName, entityClass, "processName");
      processNameFieldSpec.setWidth(10);
      StringFieldSpec processDescriptionFieldSpec = new StringFieldSpec(viewName, entityClass, "processDescription");
      processDescriptionFieldSpec.setWidth(20);
      StringFieldSpec scheduleDescriptionFieldSpec = new StringFieldSpec(viewName, entityClass, "scheduleDescription");
      scheduleDescriptionFieldSpec.setWidth(20);
      StringFieldSpec userNameFieldSpec = new StringFieldSpec(viewName, entityClass, "userName");
      userNameFieldSpec.setWidth(10);
      StringFieldSpec userFullNameFieldSpec = new StringFieldSpec(viewName, entityClass, "userFullName");
      userFullNameFieldSpec.setWidth(20);

      // Ordered by schedule name, with seven text columns in the array's order.
      DetailCollectionViewSpec collectionViewSpec = 
         DetailCollectionViewSpec.createDetailCollectionViewSpec(
             context, 
             "noah.process.ScheduledProcesses",
             null,
             scheduledProcesses,
             "scheduledProcesses",
             null,
             entityClass,
             new OrderByField("name"),
             new EntityFieldSpec[] {
                nameFieldSpec,
                descriptionFieldSpec,
                processNameFieldSpec,
                processDescriptionFieldSpec,
                scheduleDescriptionFieldSpec,
                userNameFieldSpec,
                userFullNameFieldSpec
             },
             "noah.process.ScheduledProcesses",
             0,
             0,
             null,
             (int[][])null,
             null);

      // Read-only browse mode without any actions
      CollectionViewModeSpec viewOnlyViewModeSpec = ((CollectionViewModeSpec)collectionViewSpec.getModeSpec("collectionview.Browse")).copy("viewOnly");
      // Same read-only treatment as getProcessesDetail: the copy loses its actions, is registered,
      // then becomes the default.
      viewOnlyViewModeSpec.getMainActionBar().removeAllActions();
      collectionViewSpec.addModeSpec(viewOnlyViewModeSpec);
      collectionViewSpec.setDefaultMode("viewOnly");
      
      // Unlike the history view, this keeps the "name" ordering passed to
      // createDetailCollectionViewSpec.
      return collectionViewSpec;
   }

   @Override
   public void refresh() {
      // The base console refreshes first; the status view is refreshed after it.
      super.refresh();

      if (viewContainer != null) {
         // View 0 is the status view opened in initialize. Both null checks cover a console whose
         // initialize failed or has not run.
         InfoView statusView = viewContainer.getViewAt(null, 0);
         // A view that failed to open during initialize leaves index 0 empty, and then only the
         // base refresh takes place.
         if (statusView != null)
            statusView.refresh(new RefreshEvent(null, RefreshEvent.UPDATE));
      }
   }
}
