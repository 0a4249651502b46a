/*
 * Contract for the server administration window. Beyond the frame behavior it inherits, it exposes
 * the menu bar, visibility, theme, styling hooks for tables, panels and scroll panes, tab-pane
 * creation and refresh.
 */
package com.elvovia.noah.server;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public interface ServerConsole extends ClientFrame {

	public JMenuBar getJMenuBar();

	public void setVisible(boolean isVisible);

	public UITheme getTheme();

	public void applyTableStyle(JTable table);

	public void applyPanelStyle(JPanel panel);

	public void applyScrollerStyle(JScrollPane scroller);

	public JTabbedPane createTabs();

	public void refresh();
}
