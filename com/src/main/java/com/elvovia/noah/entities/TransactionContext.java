package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahException;

/**
 * General interface for providing transaction context in Noah.
 */
public interface TransactionContext {

    /**
     * Public status codes that callers compare against getStatus. Each in-progress state is just
     * below its finished state (20/25, 30/35), so renumbering changes that ordering.
     */
    public static final int NO_TRANSACTION = 0;
    public static final int TRANSACTION_STARTED = 10;
    public static final int TRANSACTION_COMMITTING = 20;
    public static final int TRANSACTION_COMMITTED = 25;
    public static final int TRANSACTION_ABORTING = 30;
    public static final int TRANSACTION_ABORTED = 35;
    public static final int TRANSACTION_TIMEDOUT = 40;
    /**
     * Follows TRANSACTION_TIMEDOUT directly and is the highest code.
     */
    public static final int INDETERMINATE = 41;

    /**
     * Returns the status of the context.
     */
    public int getStatus();

    /**
     * Begin a new transaction.
     */
    public void begin() throws NoahException;

    /**
     * Commit phase one of the commit: prepare the backend
     * for commit.
     */
    public void commitPhaseOne() throws NoahException;

    /**
     * Commit phase two. This method should not throw an exception,
     * since it is the last phase of the commit.
     */
    public void commitPhaseTwo();

    /**
     * Aborts this transaction and any actions it has done.
     */
    public void abort();

    /**
     * Aborts and resets this transaction and any actions
     * it has done, but still retains the resource held.
     */
    public void reset();

}
