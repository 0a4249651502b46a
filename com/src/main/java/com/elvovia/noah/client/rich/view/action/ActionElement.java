/*
 * Contract for a UI action control that bind ties to a view, its control spec and a model; it then
 * exposes enabled and selected state, a sub-action and a status refresh.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;

public interface ActionElement {

    ClientFrame getClientFrame();

    void bind(InfoView viewContext, ActionControlSpec spec, ActionElementModel model);

    void setEnabled(boolean b);

    boolean isEnabled();

    void setSelected (boolean b);

    InfoView getViewContext ();

    SubActionModel.SubAction getSubAction ();

    void refreshControlStatus ();
}
