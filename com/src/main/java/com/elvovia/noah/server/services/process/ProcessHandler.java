/*
 * Runs one process on a pool thread of NoahProcessService. It takes a fresh service context, calls
 * process.start with the chosen parameters, logs any Throwable to that context instead of letting
 * it escape the pool thread, and always closes the context.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;

public class ProcessHandler implements Runnable {

    NoahProcessService service;
    Parameters params;

    public ProcessHandler(NoahProcessService service, Parameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void run() {
        Parameters params = this.params;
        ServerProcess process = params.getProcess();

        NoahContext ctx = service.createProcessServiceContext();
        try {
          try {
            process.start(ctx, params.getProcessParams());
          } catch (Throwable t) {
            ctx.logException(t);
          }
        } finally {
          // Errors while closing are dropped, so they cannot replace an exception already logged
          // or escape the pool thread.
          try { ctx.close(); } catch (Exception e) {}
        }
    }

    /**
     * Pairs a process with its start parameters; the parameters may be null when no defaults were
     * registered.
     */
    static class Parameters {

        ServerProcess process;
        ServerProcessParameters processParams;

        Parameters(ServerProcess process, ServerProcessParameters processParams) {
            this.process = process;
            this.processParams = processParams;
        }

        public ServerProcessParameters getProcessParams() {
            return processParams;
        }

        public ServerProcess getProcess() {
            return process;
        }
    }
}
