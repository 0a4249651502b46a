/*
 * A modal dialog that shows user form pages as tabs and saves them on request. Both frame-owned
 * constructors store the context and owning ClientFrame, style a panel from the PTS theme and add
 * one tab per page; the third constructor builds an empty dialog centred over an imaging viewer
 * and stores neither. saveData walks the tabs in order and asks each page to save its data.
 */
package com.elvovia.medical.apps.pacs.client.forms;

import com.elvovia.medical.apps.pacs.forms.StandardUserFormPage;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class UserFormsFiller extends JDialog {

	private static final long serialVersionUID = 2274074706601396825L;
	
	JPanel panel;

	private JTabbedPane tabs;
	
	private NoahContext ctx;
	
	private ClientFrame frame;

	public UserFormsFiller(NoahContext ctx, JFrame parent, StandardUserFormPage[] pages) {
		// The parent must also be a ClientFrame, or the cast in the next line throws.
		super(parent, true);
		initialize(ctx, (ClientFrame) parent, pages);
	}


	public UserFormsFiller(NoahContext ctx, JDialog parent, StandardUserFormPage[] pages) {
		super(parent, true);
		initialize(ctx, (ClientFrame) parent, pages);
	}

	protected void initialize(NoahContext ctx, ClientFrame parent, StandardUserFormPage[] pages) {
		this.ctx = ctx;
		this.frame = parent;
		setTitle(StringDictionary.getInstance().getString("Dialog.UserPreferences.title"));
		UITheme theme = PTSInitializer.getTheme();
		createPanel(theme);
		createTabs(theme, pages);
		setSize(500, 500);
	}


	public UserFormsFiller(JImagingViewer parent) {
		super(parent, true);

		setTitle(StringDictionary.getInstance().getString("Dialog.UserPreferences.title"));

		createPanel(parent.getTheme());
		
		createTabs(parent.getTheme(), null);

		setSize(300, 500);

		JImageViewPanel imageView = parent.getCurrentImageViewPanel();
		
		if ( imageView != null ) {
			// Centers over the image panel, e.g. a panel at screen x 100 and width 800 with the dialog
			// 300 wide gives x 100 + 250 = 350.
			Point origin = new Point(0, 0);
			SwingUtilities.convertPointToScreen(origin, imageView);
			setLocation(
					origin.x + (imageView.getWidth() - getWidth())/2,
					origin.y + (imageView.getHeight() - getHeight())/2
			) ;
		}
		
	}

	protected void createPanel(UITheme theme) {
		panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// The panel takes the container style, but its background is then replaced by the action
		// button background, which is also set on the dialog.
		theme.getStyle(1, "infoview.container.panel").apply(panel);
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		panel.setOpaque(true);

		Color bkgnd = theme.getStyle(1, "infoview.actions.button").getBackground();
		panel.setBackground(bkgnd );
		this.setBackground(bkgnd );
		add(panel);
	}


	protected void createTabs(UITheme theme, StandardUserFormPage[] pages) {
		tabs = theme.createTabbedPane(new Insets(2, 2, 2, 2));
		// No pages yields an empty tab pane
		if ( pages != null ) {
			for ( StandardUserFormPage page : pages ) {
				// Each page is itself the tab component, which saveData relies on when it casts
				// the tabs back.
				tabs.add(page.getTabName(), page);
			}
		}
		panel.add(tabs, BorderLayout.CENTER);
	}

	public void saveData() {
		Component[] comps = tabs.getComponents();
		int tabCount = comps.length;
		StandardUserFormPage comp;
		for (int i = 0 ; i < tabCount; i++ ) {
			// Every tab component is assumed to be a StandardUserFormPage; the cast fails for
			// anything else.
			comp = ((StandardUserFormPage) comps[i]);
			try {
				comp.saveData();
			} catch (NoahException e) {
				frame.alert("Messages.Error.UserForms.CannotSaveData", null);
				ctx.logException(e);
			}
		}
	}
}
