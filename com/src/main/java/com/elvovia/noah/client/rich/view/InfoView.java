/*
 * Declares the contract for a view hosted in an InfoViewContainer. The view holds a spec and a
 * current mode, binds an InfoSource as its data, tracks a modified flag, and updates its view,
 * header and actions on refresh events. It extends both ModificationListener and RefreshListener
 * and also accepts such listeners, so one view can register with another. A parent link and a
 * level place it in a hierarchy of views.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.ModificationListener;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.event.RefreshListener;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.InfoSource;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public interface InfoView extends ModificationListener, RefreshListener {
	NoahContext getContext();

	InfoViewContainer getViewContainer();

	int getLevel();

	void setParentView(InfoView iv);

	InfoView getParentView();

	InfoViewSpec getSpec();

	void setSpec(InfoViewSpec spec, String modeID);

	InfoViewModeSpec getCurrentModeSpec();

	void setMode(String modeID);

	void bindInfoSource(InfoSource infoSource);

	InfoSource getInfoSource();

	void setIsModified(boolean isModified);

	boolean isModified();

	void refresh(RefreshEvent e);

	void addRefreshListener(RefreshListener l);

	void removeRefreshListener(RefreshListener l);

	void updateView(RefreshEvent refreshEvent);

	void updateHeader(RefreshEvent refreshEvent);

	void updateActions(RefreshEvent refreshEvent);

	void addModificationListener(ModificationListener listener);

	void removeModificationListener(ModificationListener listener);

	void onShow();

	void setContainerPos(int pos);

	int getContainerPos();

	void registerActionShortcut(KeyStroke keyStroke, ActionListener actionListener);

	Font getBaseFont();

	boolean hasFocus();

	void onViewGainedFocus(Component from);

	void onViewLostFocus(Component to);

	/**
	 * JActionButton calls this before running its action model. A NoahException thrown here skips
	 * that model, because the button catches the exception, logs it and shows the context
	 * messages.
	 */
	void onAction(ActionElement element) throws NoahException;

	boolean onKeyEvent(KeyEvent keyEvent);

	void performDefaultAction();

	void performAction(String actionID);

	void dispose();
}
