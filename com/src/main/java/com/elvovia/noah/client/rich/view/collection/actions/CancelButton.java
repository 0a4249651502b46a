/*
 * Closes entity editing under a view. With a CollectionView parent, a dialog whose view sits at
 * container position 0 is cancelled as a whole, and in every other case the parent collection just
 * hides its entity view. Without such a parent, a dialog frame is cancelled, and in any other
 * frame the action does nothing.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultActionButtonModel;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class CancelButton extends DefaultActionButtonModel {
	private static final long serialVersionUID = 8319058059599381539L;

	@Override
	public void execute (NoahContext noahContext, 
			InfoView view, ActionElement element) 
			throws NoahException {
		ClientFrame frame = view.getViewContainer().getClientFrame();
		boolean isDialog = frame instanceof InfoViewDialog;
		InfoView parentView = view.getParentView();
		
		if (parentView != null && parentView instanceof CollectionView) {
			// Position 0 means the view fills the dialog itself, so closing the dialog is the way
			// to drop it; at deeper positions only the nested entity view is hidden.
			if (isDialog && view.getContainerPos() == 0) {
				((InfoViewDialog)frame).cancel();
			} else {
				((CollectionView)parentView).hideEntityView();
			}
		} else if (isDialog) {
			((InfoViewDialog)frame).cancel();
		}
	}

	/**
	 * Left empty so the button is never disabled.
	 */
	@Override
	public void refreshElementStatus(ActionElement element, InfoView view) {
		// always active
	}
}
