/*
 * Base for long-running server jobs that run step by step on the caller's thread. start() records
 * the run in a ServerProcessInfo, calls initialize, then calls nextStep until it returns false or
 * a stop is requested, and always calls finalize and reports the final status to the node's
 * process service. pause(), resume() and stop() only set volatile flags, which the running loop
 * checks between steps. Status and progress written through the helpers are clamped to fixed
 * ranges.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public abstract class ServerProcess {
	String name;
	String description;
	ServerProcessInfo info;
	/**
	 * Volatile because other threads set these flags while the loop in start() reads them.
	 */
	volatile boolean stopRequest;
	volatile boolean pauseRequest;
	ServerProcessParameters defaultParams;

	public ServerProcess(NoahContext context,String name,String description) throws NoahException {
		this.name = name;
		this.description = description;
		info = new ServerProcessInfo(context,name,description);
		setStatus(ServerProcessInfo.IDLE);
		stopRequest = false;
		pauseRequest = false;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns a clone, so callers cannot change the live info the running process updates.
	 */
	public ServerProcessInfo getInfo() {
		return info.clone();
	}
	
	protected void setMessage(String msg) {
		info.setMessage(msg);
	}
	
	protected void setProgress(float progress) {
		// Clamped to 0..100, for example 120 is stored as 100. In setProgressDelta, 95 plus 10
		// also gives 100.
		progress = Math.min(Math.max(progress, 0), 100);
		info.setProgress(progress);
	}
	
	protected void setProgressDelta(float delta) {
		float progress = info.getProgress();
		progress += delta;
		progress = Math.min(Math.max(progress, 0), 100);
		info.setProgress(progress);
	}
	
	protected void setStatus(int status) {
		// Status codes are clamped to 0..7, for example 9 becomes 7 and -1 becomes 0.
		status = Math.min(Math.max(status,0),7);
		info.setStatus(status);
	}
	
	protected abstract void initialize(NoahContext context,ServerProcessParameters params) throws NoahException;
	
	protected abstract boolean nextStep(NoahContext context) throws NoahException;
	
	protected abstract void finalize(NoahContext context) throws NoahException;
	
	/**
	 * params must be non-null: it is read before the try, so a failure there skips finalize and
	 * the status update.
	 */
	public void start(NoahContext context,ServerProcessParameters params) throws NoahException {
		setStatus(ServerProcessInfo.STARTED);
		info.started(params.getUserName(), params.getUserFullName(),params.getDescription());
		try {
			initialize(context,params);
			while (!stopRequest) {
				Thread.yield();
				if (!nextStep(context))
					break;	//No more steps
				else if (pauseRequest) { //Pausing
					try {
						setStatus(ServerProcessInfo.PAUSED);
						synchronized (this) {
							while (pauseRequest)
								wait();
						}
						setStatus(ServerProcessInfo.RESUMED);
					} catch (Exception ignore) { break; }
				}
			}
			setStatus(stopRequest ? ServerProcessInfo.STOPPED : ServerProcessInfo.COMPLETED);
		} catch (Throwable e) {
			setStatus(ServerProcessInfo.FAILED);
			if (info.getMessage() == null)
				info.setMessage(e.getMessage());
			context.handleException(e);
		} finally {
			// Runs on success, failure and stop. finalize errors are only logged, so info.ended
			// and the status update still happen.
			try 
			{ 
				this.finalize(context); 
			} catch (Throwable ignore) {
				context.logException(ignore);
			}
			info.ended();
			context.getNode().getProcessService().updateProcessStatus(context,getName());
		}
	}
	
	public void pause() throws NoahException {
		this.pauseRequest = true;
	}
	
	public void resume() throws NoahException {
		// Notifies only if a pause was requested. The running thread is the only one waiting on
		// this monitor.
		if (this.pauseRequest) {
			pauseRequest = false;
			synchronized (this) {
				this.notify();
			}
		}
	}
	
	public void stop() throws NoahException {
		this.stopRequest = true;
	}
	
	public boolean stopRequested() {
		return this.stopRequest;
	}
	
	public ServerProcessParameters getDefaultParams() {
		return defaultParams;
	}
	
	public void setDefaultParams(ServerProcessParameters defaultParams) {
		this.defaultParams = defaultParams;
	}

	/**
	 * Ignores every report and maps cancelRequested to the process's stop flag, so code that takes
	 * a ProgressReporter can be cancelled by stop().
	 */
	public class ProcessProgressReporter implements ProgressReporter {

		public void reportTitle(String title) {
		}

		public void reportStatusMessage(String status) {
		}

		public void reportSubProgressMessage(String status) {
		}

		public void reportPercentComplete(float percent) {
		}

		public void reportPercentCompleteDelta(float percentDelta) {
		}

		public void reportCounter(int counter) {
		}

		public void reportCounterDelta(int counterDelta) {
		}

		public void reportSubCounter(int counter) {
		}

		public void reportSubCounterDelta(int counterDelta) {
		}

		public void reportCounterMax(int counterMax) {
		}

		public void reportSubCounterMax(int counterMax) {
		}

		public void reportSubCounterMaxDelta(int counterMaxDelta) {
		}

		public void reportDataSize(long dataSize) {
		}

		public void reportDataSizeDelta(long dataSizeDelta) {
		}

		public void reportOpen() {
		}

		public void reportClose() {
		}

		public void reportFailed(String failMessage) {
		}

		public void reportCancel() {
		}

		public boolean cancelRequested() {
			return ServerProcess.this.stopRequested();
		}

		public boolean hasFailed() {
			return false;
		}
		
	}
}
