package com.elvovia.medical.apps.pacs.forms;

import com.elvovia.noah.common.NoahException;

import javax.swing.JPanel;

/**
 * One page of a user form, shown as a tab of the user forms dialog. A page class lives in this
 * package and has a (NoahContext, long examinationId, long formId) constructor.
 */
public abstract class StandardUserFormPage extends JPanel {

	private static final long serialVersionUID = 6071623540944436263L;

	/**
	 * The title of the page's tab.
	 */
	public abstract String getTabName();

	/**
	 * Stores what the user entered on the page.
	 */
	public abstract void saveData() throws NoahException;
}
