/*
 * Declares the host that lays out InfoViews inside a ClientFrame, where each view is addressed by
 * its parent view and an index. It opens views from an InfoViewsContents and shows, replaces,
 * removes and focuses them by position. It also finds the view that encloses a component and
 * exposes the current dialog and the message view.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;

public interface InfoViewContainer {
	ClientFrame getClientFrame();

	boolean isEmpty();

	InfoViewDialog getCurrentDialog();

	MessageView getMessageView();

	InfoView open(InfoViewsContents viewsContents);

	void removeAllViews();

	void removeViews(InfoView parent, int fromIdx);

	void removeViews(InfoView parentView, int fromIdx, int toIdx);

	boolean showViewAt(InfoView parent, int index, InfoView iv);

	boolean replaceViewAt(InfoView parent, int index, InfoView iv);

	InfoView getFirstView();

	InfoView getViewAt(InfoView parent, int index);

	void requestViewFocusAt(InfoView parent, int index);

	InfoView getContainingView(Component c);

	boolean onKeyEvent(KeyEvent keyEvent);

	void onUserEvent(AWTEvent awtEvent);

	void dispose();
}
