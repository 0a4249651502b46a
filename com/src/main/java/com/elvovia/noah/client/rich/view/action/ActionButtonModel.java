/*
 * Element model that also runs an action, given the application context, the hosting view and the
 * element itself.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public  interface ActionButtonModel extends ActionElementModel {

    void execute (NoahContext context, InfoView viewContext, ActionElement element) throws NoahException;

}
