package com.elvovia.medical.apps.pacs.server.workflow.stateMachines;

import com.elvovia.medical.apps.pacs.server.workflow.WorkflowStateMachine;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.StringTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;

/**
 * This program creates the appropriate workflow state machine for each client
 * and saves it to a file in the user directory.
 */

public class StateMachineCreator
{
  /**
   * The file name is resolved against FileTools.getUserDir(). The field is public and non-final,
   * so it can be reassigned before main runs.
   */
  public static String WORKFLOW_FILE = "workflow.bin";

  public static void main(String[] args)
  {
    // Create list of available clients
    HashSet<String> clients = new HashSet<String>();
    clients.add("elvovia");
    clients.add("pepagni");
    clients.add("attikon");

    // Check for correct number of application arguments
    if (args.length < 1)
    {
      System.out.println("Workflow State Machine Creator, v1.1\n");
      System.out.println("Usage: StateMachineCreator [ClientName]");
      System.out.println("  [ClientName]: The name of a client to create the appropriate state machine.");
      System.out.println("  Valid clients:");
      // HashSet iteration order is unspecified, so the client list in the usage text may appear in
      // any order.
      System.out.println("    "+StringTools.mergeStrings(clients.toArray(new String[clients.size()]),", "," and "));
      System.out.println("\nNOTE:");
      System.out.println("  You must have a ClientNameWorkflowStateMachine.class already defined as this");
      System.out.println("  will be the class it will be called to generate the state machine file.\n");
      System.out.println("OUTPUT:");
      System.out.println("  workflow.bin in the current directory.");
      // An exit status of -1 is reported as 255 on most Unix shells.
      System.exit(-1);
    }

    // Decide which file needs to be installed to server node
    String clientName = args[0];
    // The lookup is case-sensitive and all entries are lower case, so the toLowerCase calls below
    // never change an accepted name.
    if (!clients.contains(clientName))
    {
      System.out.println(clientName+" is not a valid client name.");
      System.exit(-1);
    }

    // Produce workflow state machine for appropriate client
    WorkflowStateMachine stateMachine;
    // "elvovia" matches neither test and takes the final else.
    if (clientName.toLowerCase().equals("pepagni")) stateMachine = PagniWorkflowStateMachine.getStateMachine();
    else
    if (clientName.toLowerCase().equals("attikon")) stateMachine = AttikonWorkflowStateMachine.getStateMachine();
    else stateMachine = ElvoviaWorkflowStateMachine.getStateMachine();

    // Save created state machine to file
    try
    {
      File userDir = FileTools.getUserDir();
      File file = new File(userDir, WORKFLOW_FILE);
      FileOutputStream fileStream = new FileOutputStream(file);
      boolean written = false;
      try
      {
        ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
        // The whole graph is serialized. Whoever reads the file needs a compatible
        // WorkflowStateMachine class.
        objectStream.writeObject(stateMachine);
        objectStream.close();
        written = true;
      }
      finally
      {
        fileStream.close();
        if (!written) file.delete();
      }
    }
    catch(IOException e)
    {
      // An I/O failure prints and then exits with a failure status, like the argument errors above.
      System.out.println("ERROR: Could not create workflow state machine for "+clientName);
      e.printStackTrace();
      System.exit(-1);
    }

  } // end main(String[])


} // end class StateMachineCreator
