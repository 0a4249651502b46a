/*
 * Serializable behaviour behind an action element: it takes the spec's parameters and updates an
 * element's status for a given view.
 */
package com.elvovia.noah.client.rich.view.action;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;

import java.io.Serializable;

public interface ActionElementModel extends Serializable {

    void setParameters (ActionControlSpec.Parameters parameters);

    void refreshElementStatus (ActionElement element, InfoView viewContext);
}
