/*
 * Runs a ClientTask on a SwingWorker thread without a progress reporter and keeps the frame in
 * wait mode for the duration. activate fills in the frame, trigger, view and task, clears messages
 * and starts the worker. doInBackground runs the task inside an EntitySession and keeps any
 * Throwable. done posts messages to the view, refreshes views, leaves wait mode and clears the
 * read cache.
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

import javax.swing.SwingWorker;

public class ClientTaskContainer extends SwingWorker<Object, Object> implements ClientTaskExecutionContext {

	ClientFrame clientFrame;
	ActionElement trigger;
	InfoView view;
	ClientTask task;

	Throwable executionException = null;



	/**
	 * enterWaitMode is called on the caller's thread before execute and is paired with
	 * exitWaitMode in done's finally block, so wait mode ends even if refreshViews throws.
	 */
	public void activate( ActionElement trigger, ClientTask task ) {

		this.clientFrame = trigger.getClientFrame();
		this.trigger = trigger;
		this.view = trigger.getViewContext();
		this.task = task;

		clientFrame.enterWaitMode( true );
		((NodeContext)clientFrame.getClientContext()).clearMessages();


		if ( view != null ) {

			MessageView messageView = view.getViewContainer().getMessageView();
			messageView.clearMessages();
		}

		execute();
	}


	public void activate( InfoView view, ClientTask task ) {

		clientFrame = view.getViewContainer().getClientFrame();
		trigger = null;
		this.view = view;
		this.task = task;

		clientFrame.enterWaitMode( true );
		((NodeContext)clientFrame.getClientContext()).clearMessages();


		if ( view != null ) {

			MessageView messageView = view.getViewContainer().getMessageView();
			messageView.clearMessages();
		}

		execute();
	}



	@Override
	// run in execution thread
	protected Object doInBackground() throws Exception {
		executionException = null;

		NoahContext clientContext = clientFrame.getClientContext();
		try {
			// open a client session for the task execution
			new EntitySession( clientContext ) {

				@Override
				protected void process() throws NoahException {
					task.run( ClientTaskContainer.this );
				}

			}.execute();

		} catch (Throwable e) {

			// Unlike ClientJobContainer, errors are caught here as well as exceptions, so any
			// failure of the task ends up in executionException and the log.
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
	 * Messages are shown only when a view is set, with no fallback to a frame-level message view.
	 * The fields are not cleared afterwards, so the getters still work once the task has finished.
	 */
	@Override
	protected void done() {

		NoahContext clientContext = clientFrame.getClientContext();;
		try {
			if ( view != null ) {
				MessageView messageView = view.getViewContainer().getMessageView();
				if ( messageView != null ) {
					messageView.addContextMessages( clientContext, executionException );
				}
			}
			task.refreshViews( this );
		}
		finally {
			clientFrame.exitWaitMode();
			if ( clientContext != null )
				((NodeContext)clientContext).clearReadCache();
		}
	}


	// ClientTaskExecutionContext implementation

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


	/**
	 * Messages passed here are accepted and ignored.
	 */
	public void displayMessage( final String message ) {
	}



}
