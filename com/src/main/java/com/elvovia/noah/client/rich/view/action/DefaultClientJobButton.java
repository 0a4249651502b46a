/*
 * Abstract base that is both an element model and a client job. It keeps the spec parameters for
 * subclasses and leaves the run, refresh and cancel hooks empty. It reports itself as a
 * background, cancelable job. Subclasses must supply getName.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.common.NoahException;

public abstract class DefaultClientJobButton implements ActionElementModel, ClientJob {

    /**
     * Set by setParameters; null before that call.
     */
    protected ActionControlSpec.Parameters parameters;

    public void setParameters (ActionControlSpec.Parameters parameters) {
        this.parameters = parameters;
    }

    public void refreshElementStatus (ActionElement element, InfoView viewContext) {
        // do nothing here
    }

    public abstract String getName ();

    public void run (ClientJobExecutionContext context) throws NoahException {
    	// do nothing here
    }

    public void refreshViews (ClientJobExecutionContext context) {
    	// do nothing here
    }

    /**
     * Override to return false for a job that must not run in the background.
     */
    public boolean isBackgroundJob () {
        return true;
    }

    public boolean isCancelable () {
        return true;
    }

    public void onCancel (ClientJobExecutionContext context) {
    	// do nothing here
    }

}
