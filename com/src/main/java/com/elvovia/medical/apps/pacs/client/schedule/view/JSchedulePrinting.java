/*
 * A frame of page-setup controls around a PrintPreviewBean that shows and prints a schedule's
 * DateAreaContainer. Each spinner change and each checkbox, combo or button action other than
 * Print calls recreateAll. recreateAll updates which controls are enabled, builds a
 * PrintSpecification and a PageFormat from the current values, and hands them to the preview bean.
 * The Print button instead passes the container to a PrinterJob together with the last PageFormat
 * built. The print specification reaches the container only once setPreviewContainer has supplied
 * one.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.noah.common.StringDictionary;
import com.solterio.beans.PrintPreviewBean;
import com.solterio.calendar.datearea.DateAreaContainer;
import com.solterio.util.MigUtil;
import com.solterio.util.NameValuePair;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.print.PrintSpecification;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JSchedulePrinting extends JFrame implements ChangeListener, ActionListener {

	JPanel contentPanel = new JPanel( new BorderLayout( 0, 0));
	JPanel northPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 10));

	JCheckBox flowCheck = new JCheckBox( "Flow Layout");
	JCheckBox horCheck = new JCheckBox( "Pages X:");
	/**
	 * Page counts run from 1 to 99; each is applied only while its checkbox is ticked.
	 */
	JSpinner horSpinner = new JSpinner( new SpinnerNumberModel( 1, 1, 99, 1));
	JCheckBox verCheck = new JCheckBox( "Pages Y:");
	JSpinner verSpinner = new JSpinner( new SpinnerNumberModel( 1, 1, 99, 1));
	JCheckBox compRatioCheck = new JCheckBox( "Aspect Ratio:");
	/**
	 * Ratio from 0.01 to 100 in steps of 0.1; it is applied only while its checkbox is ticked.
	 */
	JSpinner compRatioSpinner = new JSpinner( new SpinnerNumberModel( 1.0, 0.01, 100.0, 0.1));
	JLabel marginLabel = new JLabel( "Margin (pt):");
	/**
	 * Margin in points, from 0 to 99 in steps of 18; the default of 36 is half an inch at 72
	 * points per inch.
	 */
	JSpinner marginSpinner = new JSpinner( new SpinnerNumberModel( 36, 0, 99, 18));
	JLabel paper = new JLabel( "Page:");
	/**
	 * Paper sizes in points: Letter is 612 by 792, and A4's 595.2756 by 841.8898 rounds to 595 by
	 * 842.
	 */
	JComboBox<NameValuePair> paperCombo = new JComboBox<NameValuePair>( new NameValuePair[]{
			new NameValuePair( "Letter", new Dimension( Math.round( 612f), 792)),
			new NameValuePair( "A4", new Dimension( Math.round( 595.2756f), Math.round( 841.8898f)))
	});
	JCheckBox landscapeCheck = new JCheckBox( "Landscape");
	JCheckBox strechCheck = new JCheckBox( "Stretch to Page");
	JButton printButt = new JButton( "Print!");
	PrintPreviewBean previewBean = new PrintPreviewBean();
	/**
	 * The PageFormat from the latest recreateAll; printIt uses it, and the constructor's call sets
	 * it before the frame can be shown.
	 */
	PageFormat printPageFormat;

	public JSchedulePrinting() throws HeadlessException {
		super(StringDictionary.getInstance().getString("Dialog.PrintSchedule.title"));
		MigUtil.checkComponentVersion( 600);

		northPanel.add( flowCheck);

		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( horCheck);
		northPanel.add( horSpinner);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( verCheck);
		northPanel.add( verSpinner);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( compRatioCheck);
		northPanel.add( compRatioSpinner);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( marginLabel);
		northPanel.add( marginSpinner);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( paper);
		northPanel.add( paperCombo);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( landscapeCheck);
		northPanel.add( strechCheck);
		northPanel.add( Box.createHorizontalStrut( 7));

		northPanel.add( printButt);

		// Spinners report through stateChanged and the other controls through actionPerformed, and
		// both routes lead to recreateAll.
		horSpinner.addChangeListener( this);
		verSpinner.addChangeListener( this);
		compRatioSpinner.addChangeListener( this);
		marginSpinner.addChangeListener( this);

		paperCombo.addActionListener( this);
		horCheck.addActionListener( this);
		verCheck.addActionListener( this);
		compRatioCheck.addActionListener( this);
		landscapeCheck.addActionListener( this);
		strechCheck.addActionListener( this);
		flowCheck.addActionListener( this);
		printButt.addActionListener( this);

		contentPanel.add( northPanel, BorderLayout.NORTH);
		contentPanel.add( previewBean, BorderLayout.CENTER);
		setContentPane( contentPanel);

		// Builds the first preview and page format so that the controls' initial values take
		// effect at once.
		recreateAll();
	}

	private void recreateAll(){
		// Flow layout disables only the page count controls; the specification below still reads
		// their checkboxes.
		horCheck.setEnabled( !flowCheck.isSelected());
		horSpinner.setEnabled( horCheck.isSelected() && !flowCheck.isSelected());
		verCheck.setEnabled( !flowCheck.isSelected());
		verSpinner.setEnabled( verCheck.isSelected() && !flowCheck.isSelected());
		compRatioSpinner.setEnabled( compRatioCheck.isSelected());

		PrintSpecification ps = new PrintSpecification();
		// An unticked axis passes null, so no count is set for it.
		ps.setPageCountX( horCheck.isSelected() ? (Integer)horSpinner.getValue() : null);
		ps.setPageCountY( verCheck.isSelected() ? (Integer)verSpinner.getValue() : null);
		ps.setPrintableAspectRatio( compRatioCheck.isSelected() ? (Double)compRatioSpinner.getValue() : null);
		ps.setStretchToFit( strechCheck.isSelected());

		int m = (Integer)marginSpinner.getValue();
		// The same margin value is used on all four sides.
		AbsRect absRect = new AbsRect( new Insets( m, m, m, m));

		PageFormat pageFormat = new PageFormat();
		Paper paper = new Paper();
		Dimension paperSize = (Dimension)((NameValuePair)paperCombo.getSelectedItem()).getValue();
		paper.setSize( paperSize.width, paperSize.height);

		// AbsRect turns the insets and the full paper bounds into the imageable rectangle given to
		// the Paper.
		Rectangle cb = absRect.getRect( new Rectangle( 0, 0, paperSize.width, paperSize.height));
		paper.setImageableArea( cb.x, cb.y, cb.width, cb.height);
		pageFormat.setPaper( paper);
		// The paper keeps its portrait dimensions; for landscape, the orientation alone tells
		// PageFormat to rotate.
		pageFormat.setOrientation( landscapeCheck.isSelected() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);

		// Without a container there is nothing to receive the specification, so that step is
		// skipped.
		if( previewBean.getDateAreaContainer() != null)
			previewBean.getDateAreaContainer().setPrintSpecification( ps);
		previewBean.setFlowPages( flowCheck.isSelected());
		previewBean.setPageFormat( pageFormat);
		printPageFormat = pageFormat;

		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private void printIt(){
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		// Prints the container shown in the preview with the same page format as the preview.
		printerJob.setPrintable( previewBean.getDateAreaContainer(), printPageFormat);
		// If the user cancels the print dialog, nothing is printed.
		if( printerJob.printDialog()) {
			try {
				printerJob.print();
			} catch( PrinterException pe) {
				pe.printStackTrace();
			}
		}
	}

	public void stateChanged(ChangeEvent e) {
		recreateAll();
	}

	public void actionPerformed(ActionEvent e) {
		// Only the Print button skips the rebuild.
		if( e.getSource() == printButt)
			printIt();
		else
			recreateAll();
	}

	public DateAreaContainer getPreviewContainer(){
		return previewBean.getDateAreaContainer();
	}

	public void setPreviewContainer(DateAreaContainer container){
		previewBean.setDateAreaContainer( container);
		// Rebuilt so that the new container receives the current specification and page format.
		recreateAll();
	}

}
