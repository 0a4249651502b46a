package com.elvovia.medical.apps.pacs.server.workflow;

import java.io.Serializable;

/**
 * An allowed move of an examination from one workflow state to another. Edges order by weight, so
 * that the heaviest allowed edge is the default next state; edges of equal weight order by their
 * states.
 */
public class WorkflowEdge implements Serializable, Comparable<WorkflowEdge> {

	private static final long serialVersionUID = -1530741412377385514L;

	private String fromState;
	private String toState;
	private int weight;

	public WorkflowEdge(String fromState, String toState, int weight) {
		this.fromState = fromState;
		this.toState = toState;
		this.weight = weight;
	}

	public String getFromState() {
		return fromState;
	}

	public String getToState() {
		return toState;
	}

	public int compareTo(WorkflowEdge other) {
		if (weight != other.weight) return weight < other.weight ? -1 : 1;
		int c = toState.compareTo(other.toState);
		return c != 0 ? c : fromState.compareTo(other.fromState);
	}
}
