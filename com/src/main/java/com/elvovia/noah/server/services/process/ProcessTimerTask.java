package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts one scheduled process each period. It opens and closes its own context for every run.
 */
class ProcessTimerTask extends TimerTask {
	NoahProcessService service;
	ServerProcessSchedule schedule;
	long lastRun;
	long period;

	ProcessTimerTask(NoahProcessService service, ServerProcessSchedule schedule) {
		this.service = service;
		this.schedule = schedule;
		lastRun = 0;
	}
	
	public void schedule(NoahContext context,Timer timer) throws NoahException {
		period = schedule.getPeriod(context);
		// At a fixed rate, ticks missed after a delay can fire back to back. run() drops any tick
		// that was due before the last successful start.
		timer.scheduleAtFixedRate(this, schedule.getStartDelay(context), period);
	}
	
	@Override
	public void run() {
		// lastRun starts at 0, so the first tick always passes. A tick due one period after the
		// previous one runs even when that one started a little late.
		long now = System.currentTimeMillis();
		if (scheduledExecutionTime() < lastRun)
			return;	//Skip this schedule: it was due before the last start.
		if (service == null)
			return;
		NoahContext context = service.createProcessServiceContext();
		try {
			String processName = schedule.getProcessName(context);
			ServerProcessParameters params = schedule.getProcessParameters();
			service.startProcess(context, processName, params);
			// Set only after a successful start (to the time it began), so a failed start is
			// tried again at the next tick.
			lastRun = now;
		} catch (Throwable e) {
			context.logException(e);
		} finally {
			try { context.close(); } catch (Exception ignore) {}
		}
	}
	
	@Override
	public boolean cancel() {
		boolean val = super.cancel();
		// Clearing service makes a tick that is already running or queued return at the null check
		// instead of starting the process.
		service = null;
		schedule = null;
		return val;
	}
}
