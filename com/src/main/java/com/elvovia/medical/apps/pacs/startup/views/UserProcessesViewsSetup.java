/*
 * Builds and registers a status view for user processes with two detail lists, one for active
 * server processes and one for process history. getProcessesDetail gives both lists the same ten
 * columns over ServerProcessInfo, an auto-refresh period of 2000, and a "viewOnly" copy of the
 * browse mode as default; only the active list gets a cancel button. History is then re-sorted by
 * startedDate with the descending flag. The status view takes its data from UserProcessesStatus as
 * info source provider and gains a "status" mode with no actions or title. Nothing is built or
 * registered until setupViews runs.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.process.UserProcessesStatus;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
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
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.server.services.process.ServerProcessInfo;
import com.elvovia.noah.server.services.process.console.CancelServerProcessButton;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class UserProcessesViewsSetup
{
	NoahContext ctx;
	ClientSpecRepository repository;

	/**
	 * Only stores the context and repository; all specs are built in setupViews, so each call
	 * there builds and defines a fresh set.
	 */
	public UserProcessesViewsSetup(NoahContext ctx)
	{
		this.ctx = ctx;
		repository = ClientSpecRepository.getInstance();
	}

	public void setupViews() throws NoahException
	{
		defineUserProcessesViewSpec();
	}
        
        	protected DetailInfoViewSpec getActiveProcessesDetail(NoahContext ctx) throws NoahException
	{
		// The same string serves as both resource prefix and view spec name.
		return getProcessesDetail(ctx, "noah.process.ActiveProcesses", "noah.process.ActiveProcesses", "activeProcesses");
	}

	protected DetailInfoViewSpec getProcessHistoryDetail(NoahContext ctx) throws NoahException
	{
		DetailInfoViewSpec detail = getProcessesDetail(ctx, "noah.process.ProcessHistory", "noah.process.ProcessHistory", "processHistory");
		
		// order by startedDate desc
		OrderByField orderByField = new OrderByField("startedDate", false);
		// The cast holds because getProcessesDetail sets the default mode to "viewOnly", a copy of
		// the collection browse mode, so the startedDate ordering lands on that copy.
		CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) detail.getModeSpec(detail.getDefaultMode());
		modeSpec.setOrderByField(orderByField);
		return detail;
	}
        
	protected DetailInfoViewSpec getProcessesDetail(NoahContext ctx, String resourcePrefix, String viewSpecName, String detailName) throws NoahException
	{
		Class entityClass = ServerProcessInfo.class;
		
		StringFieldSpec name = new StringFieldSpec(resourcePrefix, entityClass, "name");
		name.setWidth(10);	
		
		StringFieldSpec description = new StringFieldSpec(resourcePrefix, entityClass, "description");
		description.setWidth(20);

		StringFieldSpec username = new StringFieldSpec(resourcePrefix, entityClass, "userName");
		username.setWidth(10);	
		
		StringFieldSpec fullname = new StringFieldSpec(resourcePrefix, entityClass, "userFullName");
		fullname.setWidth(20);
		
		StringFieldSpec elapsedTimeFormatted = new StringFieldSpec(resourcePrefix, entityClass, "elapsedTimeFormatted");
		elapsedTimeFormatted.setWidth(7);		
		
		DateFieldSpec startedDate = new DateFieldSpec(resourcePrefix, entityClass, "startedDate");
		// Dates show day/month/year with a 24-hour time, for example 05/03/2010 14:07:09.
		startedDate.setFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
		startedDate.setWidth(7);
		
		DateFieldSpec endedDate = new DateFieldSpec(resourcePrefix, entityClass, "endedDate");
		endedDate.setFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
		endedDate.setWidth(7);
		
		NumberFieldSpec percentageProgress = new NumberFieldSpec(resourcePrefix, entityClass, "progress");
		percentageProgress.setWidth(5);
		// The "###" pattern shows progress as a whole number with no decimals, so 42.7 is shown as
		// 43.
		percentageProgress.setFormat(new DecimalFormat("###"));
		
		StringFieldSpec state = new StringFieldSpec(resourcePrefix, entityClass, "statusDescription");
		state.setWidth(10);
		
		StringFieldSpec message = new StringFieldSpec(resourcePrefix, entityClass, "message");
		message.setWidth(100);
		
		// No collection and no association property are passed, only the detail name; zero
		// sub-mode rows and columns with null fields mean no form for a single process is built.
		// The array fixes the column order from name through fullname.
		DetailCollectionViewSpec activeProcessesView = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				resourcePrefix,
				null /* entity ViewModeSpec */,
				(EntityCollection) null /* collection */,
				detailName /* collection name*/,
				null /* associationPropertyName*/,
				
				entityClass /* entity class */,
				new OrderByField("name"),
				new EntityFieldSpec[] { name, description, percentageProgress, message, state, startedDate, endedDate, elapsedTimeFormatted, username, fullname }, /* fields */
				viewSpecName, 0/* submodeRows */, 0 /* submodeCols */, null /* submodeFields */, (int[][]) null /* submodeFieldsCoords */, null /* submodeComboInitXPaths */);
		
		activeProcessesView.setAutoRefreshPeriod(2000);

		// Works on a copy named "viewOnly" and clears that copy's action bar, so the list offers
		// no actions except the one added below.
		CollectionViewModeSpec collectionViewModeSpec = ((CollectionViewModeSpec) activeProcessesView.getModeSpec("collectionview.Browse")).copy("viewOnly");
		ActionButtonSpec cancelButton = new ActionButtonSpec("CancelServerProcess", CancelServerProcessButton.class);
		ActionBarSpec mainActionBar = collectionViewModeSpec.getMainActionBar();
		mainActionBar.removeAllActions();
		// Decided by the detail name string: "activeProcesses" gets the cancel button, while
		// "processHistory" keeps an empty action bar.
		if (detailName.equals("activeProcesses"))
			mainActionBar.addAction(cancelButton);
		activeProcessesView.addModeSpec(collectionViewModeSpec);
		activeProcessesView.setDefaultMode("viewOnly");
		return activeProcessesView;
	}	

	protected void defineUserProcessesViewSpec() throws NoahException
	{
		Class entityClass = UserProcessesStatus.class;
		// Zero rows and columns with null fields give the status form no fields of its own, only
		// the two detail lists; both getters run here, building the details during this call.
		EntityViewSpec statusView  = EntityViewSpec.createEntityViewSpec(
				ctx,
				"noah.processes.Status" /* resource prefix*/,
				"/com/elvovia/medical/apps/pacs/resources/icons/processes.png" /* icon path */,
				entityClass /* entity class */,
				"noah.processes.Status" /* resource prefix */,
				0,
				0,
				null,
				(int[][]) null,
				new DetailInfoViewSpec[] { getActiveProcessesDetail(ctx), getProcessHistoryDetail(ctx) });
		// The entity data for the view comes from UserProcessesStatus rather than from a stored
		// entity collection.
		statusView.setInfoSourceProvider(UserProcessesStatus.class /* infoSourceProviderClass */);
		
		// The "status" mode copies the edit mode, then drops its actions and title so the view
		// only displays process state.
		EntityViewModeSpec modeSpec = ((EntityViewModeSpec) statusView.getModeSpec("entityview.EditEntity")).copy("status");
		ActionBarSpec actionBarSpec = modeSpec.getMainActionBar();
		actionBarSpec.removeAllActions();
		modeSpec.setTitle(null);
		statusView.addModeSpec(modeSpec);
		repository.defineViewSpec(statusView);
	}
}
