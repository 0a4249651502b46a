package com.elvovia.medical.apps.pacs.server.workflow.stateMachines;

import com.elvovia.medical.apps.pacs.server.workflow.WorkflowStateMachine;

/**
 * This class produces the default workflow state machine.
 */
public class ElvoviaWorkflowStateMachine extends WorkflowStateMachine
{
  /**
   * This value is shared with the other client classes. The object written to the file is a plain
   * WorkflowStateMachine, so this value never applies to it.
   */
  private static final long serialVersionUID = 5013477995357000297L;

  /**
   * Default graph, used for "elvovia" and for any client name without its own branch in
   * StateMachineCreator. Its edges match the Attikon and Pagni graphs, so a change here does not
   * carry over to them.
   */
  public static WorkflowStateMachine getStateMachine()
  {
    // Create Workflow State Machine
    WorkflowStateMachine machine = new WorkflowStateMachine();

    // *** Secretary's Edges ***
    machine.addEdge("Secretary", "NULL", "110", 10);
    machine.addEdge("Secretary", "NULL", "120", 20);

    machine.addEdge("Secretary", "110", "220", 10);
    machine.addEdge("Secretary", "110", "120", 20);

    machine.addEdge("Secretary", "120", "110", 10);
    machine.addEdge("Secretary", "120", "220", 10);
    machine.addEdge("Secretary", "120", "150", 20);

    machine.addEdge("DiagnosisTypist", "120", "190", 30);
    // Secretary and Operator can both take 120 -> 150. Only DiagnosisTypist has 120 -> 190.
    machine.addEdge("Operator", "120", "150", 40);

    // *** Diagnosing Doctor's Edges ***
    machine.addEdge("BDiagnosingDoctor", "150", "200", 10);
    machine.addEdge("BDiagnosingDoctor", "150", "190", 20);
    machine.addEdge("BDiagnosingDoctor", "150", "180", 30);

    // 160 has one way in (ADiagnosingDoctor from 150) and one way out (BDiagnosingDoctor to 180).
    machine.addEdge("ADiagnosingDoctor", "150", "160", 10);
    machine.addEdge("DiagnosisTypist", "150", "190", 10);

    machine.addEdge("BDiagnosingDoctor", "160", "180", 10);

    // *** Diagnosis Typist's Edges ***
    machine.addEdge("BDiagnosingDoctor", "180", "190", 10);
    machine.addEdge("DiagnosisTypist", "180", "190", 10);

    // 180 and 190 form a cycle. Only BDiagnosingDoctor can move a study from 190 back to 180.
    machine.addEdge("BDiagnosingDoctor", "190", "180", 10);
    machine.addEdge("BDiagnosingDoctor", "190", "200", 20);
    machine.addEdge("Secretary", "190", "210", 10);

    // *** Secretary's Edges ***
    machine.addEdge("Secretary", "200", "210", 10);

    return machine;
  }

}


/******************* Workflow State Machine Description ***********************

NULL - State of a study while not having been submitted to the workflow yet.
MARK - State of a study after MARK has been requested.
110  - State of a study after entering the Secretarial Office and having been
       registered as a Recall Patient.
120  - State of a study after entering the Secretarial Office and having been
       registered at the Admittance.
150  - State of a study after having returned to the study room or after the
       studies have been approved.
180  - State of a study while waiting for the diagnoses declaration by the B
       Diagnosing Doctor.
190  - State of a study while waiting for the transcription of the diagnoses by
       the secretary.
200  - State of a study while waiting for M delivery after the completion of the
       M/R Address's data.
210  - State of a study while waiting for M delivery after the completion of the
       secretary's diagnoses.
220  - State of a study while waiting for M delivery.

A - B - Doctors, Diagnosis Typist, Doctor (User, Group, All)
*/
