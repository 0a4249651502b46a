/*
 * Modal, always-on-top dialog that shows one DICOM object as a JAttributeSetTree, or two side by
 * side in a split pane for comparison. The static helpers build it, centre it on the default
 * screen and block until the user closes it.
 */
package com.elvovia.medical.apps.pacs.server.dicom.view;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.dcm4che2.data.DicomObject;

public class JAttributeSetDialog extends JDialog {

    private static final long serialVersionUID = 7892238096411386258L;
    /**
     * tree1 is set by both layouts; tree2 only by the comparison layout.
     */
    JAttributeSetTree tree1;
    JAttributeSetTree tree2;
    
	public static void showDicomObject(DicomObject aDcmObj) {
		JAttributeSetDialog dialog = new JAttributeSetDialog(aDcmObj);
		DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		int width = dm.getWidth();
		int height = dm.getHeight();
		// Centres a 500 by 300 dialog; on a 1920 by 1080 screen x is (1920-500)/2 = 710 and y is
		// (1080-300)/2 = 390.
		dialog.setBounds((width-500)/2, (height-300)/2, 500, 300);
		// Blocks here until the dialog is closed, because it is modal.
		dialog.setVisible(true);
	}
    
	public static void showDicomObject(
			DicomObject aDcmObj1,
			DicomObject aDcmObj2) {
		JAttributeSetDialog dialog = new JAttributeSetDialog(aDcmObj1, aDcmObj2);
		DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		int width = dm.getWidth();
		int height = dm.getHeight();
		// Same centring as above but 800 wide to fit the two trees.
		dialog.setBounds((width-800)/2, (height-300)/2, 800, 300);
		dialog.setVisible(true);
	}
	
	public JAttributeSetDialog(
			DicomObject aDcmObj) throws HeadlessException {
		// The null owner is cast to Frame to pick that JDialog constructor; true makes the dialog
		// modal.
		super((Frame)null, "DICOM DicomElement Set", true);
		createComponents(aDcmObj);
		setAlwaysOnTop(true);
	}

	public JAttributeSetDialog(
			DicomObject aDcmObj1, 
			DicomObject aDcmObj2) throws HeadlessException {
		super((Frame)null, "DICOM DicomElement Set Comparison", true);
		createComponents(aDcmObj1, aDcmObj2);
		setAlwaysOnTop(true);
	}
	
	protected void createComponents(DicomObject aDcmObj) {
		getContentPane().setLayout(new BorderLayout());

		tree1 = new JAttributeSetTree(aDcmObj);
		JScrollPane scrollPane = new JScrollPane(tree1);

		getContentPane().add(scrollPane, BorderLayout.CENTER);
	}

	protected void createComponents(DicomObject aDcmObj1, DicomObject aDcmObj2) {
		getContentPane().setLayout(new BorderLayout());
		
		tree1 = new JAttributeSetTree(aDcmObj1);
		JScrollPane sp1 = new JScrollPane(tree1);
		tree2 = new JAttributeSetTree(aDcmObj2);
		JScrollPane sp2 = new JScrollPane(tree2);

		// The first object goes in the left pane and the second in the right.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(sp1);
		splitPane.setRightComponent(sp2);

		getContentPane().add(splitPane, BorderLayout.CENTER);
	}
	
}
