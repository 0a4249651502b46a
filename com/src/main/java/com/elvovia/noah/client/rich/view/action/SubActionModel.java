/*
 * Supplies the sub-actions available for a context and view; each is a Swing Action that also
 * carries a value.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

import javax.swing.Action;

public interface SubActionModel {

    ArrayList<SubAction> getSubActions (NoahContext context, InfoView viewContext) throws NoahException;

    public interface SubAction extends Action {
        Object getValue();
    }

}
