package com.elvovia.medical.apps.pacs.server.workflow;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.stateMachines.AttikonWorkflowStateMachine;
import com.elvovia.medical.apps.pacs.server.workflow.stateMachines.ElvoviaWorkflowStateMachine;
import com.elvovia.medical.apps.pacs.server.workflow.stateMachines.PagniWorkflowStateMachine;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.server.ApplicationServerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.SortedSet;

/**
 * A singleton class that provides workflow related services
 */
public class WorkflowService implements Serializable {

	private static final long serialVersionUID = 2055883869290327805L;

	public static final int CLIENT_ELVOVIA = 0;
	public static final int CLIENT_ATTIKON = 1;
	public static final int CLIENT_PAGNI = 2;
	public static final String CANNOT_ADVANCE_WORKFLOW = "CannotAdvanceWorkflow";

	// The states of the workflow
	public static final String SYNTHETIC = "100";
	public static final String ORDERED = "110";
	public static final String SCHEDULED = "120";
	public static final String ASSIGNED = "130";
	public static final String INPROGRESS = "140";
	public static final String PERFORMED = "150";
	public static final String ADIAGNOSED = "160";
	public static final String ATYPED_DIAGNOSIS = "170";
	public static final String BDIAGNOSED = "180";
	public static final String BTYPED_DIAGNOSIS = "190";
	public static final String BREVIEWED = "200";
	public static final String CLOSED = "210";
	public static final String CANCELED = "220";

	/**
	 * Created when the class loads. init must run before any other call, since the cache and the
	 * state machine are only set there.
	 */
	public static WorkflowService instance = new WorkflowService();

	public WorkflowStateMachine stateMachine; 

	private Hashtable<Long, WorkflowStateMachine> stateMachinesCache;

	/**
	 * Resolved against FileTools.getUserDir() by both init and save.
	 */
	public static String WORKFLOW_FILE = "workflow.bin";

	public static WorkflowService getInstance() {
		return instance;
	}

	/**
	 * Initializes the singleton instance and reads the workflow configuration from the workflow.bin file
	 * @throws IOException
	 */
	public void init() throws IOException {

		/* It serves multiple clients */
		stateMachinesCache = new Hashtable<Long, WorkflowStateMachine>();

		File userDir = FileTools.getUserDir();
		File serviceFile = new File(userDir, WORKFLOW_FILE);


		// Any read failure, such as a corrupt file or an incompatible class, is printed. The defaults
		// below are then used, but the stored file is not replaced by them.
		boolean unreadable = false;
		if (serviceFile.exists()) {
			FileInputStream fis = null;
			ObjectInputStream in = null;
			try {
				fis = new FileInputStream(serviceFile);
				in = new ObjectInputStream(fis);
				stateMachine = (WorkflowStateMachine) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
				unreadable = true;
			} finally {
				// Streams close in finally, and an IOException from close propagates to the
				// caller.
				if (in != null) {
					in.close();
				}
				if (fis != null) {
					fis.close();
				}
			}
		}

		// Defaults are written at once, so the next start reads them from the file. An unreadable
		// file is kept instead.
		if (stateMachine == null) {
			setDefaultValues(WorkflowService.CLIENT_ELVOVIA);
			if (!unreadable) {
				save();
			}
		}
	}

	/**
	 * Writes to the workflow.bin file the current workflow configuration.
	 * @throws IOException
	 */
	public void save() throws IOException {

		File userDir = FileTools.getUserDir();
		File serviceFile = new File(userDir, WORKFLOW_FILE);

		// Replaces the whole file with the current machine, null included.
		FileOutputStream fileOut = new FileOutputStream(serviceFile);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(stateMachine);
		out.close();
		fileOut.close();
	}

	/**
	 * Creates the default workflow for a particular customer.
	 * @param client
	 */
	public void setDefaultValues(int client) {

		// Unknown client codes leave stateMachine unchanged.
		switch(client) {
		case CLIENT_ELVOVIA:
			stateMachine = ElvoviaWorkflowStateMachine.getStateMachine();
			break;
		case CLIENT_ATTIKON:
			stateMachine = AttikonWorkflowStateMachine.getStateMachine();
			break;
		case CLIENT_PAGNI:
			stateMachine = PagniWorkflowStateMachine.getStateMachine();
			break;
		}
	}

	/**
	 * Only on the client side: it swaps the shared stateMachine for the one belonging to the
	 * context's UID. The machine is fetched from the server once per UID and cached. The field
	 * then holds whichever machine was used last. stateMachine must not be null here.
	 */
	private void loadAppropriateStateMachine(NoahContext context) throws NoahException {
		if (context.isClientSide()) {
			Long uid = new Long(context.getUID());
			if (stateMachine.getUID() != context.getUID()) {
				if (stateMachinesCache.containsKey(uid)) {
					stateMachine =  stateMachinesCache.get(uid);
				} else {
					//LOAD APPROPRIATE STATEMACHINE FROM SERVER
					WorkflowStateMachine sm = (WorkflowStateMachine) context.executeServerTask(new ApplicationServerTask() {
						private static final long serialVersionUID = -4884852165972307457L;
						public int getExecutionTimeoutSecs() {
							return 0;
						}

						public Object execute(NoahContext context) throws NoahException {
							return WorkflowService.getInstance().getStateMachine();
						}
					});
					// Tagging with the UID lets the next call with the same context skip the
					// lookup.
					sm.setUID(uid.longValue());
					stateMachinesCache.put(uid, sm);
					stateMachine = sm;
				}
			} 
		}
	}
	
	/**
	 * Get the next allowed states for an examination 
	 *
	 * @return a list of next allowed states
	 * @throws NoahException
	 */
       public SortedSet<String> getNextStates(NoahContext context, PtsExamination exam) throws NoahException {
    	   
    	   loadAppropriateStateMachine(context);
    	   return stateMachine.getNextStates(context, exam);
   	}

   	/**
   	 * Create an EntityFindConstraints that finds all the available next
   	 * exam states
   	 *
   	 * @param context
   	 * @param exam
   	 * @return the constraints created
   	 * @throws NoahException
   	 */
   	public EntityFindConstraints getNextExamStatesFindConstraints(NoahContext context, PtsExamination exam)
   		throws NoahException
   	{
   		// The next state codes feed an "in" constraint on the code field of
   		// pts.patients.ExamStates.
   		Object[] nextStates = getNextStates(context, exam).toArray();

   		EntityFindConstraints cons = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamStates").createConstraints(context);
   		cons.setExpression(cons.in(context,"code",nextStates));

   		return cons;
   	}

	/**
	 * Get the next state in which the examination can be timeStamped 
	 *
	 * @return the next state
	 * @throws NoahException
	 */
	public PtsExamState getNextExamState (NoahContext context, PtsExamination exam) throws NoahException {
		PtsExamState nextState = null;
		loadAppropriateStateMachine(context);
		String nextStateCode = stateMachine.getNextState(context, exam);
		// Null when no edge applies, or when the code is missing from the states cache.
		if (nextStateCode != null) 	nextState =  WorkflowService.getInstance().getStateMachine().getState(context, nextStateCode);

		return nextState;
	}

	public WorkflowStateMachine getStateMachine(){
		return stateMachine;
	}

	public void setStateMachine(WorkflowStateMachine machine){
		this.stateMachine = machine;
	}
	





}
