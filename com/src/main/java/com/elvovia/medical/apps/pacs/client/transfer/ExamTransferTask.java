/*
 * Records references to the entities to transfer, plus connection settings built from the source
 * and destination frames. When executed on the server, it starts the Exam-Transfer process with
 * them. Entities are held as EntityRef entries and resolved by the process in its source context.
 * A null frame context yields a null config, which means the local side. Execution only starts the
 * process and returns null.
 */
package com.elvovia.medical.apps.pacs.client.transfer;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.noah.client.RemoteClientConfig;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.net.URL;

public class ExamTransferTask 
  implements ApplicationServerTask
{
  private static final long serialVersionUID = -5203762846202158748L;

  EntityRefEntry[] entityRefs;

  RemoteClientConfig configSrc;
  RemoteClientConfig configDst;

  public ExamTransferTask(
    NoahContext context,
    Entity entity,
    ClientFrameContext frameSrcContext, 
    ClientFrameContext frameDstContext)
    throws NoahException
  {
    // Wraps the single entity in a one-element array and delegates to the array constructor.
    this(context, new Entity[]{entity}, frameSrcContext, frameDstContext);
  }

  public ExamTransferTask(
    NoahContext context,
    Entity[] entities,
    ClientFrameContext frameSrcContext, 
    ClientFrameContext frameDstContext)
    throws NoahException
  {
    entityRefs = new EntityRefEntry[entities.length];

    for (int i=0; i<entityRefs.length; i++)
    {
      entityRefs[i] = new EntityRefEntry(context, entities[i]);
    }

    // A null frame leaves the config null, which the process reads as the local context.
    this.configSrc = (frameSrcContext != null)?createClientConfig(frameSrcContext):null;
    
    this.configDst = (frameDstContext != null)?createClientConfig(frameDstContext):null;
  }

  protected RemoteClientConfig 
  createClientConfig(ClientFrameContext frameContext)
    throws NoahException
  {
    // Each frame gets its own config with a fixed node name and description.
    RemoteClientConfig ncc = new RemoteClientConfig(null);
    ncc.setNodeName("TransferClient");
    ncc.setNodeDescription("Northwind RIS-PACS Transfer Client");
    ncc.setNodeVersion(PTSVersion.getVersionInfo());
    // The frame's timeout in seconds is multiplied by 1000, so 30 becomes 30000.
    ncc.setConnectionIdleTimeout(frameContext.getConnectionIdleTimeoutSec()*1000);
    ncc.setNodeCopyright(PTSVersion.getCopyrightMessage());

    URL url;
    try
    {
      // Builds an http URL from the frame's host and port with an empty path; any failure is
      // rethrown as a NoahException.
      url = new URL("http", frameContext.getServerAddress(), 
                    frameContext.getServerPort(), "");
    }
    catch (Exception e)
    {
      throw NoahException.toNoahException(e);
    }

    ncc.setServerURLs(new URL[] {url});

    ncc.setUserName(frameContext.getUserName());
    // Copies the frame's user name and password so the remote client logs in as the same user.
    ncc.setUserPassword(frameContext.getUserPassword());

    return ncc;
  }

  public Object execute(NoahContext serverContext) 
    throws NoahException
  {
    serverContext.getNode().getProcessService().startProcess(
      serverContext, 
      ExamTransferProcess.NAME, 
      new ExamTransferProcess.Parameters(
        serverContext, entityRefs, configSrc, configDst));

    return null;
  }

  /**
   * Allows 100 seconds for this task's execution.
   */
  public int getExecutionTimeoutSecs() { return 100; }

  /**
   * Subclass of EntityRef, which gives the reference array a concrete element type that can be
   * passed through Parameters.
   */
  public static class EntityRefEntry
    extends EntityRef<Entity>
  {
    private static final long serialVersionUID = 4446512904841698715L;

    public EntityRefEntry(NoahContext context, Entity e)
      throws NoahException
    {
      super(context, e);
    }

  }

}
