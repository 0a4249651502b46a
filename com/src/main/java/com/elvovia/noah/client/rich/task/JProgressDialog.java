/*
 * Undecorated, non-modal dialog that implements ProgressReporter by showing a status line above a
 * 0–100 progress bar. The constructors build the components and center the dialog on the owning
 * frame, and each show centers it again. reportOpen enters wait mode, resets the bar to
 * indeterminate and shows the dialog; the first percent report switches the bar to determinate
 * with painted text; reportClose hides the dialog and leaves wait mode. Title, counter, size and
 * failure reports are ignored.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.common.JPlaceHolder;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

public class JProgressDialog extends JDialog implements ProgressReporter {

	private static final long serialVersionUID = -1191188694708038849L;

	ClientFrame clientFrame;
	JLabel statusMessage;
	/**
	 * The last main status message, which is reused as the prefix for sub-progress messages.
	 */
	String statusMessageCache;
	JProgressBar progressBar;
	/**
	 * Unrounded running percentage kept within 0..100, so deltas add up without losing fractions
	 * to the bar's int value.
	 */
	float progressValue;



	public JProgressDialog( ClientFrame clientFrame, String dialogTitle )
	throws HeadlessException
	{
		super( (Frame)clientFrame, dialogTitle, false );
		initialize( clientFrame );
	}


	/**
	 * This compiles because InfoViewDialog is also a ClientFrame, which initialize stores and
	 * which later frame calls use.
	 */
	public JProgressDialog( InfoViewDialog dialog, String dialogTitle )
	throws HeadlessException
	{
		super( (Dialog)dialog, dialogTitle, false );
		initialize( dialog );
	}


	protected void initialize( ClientFrame clientFrame ) {

		this.clientFrame = clientFrame;

		setUndecorated( true );
		createComponents();
		adjustSize();
	}


	/**
	 * Centers the packed dialog on the frame's bounds, at least 50 px from the origin. If the
	 * dialog would come within 10 px of the screen edge measured from the frame's origin, it is
	 * centered within the screen size instead. For example, with the frame at x=0 and width 1000,
	 * a dialog 240 wide and a screen 1920 wide: x = max((1000-240)/2, 50) = 380, and since 380+240
	 * < 1910, x stays 380.
	 */
	protected void adjustSize() {

		pack(); // get size after determined by components

		int w = getWidth();
		int h = getHeight();

		Rectangle b = ((Window)clientFrame).getBounds();
		int sw = clientFrame.getScreenWidth();
		int sh = clientFrame.getScreenHeight();

		int x = (int)Math.max( b.getX() + (b.getWidth() - w) / 2.0, 50 );
		if ( x + w >= b.getX() + sw - 10.0 )
			x = (int)( b.getX() + (sw - w) / 2  + 0.5);

		int y = (int)Math.max( b.getY() + (b.getHeight() - h) / 2.0, 50 );
		if ( y + h >= b.getY() + sh - 10.0 )
			y = (int)( b.getY() + (sh - h) / 2  + 0.5);

		setLocation( x, y );
	}



	protected void createComponents() {

		int cmargin = 20;
		int lmargin = 20;

		CompoundBorder compoundBorder;


		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );

		JPanel container = new JPanel(); // here we can put border etc.
		container.setLayout( new BorderLayout() );

		compoundBorder =
				new CompoundBorder(
						new SoftBevelBorder( SoftBevelBorder.RAISED ),
						new EmptyBorder( cmargin, cmargin, cmargin, cmargin) );
		container.setBorder( compoundBorder );

		contentPane.add( container, BorderLayout.CENTER );


		statusMessage = new JLabel( " " );
		statusMessage.setForeground( Color.black );
		statusMessage.setPreferredSize( new Dimension( 200, 20 ) );
		container.add( statusMessage, BorderLayout.NORTH );

		JPlaceHolder placeHolder = new JPlaceHolder( 1, lmargin );
		container.add( placeHolder, BorderLayout.CENTER );

		progressBar = new JProgressBar( 0, 100 );
		progressBar.setMaximumSize( new Dimension( 200, 50 ) );
		container.add( progressBar, BorderLayout.SOUTH );

		progressValue = 0;
	}


	/**
	 * Calls adjustSize on every show, so the dialog is centered on the frame's current position.
	 */
	@Override
	public void setVisible( boolean visible ) {
		super.setVisible( visible );
		if ( visible ) {
			adjustSize();
		}
	}




	@Override
	public void reportOpen() {
		clientFrame.enterWaitMode( true );
		statusMessage.setText( "" );
		progressBar.setValue( 0 );
		progressBar.setIndeterminate( true );
		setVisible( true );
	}

	@Override
	public void reportClose() {
		setVisible( false );
		clientFrame.exitWaitMode();
	}


	/**
	 * Cancellation is never requested from the dialog.
	 */
	@Override
	public boolean cancelRequested() {
		return false;
	}

	/**
	 * Clamps the value to 0..100 and rounds half up: 42.6 shows as 43, -5 as 0 and 130 as 100.
	 */
	@Override
	public void reportPercentComplete( float percentComplete ) {

		if ( progressBar.isIndeterminate() ) {
			progressBar.setIndeterminate( false );
			progressBar.setStringPainted( true );
		}
		progressValue = Math.min( Math.max( 0, percentComplete ), 100f );
		progressBar.setValue( (int)( progressValue + 0.5 ) );

	}

	@Override
	public void reportPercentCompleteDelta( float percentCompleteDelta ) {

		if ( progressBar.isIndeterminate() ) {
			progressBar.setIndeterminate( false );
			progressBar.setStringPainted( true );
		}
		// Adds the delta to the stored unrounded value: for example, 33.4 + 33.4 = 66.8, which is
		// displayed as 67.
		progressValue = Math.min( Math.max( 0, progressValue + percentCompleteDelta ), 100f );
		progressBar.setValue( (int)( progressValue + 0.5 ) );
	}


	@Override
	public void reportStatusMessage( String statusMessage ) {
		this.statusMessage.setText( statusMessage );
		statusMessageCache = statusMessage;
	}



	@Override
	public void reportSubProgressMessage( String statusMessage ) {
		// After the status "Import" and the sub message "file 3", the label reads "Import: file
		// 3"; with no earlier status it reads ": file 3".
		String s = statusMessageCache != null ? statusMessageCache : "";
		s += ": " + statusMessage;
		this.statusMessage.setText( s );
	}


	@Override
	public void reportTitle(String title) {
	}
	
	@Override
	public void reportCounter(int counter) {
	}

	@Override
	public void reportCounterDelta(int counterDelta) {
	}

	@Override
	public void reportCounterMax(int counterMax) {
	}

	@Override
	public void reportDataSize(long dataSize) {
	}

	@Override
	public void reportDataSizeDelta(long dataSizeDelta) {
	}

	@Override
	public void reportSubCounter(int subCounter) {
	}

	@Override
	public void reportSubCounterDelta(int subCounterDelta) {
	}

	@Override
	public void reportFailed(String reason) {
	}
	
	@Override
	public void reportSubCounterMax(int subCounterMax) {
	}

	@Override
	public void reportSubCounterMaxDelta(int subCounterMaxDelta) {
	}

	@Override
	public boolean hasFailed() {
		return false;
	}

	@Override
	public void reportCancel() {
	}

}
