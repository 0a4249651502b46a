package com.elvovia.medical.apps.pacs.server.workflow.stateMachines;

import com.elvovia.medical.apps.pacs.server.workflow.WorkflowStateMachine;

/**
 * This class produces a workflow state machine for this client.
 */
public class PagniWorkflowStateMachine extends WorkflowStateMachine
{
  /**
   * The same value appears in the Attikon and Elvovia classes. It does not apply to the serialized
   * file, because the returned object is a plain WorkflowStateMachine.
   */
  private static final long serialVersionUID = 5013477995357000297L;

  /**
   * Chosen by StateMachineCreator for "pepagni". The edges are currently identical to the other
   * two clients, so any change here must be made deliberately per client.
   */
  public static WorkflowStateMachine getStateMachine()
  {
    // Create Workflow State Machine
    WorkflowStateMachine machine = new WorkflowStateMachine();

    // *** Secretariate's Edges ***
     machine.addEdge("Secretary","NULL","110",10);
     machine.addEdge("Secretary","NULL","120",20);

     machine.addEdge("Secretary","110","220",10);
     machine.addEdge("Secretary","110","120",20);

     machine.addEdge("Secretary", "120", "110", 10);
     machine.addEdge("Secretary", "120", "220", 10);
     machine.addEdge("Secretary", "120", "150", 20);

     machine.addEdge("DiagnosisTypist", "120", "190", 30);
     // Operator shares 120 -> 150 with Secretary. DiagnosisTypist alone can jump from 120 to 190.
     machine.addEdge("Operator", "120", "150", 40);

    // *** Diagnosing Doctor's Edges ***
     machine.addEdge("BDiagnosingDoctor", "150", "200", 10);
     machine.addEdge("BDiagnosingDoctor", "150", "190", 20);
     machine.addEdge("BDiagnosingDoctor", "150", "180", 30);

     // 160 is reached only by ADiagnosingDoctor from 150. BDiagnosingDoctor alone moves it on to
     // 180.
     machine.addEdge("ADiagnosingDoctor", "150", "160", 10);
     machine.addEdge("DiagnosisTypist", "150", "190", 10);

     machine.addEdge("BDiagnosingDoctor", "160", "180", 10);

    // *** Diagnosis Typist's Edges ***
     machine.addEdge("BDiagnosingDoctor", "180", "190", 10);
     machine.addEdge("DiagnosisTypist", "180", "190", 10);

     // This is the return edge of the 180/190 loop and is allowed only for BDiagnosingDoctor.
     machine.addEdge("BDiagnosingDoctor", "190", "180", 10);
     machine.addEdge("BDiagnosingDoctor", "190", "200", 20);
     machine.addEdge("Secretary","190","210",10);

    // *** Secretary's Edges ***
     machine.addEdge("Secretary", "200", "210", 10);

    return machine;
  }

}


/******************* Workflow State Machine Description ***********************

NULL - State of a study while not having been submitted to the workflow yet.
MARK - State of a study after MARK has been requested.
110  - State of a study after entering the Secretariate and having been
       registered as a Recall Patient.
120  - State of a study after entering the Secretariate and having been
       registered at the Admittance.
150  - State of a study after having returned to the study room or after the
       studies have been approved.
180  - State of a study while waiting for the diagnoses declaration by
       the B Diagnosing Doctor.
190  - State of a study while waiting for the transcription of the
       diagnoses by the secretariate.
200  - State of a study while waiting for M delivery after the completion of the
       M/R Address's data.
210  - State of a study while waiting for M delivery after the completion of
       the diagnoses by the secretariate.
220  - State of a study while waiting for M delivery.

A - B - Doctors, Diagnosis Typist, Doctor (User, Group, All)
 */
