/*
 * Server process that issues one C-MOVE per selected study or series node, asking each node's
 * remote port to send its data to a destination AE title. initialize loads the nodes and AE titles
 * from Parameters, each nextStep moves one node in array order and returns whether any remain, and
 * finalize drops the node array. Status and progress reported during a move arrive through the
 * ProgressReporter methods and become this process's message and progress.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

import java.util.ArrayList;

import org.dcm4che2.data.DicomObject;

public class DicomRetrieveProcess extends ServerProcess implements ProgressReporter
{
	public final static String NAME = "DICOM-Retrieve";
	DicomQueryNode[] nodes;
	String callingAETitle;
	String destinationAETitle;
	
	int currentNode;
	
	String statusMessage;
	
	/**
	 * Registers this class under NAME with the node's process service.
	 */
	public static void registerProcess(NoahContext nctx) throws NoahException
	{
		nctx.getNode().getProcessService().registerProcess(nctx, NAME, DicomRetrieveProcess.class);
	}
	
	public DicomRetrieveProcess(NoahContext nctx, String label) throws NoahException
	{
		super(nctx, label, "Retrieve DICOM images");
	}
	
	protected void initialize(NoahContext nctx, ServerProcessParameters params) throws NoahException
	{
		this.nodes = ((Parameters)params).getNodes();
		currentNode = 0;
		callingAETitle = ((Parameters)params).getCallingAETitle();
		destinationAETitle = ((Parameters)params).getDestinationAETitle();
	}
	
	protected boolean nextStep(NoahContext nctx) throws NoahException
	{
		// currentNode points at the next node to move; nextStep needs at least one node left.
		DicomQueryNode node = nodes[currentNode];
		// A new SCU per node, since nodes may come from different ports.
		QueryRetrieveSCU scu = new QueryRetrieveSCU(nctx, callingAETitle, node.getDicomPort(nctx));
		scu.setMoveDest(destinationAETitle);
		
		// The node's text becomes the prefix that reportSubProgressMessage puts before each
		// sub-message.
		reportStatusMessage(node.toString());
		
		try
		{
			// The template matches the node's level, and the node then writes its identifying keys
			// into it.
			DicomObject kr = QueryRetrieveSCU.getQueryTemplate(node.getLevel());
			node.setUniqueKeys(kr);
			
			ArrayList<DicomObject> keys = new ArrayList<DicomObject>();
			keys.add(kr);
			
			scu.performMove(keys, this);
		}
		catch (Exception e)
		{
			// The failure goes to the context and the loop still goes on to the next node, so one
			// failed move does not stop the rest.
			nctx.handleException(e);
		}
		
		int numNodes = nodes.length;
		// Whole-number percent of nodes done: with 3 nodes this gives 33, 66, then 100.
		setProgress((currentNode + 1) * 100 / numNodes);
		currentNode++;
		
		return currentNode < numNodes;
	}

	protected void finalize(NoahContext nctx) throws NoahException
	{
		nodes = null;
	}

	
	
	/**
	 * Several ProgressReporter calls below have empty bodies, so those reports are dropped.
	 */
	public void reportFailed(String cause)
	{
	}
	
	public void reportPercentComplete(float percent)
	{
		setProgress(percent);
	}
	
	public void reportPercentCompleteDelta(float percentDelta)
	{
		setProgressDelta(percentDelta);
	}
	
	public void reportStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
		setMessage(statusMessage);
	}
	
	/**
	 * With a status set, a sub-message shows as "CT, Family Given: <sub-message>".
	 */
	public void reportSubProgressMessage(String statusMessage)
	{
		if (this.statusMessage != null)
		{
			setMessage(this.statusMessage + ": " + statusMessage);
		}
		else
		{
			setMessage(statusMessage);
		}
	}
	
	public void reportClose()
	{
	}
	
	/**
	 * A stop request on this process is reported as a cancel request to whatever polls this
	 * reporter.
	 */
	public boolean cancelRequested()
	{
		return stopRequested();
	}
	
	public void reportOpen()
	{
	}
	
	public void reportTitle(String title)
	{
	}
	
	public void reportCounter(int counter)
	{
	}
	
	public void reportCounterDelta(int counterDelta)
	{
	}
	
	public void reportCounterMax(int counterMax)
	{
	}
	
	public void reportDataSize(long dataSize)
	{
	}
	
	public void reportDataSizeDelta(long dataSizeDelta)
	{
	}
	
	public void reportSubCounter(int counter)
	{
	}
	
	public void reportSubCounterDelta(int counterDelta)
	{
	}
	
	
	public void reportSubCounterMax(int counterMax)
	{
	}
	
	public void reportSubCounterMaxDelta(int counterMaxDelta)
	{
	}
	
	
	
	/**
	 * Always false, whatever happened during the moves.
	 */
	public boolean hasFailed()
	{
		return false;
	}

	public void reportCancel()
	{
	}
	
	/**
	 * Carries the nodes and both AE titles from the caller into initialize.
	 */
	public static class Parameters extends ServerProcessParameters
	{
		private static final long serialVersionUID = -1234583064234595241L;
		
		DicomQueryNode[] nodes;
		String callingAETitle;
		String destinationAETitle;
		
		public Parameters(NoahContext nctx, DicomQueryNode[] nodes, String callingAETitle, String destinationAETitle) throws NoahException
		{
			super(nctx);
			this.nodes = nodes;
			this.callingAETitle = callingAETitle;
			this.destinationAETitle = destinationAETitle;
		}
		
		public DicomQueryNode[] getNodes()
		{
			return nodes;
		}
		
		public String getDestinationAETitle()
		{
			return destinationAETitle;
		}

		public String getCallingAETitle()
		{
			return callingAETitle;
		}
	}
}
