/*
 * Maps each role code to a list of edges from one exam state code to another, and answers which
 * states a user may move an examination to. Both queries read the exam's unedited state, or the
 * string NULL when it has none, and gather matching edges across all the user's roles;
 * getNextStates returns every target and getNextState returns one. Exam state entities are found
 * by code through a lazily loaded cache. That cache is not serialized, so only the edge table and
 * uid travel with the object.
 */
package com.elvovia.medical.apps.pacs.server.workflow;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Stores and manages the workflow configuration 
 */

public class WorkflowStateMachine implements Serializable {
	
	private static final long serialVersionUID = 8448840191450127516L;

	private Hashtable<String, Vector<WorkflowEdge>> workflowEdges = new Hashtable<String, Vector<WorkflowEdge>>();
	
	/**
	 * WorkflowService compares this with the context UID to pick the matching cached machine.
	 */
	private long uid;
		
	/**
	 * Transient, so a deserialized machine starts with null here and getState reloads it.
	 */
	transient HashMap<String, PtsExamState> statesCache = null;
	
	
    /**
	 * Sets the appropriate workflow edge in the state machine structure
	 * 
	 * @param roleCode
	 * @param from
	 * @param to
	 * @param w
	 */
	public void addEdge(String roleCode, String from, String to, int w) {
		// Creates the role's list on first use; duplicate edges are kept as separate entries.
		if (workflowEdges.containsKey(roleCode)) 	{
			Vector<WorkflowEdge> edges = workflowEdges.get(roleCode);
			edges.add(new WorkflowEdge(from, to, w));
		} else {
			Vector<WorkflowEdge> edges = new Vector<WorkflowEdge>();
			edges.add(new WorkflowEdge(from, to, w));
			workflowEdges.put(roleCode,edges );
		}
	}
	
	public long getUID() {
		return uid;
	}

	public void setUID(long x){
		uid = x;
	}

	/**
	 * Returns a set of strings with all the possible next exam states
	 * 
	 * @param context
	 * @param exam
	 * @return
	 * @throws NoahException
	 */
	public SortedSet<String> getNextStates(NoahContext context, PtsExamination exam) throws NoahException {
		// The TreeSet orders codes as strings and merges a target reached through several roles,
		// e.g. targets 130 and 120 come back as 120, 130.
		SortedSet<String> nextStateSet = new TreeSet<String>(); 
		String editState = null;
		if (exam.getUneditedState(context)== null) {
			// The literal NULL is the from-state code for an exam that has no state yet.
			editState = "NULL";
		} else {
			editState = exam.getUneditedState(context).getCode(context);
		}
		
		String[] roles = context.getUser().getRoleNames(context);
		for (int i = 0; i < roles.length; i++) {
			String roleCode = roles[i];
			if (workflowEdges.containsKey(roleCode)) 	{
			  Vector<WorkflowEdge> edges = workflowEdges.get(roleCode);
			  for (WorkflowEdge workflowEdge: edges ) {
				  if (workflowEdge.getFromState().equals(editState)) {
					  nextStateSet.add(workflowEdge.getToState());
				  }
			  }
		   } 

		}
		return nextStateSet;
  	}

	/**
	 * Returns the next state that the examination can switch to
	 * 
	 * @param context
	 * @param exam
	 * @return
	 * @throws NoahException
	 */
	public String getNextState(NoahContext context, PtsExamination exam) throws NoahException {
		// A TreeSet needs WorkflowEdge to be comparable; edges that compare equal are stored once.
		SortedSet<WorkflowEdge> allowedEdges = new TreeSet<WorkflowEdge>(); 
		String editState = null;
		if (exam.getUneditedState(context)== null) {
			editState = "NULL";
		} else {
			editState = exam.getUneditedState(context).getCode(context);
		}
		
		String[] roles = context.getUser().getRoleNames(context);
		 for (int i = 0; i < roles.length; i++) {			
			String roleCode = roles[i];
			if (workflowEdges.containsKey(roleCode)) 	{
				  Vector<WorkflowEdge> edges = workflowEdges.get(roleCode);
				  for (WorkflowEdge workflowEdge: edges ) {
		  			 if (workflowEdge.getFromState().equals(editState)) {
		  				 allowedEdges.add(workflowEdge);
		  			 }		 
				  }
			} 
		}
		if (allowedEdges.size() == 0) return null; 
 		// The greatest edge under WorkflowEdge's ordering decides the single next state.
 		WorkflowEdge selectedEdge = allowedEdges.last();
 		return selectedEdge.getToState();		
	}


	void loadStates(NoahContext context) throws NoahException {
		statesCache = new HashMap<String, PtsExamState>(20);
		EntityFindSet allState = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamStates").getEntities(context, 20);
		int s = allState.getSize();
		// Positions run from 1 to the size.
		for (int i = 1; i <= s; i++) {
			PtsExamState state = (PtsExamState)allState.getEntityAt(context, i);
			statesCache.put(state.getCode(context), state);
		}
	}
	
	public PtsExamState getState(NoahContext context, String stateCode) throws NoahException {
		// All states are loaded on the first call; later calls reuse the map.
		if (statesCache == null) loadStates(context);
		return statesCache.get(stateCode);
	}
}
