/*
 * Confirmation dialog on top of JInfoViewDialog: open clears the flag, setConfirmed records the
 * user's answer, onCancel clears it again, and callers read the outcome through isConfirmed.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;

import java.awt.HeadlessException;

/**
 * Dialog that records whether the user confirmed.
 */
public class JConfirmSelectionDialog extends JInfoViewDialog implements ConfirmActionDialog {
	private static final long serialVersionUID=6022310198999666766L;
	/**
	 * Stays false unless setConfirmed(true) is called after the latest open.
	 */
	boolean confirmed=false;
	
	public JConfirmSelectionDialog(ClientFrame frame, String title) throws HeadlessException {
		super(frame,title,0,DEFAULT_MODALITY);
	}

	public JConfirmSelectionDialog(InfoViewDialog ivd, String title) throws HeadlessException {
		super(ivd,title,0,DEFAULT_MODALITY);
	}

	public void open(InfoView context, InfoViewsContents source) {
		// Reset on every open so that an earlier confirmation is not reported again.
		confirmed=false;
		super.open(context,source);
	}
	
	public void setConfirmed(boolean b) {
		confirmed=b;
	}

	public boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * Cancel reports not confirmed even if setConfirmed(true) was called earlier in the same
	 * session.
	 */
	protected void onCancel() {
		confirmed=false;
	}

	protected boolean isDisposable() {
		return false;
	}
}
