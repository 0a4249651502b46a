/*
 * Runs a ClientJob on a SwingWorker thread and routes its progress to a reporter. An activate
 * overload fills in the frame, trigger, view and job, picks the reporter (the message view for
 * background jobs, otherwise the frame's progress dialog), opens it and starts the worker.
 * doInBackground runs the job inside an EntitySession and keeps any exception. Progress calls the
 * job makes on this context are published as code/value pairs, which process replays to the
 * reporter on the event thread. done posts messages, refreshes views, closes the reporter, clears
 * the fields and clears the read cache; because SwingWorker executes only once, each container can
 * be activated once.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.entities.EntitySession;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ClientJobContainer extends SwingWorker<Object, Object[]> implements ClientJobExecutionContext {

	// see process()
	final static int reportPercentComplete = 1;
	final static int reportPercentCompleteDelta = 2;
	final static int reportStatusMessage = 3;
	final static int reportSubProgressMessage = 4;

	/**
	 * These fields are set by activate and nulled by dispose at the end of done; the worker thread
	 * reads clientFrame and job, and process and done read the rest on the event thread.
	 */
	ClientFrame clientFrame;
	ActionElement trigger;
	InfoView view;
	ClientJob job;
	ProgressReporter reporter;

	/**
	 * Holds whatever the job threw, so done can hand it to the message view and callers can read
	 * it through getExecutionException until dispose clears it.
	 */
	Throwable executionException = null;


	/**
	 * Entry point for jobs started from a UI action: the frame and view come from the trigger, the
	 * client context's pending messages are cleared, and reportOpen runs on the caller's thread
	 * before execute starts the worker.
	 */
	public void activate( ActionElement trigger, ClientJob job ) {

		this.clientFrame = trigger.getClientFrame();
		this.trigger = trigger;
		this.view = trigger.getViewContext();
		this.job = job;

		((NodeContext)clientFrame.getClientContext()).clearMessages();

		if ( view != null ) {

			MessageView messageView = view.getViewContainer().getMessageView();
			messageView.clearMessages();

			// A background job reports into the view's message area; any other job gets the
			// frame's progress dialog.
			if ( job.isBackgroundJob() )
				reporter = messageView;
			else {
				reporter = clientFrame.getProgressDialog( "Progress" );
			}
		} else {
			reporter = clientFrame.getProgressDialog( "Progress" );
		}

		reporter.reportOpen();

		// SwingWorker.execute runs only once per instance, so a second activate on the same
		// container will not run the job again.
		execute();
	}


	/**
	 * Same flow as the trigger variant, but there is no trigger and the client context's messages
	 * are not cleared.
	 */
	public void activate( InfoView view, ClientJob job ) {

		clientFrame = view.getViewContainer().getClientFrame();
		trigger = null;
		this.view = view;
		this.job = job;

		if ( view != null ) {

			MessageView messageView = view.getViewContainer().getMessageView();
			messageView.clearMessages();

			if ( job.isBackgroundJob() )
				reporter = messageView;
			else {
				reporter = clientFrame.getProgressDialog( "Progress" );
			}
		} else {
			reporter = clientFrame.getProgressDialog( "Progress" );
		}

		reporter.reportOpen();

		execute();
	}



	
	
	/**
	 * Used when no view is involved, so the frame's own message view is cleared and serves as the
	 * reporter for background jobs.
	 */
	public void activate( ClientFrame clientFrame, ClientJob job ) {

		this.clientFrame = clientFrame;
		this.trigger = null;
		this.view = null;
		this.job = job;

		MessageView messageView = clientFrame.getMessageView();
		messageView.clearMessages();

		if ( job.isBackgroundJob() ) {
			reporter = messageView;
		} else {
			reporter = clientFrame.getProgressDialog( "Progress" );
		}

		reporter.reportOpen();

		execute();
	}




	@Override
	// run in execution thread
	protected Object doInBackground() throws Exception {
		// Reset before the run so that a previous value cannot leak into this run's result.
		executionException = null;

		NoahContext clientContext = clientFrame.getClientContext();
		// The anonymous EntitySession calls job.run from its process method once execute opens the
		// session, and passes this container as the context, so the job's report calls come back
		// here.
		try {
			// open a client session for the job execution
			new EntitySession( clientContext ) {

				@Override
				protected void process() throws NoahException {
					job.run( ClientJobContainer.this );
				}

			}.execute();

		} catch (Exception e) {
			
			// The worker's result is null whether or not the job fails; the cause is not raised
			// through get() but kept here and logged to the client context.
			executionException = e;

			// hand exception on to clientContext
			clientContext.logException( e );

		}

		return null;
	}

	public Throwable getExecutionException() {
		return executionException;
	}
	

	/**
	 * Runs on the event thread with the chunks published since the last call, which may be
	 * batched. Each chunk is {code, value}: for example, reportPercentComplete(40f) publishes {1,
	 * 40.0f}, and that chunk leads to reporter.reportPercentComplete(40.0f). Unknown codes are
	 * ignored. When reporter is null after dispose, late chunks are dropped.
	 */
	@Override
	protected void process( List<Object[]> data ) {

		if ( reporter == null ) {
			return;
		}

		for ( Object[] d : data ) {

			if ( (Integer)d[0] == reportPercentComplete ) {
				reporter.reportPercentComplete( (Float)d[1] );

			} else if ( (Integer)d[0] == reportPercentCompleteDelta ) {
				reporter.reportPercentCompleteDelta( (Float)d[1] );

			} else if ( (Integer)d[0] == reportStatusMessage ) {
				reporter.reportStatusMessage( (String)d[1] );

			} else if ( (Integer)d[0] == reportSubProgressMessage ) {
				reporter.reportSubProgressMessage( (String)d[1] );
			}

		}
	}


	/**
	 * Runs on the event thread after doInBackground returns and does nothing if the frame is
	 * hidden. Otherwise it sends the context messages and the captured exception to the view's
	 * message view, or to the frame's message view, and the job refreshes its views. The finally
	 * block closes the reporter and disposes even if the refresh throws.
	 */
	@Override
	protected void done() {

		if ( ! clientFrame.isVisible() ) {
			return;
		}
		
		NoahContext clientContext = clientFrame.getClientContext();;
		try {
			if ( clientContext != null ) {
				MessageView messageView = view != null ? view.getViewContainer().getMessageView()
						: clientFrame.getMessageView();
				if ( messageView != null ) {
					messageView.addContextMessages( clientContext, executionException );
				}
			}
			job.refreshViews( this );
		}
		finally {
			reporter.reportClose();
			this.dispose();
			// clientContext was read before dispose nulled clientFrame, so the read cache can
			// still be cleared here.
			if ( clientContext != null )
				((NodeContext)clientContext).clearReadCache();
		}
	}


	// ClientJobExecutionContext implementation

	public NoahContext getNoahContext() {
		return clientFrame.getClientContext();
	}

	public InfoView getViewContext() {
		return view;
	}

	public ActionElement getTrigger() {
		return trigger;
	}

	public ClientFrame getClientFrame() {
		return clientFrame;
	}


	// ProgressReporter implementation

	@Override
	public void reportOpen() {
	}

	@Override
	public void reportPercentComplete( float percentComplete ) {
		// The int code and float value are autoboxed to Integer and Float, which matches the casts
		// in process; the outer array makes the pair one published chunk.
		publish( new Object[][]{ { reportPercentComplete, percentComplete } } );
	}

	@Override
	public void reportPercentCompleteDelta( float percentCompleteDelta ) {
		publish( new Object[][]{ { reportPercentCompleteDelta, percentCompleteDelta } } );
		
	}

	@Override
	public void reportStatusMessage( String statusMessage ) {

		publish( new Object[][]{ { reportStatusMessage, statusMessage } } );
	}

	@Override
	public void reportSubProgressMessage( final String statusMessage ) {

		publish( new Object[][]{ { reportSubProgressMessage, statusMessage } } );
	}
	
	@Override
	public void reportClose() {
	}


	/**
	 * Unlike the other report methods, this one bypasses publish: on the event thread the reporter
	 * is called directly, and from any other thread the call is queued with invokeLater.
	 */
	public void reportTitle( final String title ) {

		if ( SwingUtilities.isEventDispatchThread() ) {
			reporter.reportTitle( title );
			
		} else {
			
			try {
				SwingUtilities.invokeLater( new Runnable() {
					
					public void run() {
						reporter.reportTitle( title );
					}
					
				} );
			}
			catch( Exception e ) {}
		}
	}

	
	/**
	 * Reflects SwingWorker cancellation, so it becomes true once cancel has been called on this
	 * worker; jobs can poll it to stop early.
	 */
	@Override
	public boolean cancelRequested() {

		return this.isCancelled();
	}

	
	/**
	 * Drops all references so that the finished worker does not keep the frame, view and job
	 * reachable; after this, the getters return null.
	 */
	public void dispose() {
		clientFrame = null;
		trigger = null;
		view = null;
		job = null;
		reporter = null;
		executionException = null;
	}
	
	
	/**
	 * Counter, size, failure and cancel reports are accepted but ignored, and hasFailed returns
	 * false.
	 */
	@Override
	public void reportCounter(int counter) {
	}

	@Override
	public void reportCounterDelta(int counterDelta) {
	}

	@Override
	public void reportCounterMax(int counterMax) {
	}

	@Override
	public void reportDataSize(long dataSize) {
	}

	@Override
	public void reportDataSizeDelta(long dataSizeDelta) {
	}

	@Override
	public void reportSubCounter(int subCounter) {
	}

	@Override
	public void reportSubCounterDelta(int subCounterDelta) {
	}

	@Override
	public void reportFailed(String reason) {
	}
	
	@Override
	public void reportSubCounterMax(int subCounterMax) {
	}

	@Override
	public void reportSubCounterMaxDelta(int subCounterMaxDelta) {
	}

	@Override
	public boolean hasFailed() {
		return false;
	}

	@Override
	public void reportCancel() {
	}

}
