/*
 * Keeps a print action enabled only while its collection view has rows; it adds no execute of its
 * own.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultActionButtonModel;
import com.elvovia.noah.client.rich.view.collection.CollectionView;

public class PrintButton extends DefaultActionButtonModel {
	private static final long serialVersionUID = 5733817804954159329L;
	
	public void refreshElementStatus (ActionElement element, InfoView view) {
		// The cast requires the view to be a CollectionView.
		boolean empty = ((CollectionView)view).isEmpty();
		element.setEnabled(!empty);
	}
}
