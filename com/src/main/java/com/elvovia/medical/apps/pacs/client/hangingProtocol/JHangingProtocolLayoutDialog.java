/*
 * Shows a modal dialog that edits a copy of a layout grid in a JTable with OK and Cancel buttons.
 * showLayoutDialog clones the grid, builds the dialog, centers it on the default screen at 500 by
 * 300 and blocks while it is open. It then returns the edited copy if OK was pressed, or null
 * otherwise. The button listeners and showLayoutDialog communicate through the static allOK flag,
 * which is shared by every instance of the dialog.
 */
package com.elvovia.medical.apps.pacs.client.hangingProtocol;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class JHangingProtocolLayoutDialog extends JDialog 
{
	
	private static final long serialVersionUID = 7892238096411386258L;

	public static HPtabDefinitions showLayoutDialog(final ClientFrame frame, 
		final HPtabDefinitions defs) {
		// Reset before showing, because closing the window does not touch the flag; a previous OK
		// would otherwise make a later close count as confirmed.
		allOK = false;
		// Edits go to this copy, so Cancel leaves the caller's grid untouched.
		final HPtabDefinitions defsCopy = (HPtabDefinitions)defs.clone();
		final JHangingProtocolLayoutDialog dialog =  
			new JHangingProtocolLayoutDialog(frame, defsCopy);
		DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment().
							getDefaultScreenDevice().getDisplayMode();
		int screenWidth = dm.getWidth();
		int screenHeight = dm.getHeight();		
		// Centers on the default screen; for a 1920 by 1080 display this gives x = (1920 - 500) /
		// 2 = 710 and y = (1080 - 300) / 2 = 390.
		dialog.setBounds((screenWidth - 500) / 2,
							(screenHeight - 300) / 2, 500, 300);
		// The dialog is modal, so this blocks until OK, Cancel or closing disposes it; allOK is
		// read only afterwards.
		dialog.setVisible(true);
		return allOK ? defsCopy : null;		
	}
	
	public JHangingProtocolLayoutDialog(ClientFrame frame, 
		final HPtabDefinitions defs)
		throws HeadlessException {
		// The frame is the main frame or a dialog, a window either way.
		super((Window) frame, StringDictionary.getInstance().getString("Button.HangingProtocolLayout.label"),
			Dialog.ModalityType.APPLICATION_MODAL);
		createComponents(frame.getTheme(), defs);
		setAlwaysOnTop(true);
		// Closing with the window button disposes the dialog without setting allOK, so
		// showLayoutDialog returns null.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Static, so every dialog instance shares one flag.
	 */
	static boolean allOK;
	JTable layoutTable;
	
	protected void createComponents(UITheme theme, HPtabDefinitions defs) {
		getContentPane().setLayout(new BorderLayout());
		theme.getStyle(1, "infoview.panel")
			.apply((JComponent) getContentPane()); 
		
		// The table uses the grid directly as its model, so typed values reach the copy through
		// setValueAt.
		layoutTable = new JTable(defs); 
		theme.getStyle(1, "collectionview.table")
			.apply(layoutTable); 

		JTableHeader header = layoutTable.getTableHeader();
		header.setReorderingAllowed(false);
		// A preferred height of zero hides the column-letter header.
		header.setPreferredSize(new Dimension(1, 0));
		JScrollPane scroll = theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED, 1);
		scroll.setViewportView(layoutTable);
		JButton btnOK = theme.createButton(1, false, UITools.createIcon(theme
				.getIconFile("OK")),
				"OK", null, "OK", 120, 23, null);
		JButton btnCancel = theme.createButton(1, false, UITools.createIcon(theme
				.getIconFile("Cancel")),
				"Cancel", null, "Cancel", 120, 23, null);
		btnOK.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e){  
				 // Commits a cell that is still being edited, so the last typed value reaches the
				 // model before the dialog closes; without this step that edit would be lost.
				 if (layoutTable.isEditing()) {
					 layoutTable.getCellEditor().stopCellEditing();
				 }
				 allOK = true;
	             dispose();
			 }
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cleared so showLayoutDialog returns null and discards the copy.
				allOK = false;
				dispose();
			}
			
		});
		JPanel buttonsPane = new JPanel(); 
		theme.getStyle(1, "infoview.panel")
			.apply(buttonsPane); 
		buttonsPane.add(btnOK);
		buttonsPane.add(btnCancel);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttonsPane,  BorderLayout.SOUTH);
	}
	

		
}
