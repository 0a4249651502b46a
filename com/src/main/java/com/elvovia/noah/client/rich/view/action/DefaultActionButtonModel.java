/*
 * No-op button model: every method is empty, so subclasses override only what they need and
 * inherit harmless defaults for the rest.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class DefaultActionButtonModel implements ActionButtonModel {

    private static final long serialVersionUID = 9178911341931695869L;

    /**
     * Does nothing; a subclass overrides this to give the button its action.
     */
    public void execute (NoahContext context, InfoView viewContext, ActionElement element) throws NoahException {
        // Default implementation does nothing
    }

    public void setParameters (ActionControlSpec.Parameters parameters) {
        // DO nothing here
    }

    public void refreshElementStatus (ActionElement element, InfoView viewContext) {
        // do nothing here
    }
}
