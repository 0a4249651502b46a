/*
 * Abstract base that is both an element model and a client task. It stores the spec parameters for
 * subclasses and leaves status refresh, run and refreshViews empty.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.common.NoahException;

public abstract class DefaultClientTaskButton implements ActionElementModel, ClientTask {

    /**
     * Null until setParameters stores the spec's parameters.
     */
    protected ActionControlSpec.Parameters parameters;

    public void setParameters (ActionControlSpec.Parameters parameters) {
        this.parameters = parameters;
    }

    public void refreshElementStatus (ActionElement element, InfoView viewContext) {
    	// do nothing here
    }

    /**
     * Empty; subclasses put the task's work here.
     */
    public void run (ClientTaskExecutionContext context) throws NoahException {
    	// do nothing here
    }

    public void refreshViews (ClientTaskExecutionContext context) {
    	// do nothing here
    }

}
