/*
 * Base panel for node detail views: a box in the north with a 14-point title above a 12-point
 * subtitle, and one exchangeable properties component in the center. The constructor calls
 * createComponents. Subclass overrides therefore run before the subclass's own field initializers
 * and must call super to get the labels.
 */
package com.elvovia.noah.server.services.entities.console;

import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.server.ServerConsole;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * JNodeProperties view displays details for an entities node.
 * 
 *
 */
public abstract class JNodeProperties extends JPanel  {
	protected ServerConsole container;
	JLabel title;
	JLabel subTitle;
	JComponent propertiesView;
	
	public JNodeProperties(ServerConsole container) {
		container.applyPanelStyle(this);
		setLayout(new BorderLayout());
		this.container = container;
		createComponents();
	}

	protected void createComponents() {
		Box box = new Box(BoxLayout.Y_AXIS);
		box.setBorder(new EmptyBorder(6,6,6,6));
		title = new JLabel();
		title.setFont(UITools.getArialFont(Font.PLAIN, 14));
		box.add(title);
		subTitle = new JLabel();
		subTitle.setFont(UITools.getArialFont(Font.PLAIN, 12));
		box.add(subTitle);
		add(box, BorderLayout.NORTH);
	}
	
	protected void setPropertiesView(JComponent view) {
		// Passing the current component does nothing; a different one replaces the old center
		// child and triggers a new layout.
		if(this.propertiesView == view) return;
		if(this.propertiesView != null) remove(this.propertiesView);
		this.propertiesView = view;
		add(view, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	protected void setTitleText(String text) {
		title.setText(text);
	}

	protected void setSubTitleText(String text) {
		subTitle.setText(text);
	}
}
