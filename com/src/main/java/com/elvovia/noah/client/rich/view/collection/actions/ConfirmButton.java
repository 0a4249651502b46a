/*
 * Confirms the dialog holding the view: for entity views the form first checks its required
 * fields, then the frame is marked confirmed and closed. The view's frame must be a ConfirmDialog,
 * or the cast fails.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultActionButtonModel;
import com.elvovia.noah.client.rich.view.dialog.ConfirmDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class ConfirmButton extends DefaultActionButtonModel {
	private static final long serialVersionUID = -4640282583256122494L;
	
	@Override
	public void execute (NoahContext noahContext, InfoView view,
			ActionElement actionElement) throws NoahException {
		// Should validation throw, the later steps are skipped and the dialog stays open and
		// unconfirmed.
		if (view instanceof EntityView) {
			((EntityView)view).getForm().validateRequiredFields();
		}
		ConfirmDialog dlg = (ConfirmDialog)view.getViewContainer().getClientFrame();
		dlg.setConfirmed(true);
		dlg.closeDialog();
	}
	
	public void refreshElementStatus(ActionElement element, InfoView view) {
		// always active
	}
}
