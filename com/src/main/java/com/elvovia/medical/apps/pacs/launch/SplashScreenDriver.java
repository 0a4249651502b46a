/*
 * Draws startup feedback onto the JVM splash screen's overlay and serves as a ProgressReporter, so
 * initialization code can send it status text. The constructor paints the title and the PTSVersion
 * text once. reportStatusMessage and reportSubProgressMessage store their text in the two fields
 * and call updateMessage, which repaints one strip below the title. close removes the splash.
 * Every drawing method first calls SplashScreen.getSplashScreen() and returns when it gives null,
 * so nothing is drawn if no splash image was shown or the splash is already closed. Counter, size,
 * percentage and failure reports have no visible effect.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.tools.FontManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;

import javax.swing.SwingUtilities;

/**
 * SplashScreenDriver provides a way to print the application name and version number
 * during application initialization before the main application window is visible.
 */
public class SplashScreenDriver implements ProgressReporter {

	/**
	 * Last status line; after any reportStatusMessage call it is never null, because null input is
	 * stored as an empty string.
	 */
	String statusMessage;
	/**
	 * Secondary text shown after the status; every new status resets it to null.
	 */
	String subProgressMessage;

	/**
	 * The title is drawn at baseline y 185 and the version at 230, both from x 60, in the same
	 * blue that updateMessage uses. Both sit above the message strip, which starts at y 260.
	 */
	public SplashScreenDriver( String title ) {
		SplashScreen splash = SplashScreen.getSplashScreen();
		if( splash == null ) {
			return;
		} //if

		Graphics2D g = splash.createGraphics();

		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
		                    RenderingHints.VALUE_ANTIALIAS_ON );

		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
		                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

		g.setColor( new Color( 32, 121, 204 ) );

		g.setFont( FontManager.create( "Arial", Font.BOLD, 26 ) );
		g.drawString( title, 60, 185 );

		g.setFont( FontManager.create( "Arial", Font.PLAIN, 12 ) );
		g.drawString( PTSVersion.getVersionInfo(), 60, 230 );
		// dispose releases the graphics before update copies the overlay to the screen; without
		// update the drawing is not shown.
		g.dispose();
		splash.update();
	}


	/**
	 * Once closed, getSplashScreen returns null, so a second call takes the early return.
	 */
	public void close() {
		SplashScreen splash = SplashScreen.getSplashScreen();
		if( splash == null ) {
			return;
		} //if

		splash.close();
	}


	public void reportClose() {
	}


	/**
	 * Always false, so a task polling this reporter is never stopped by it; hasFailed below
	 * likewise always returns false.
	 */
	public boolean cancelRequested() {
		return false;
	}


	public void reportPercentComplete( final float percentComplete ) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				if( percentComplete < 0 ) {
				} //if
			}
		}
		);
	}


	public void reportPercentCompleteDelta( float deltaPercentComplete ) {
	}


	/**
	 * The white box spanning x 50 to 300 and y 260 to 290 is wiped before each draw, so shorter
	 * text leaves no remains of the previous message. The joined text is then drawn from x 60 on
	 * baseline 280. Example: status Loading with sub users shows "Loading - users", a null status
	 * with sub users shows "users", and a null sub shows the status alone. If both are null, the
	 * box is only cleared.
	 */
	protected void updateMessage( String statusMessage, String subProgressMessage ) {
		SplashScreen splash = SplashScreen.getSplashScreen();
		if( splash == null ) {
			return;
		} //if

		Graphics2D g = splash.createGraphics();

		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
		                    RenderingHints.VALUE_ANTIALIAS_ON );

		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
		                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

		// Clear the message area before drawing the new text
		g.setColor( Color.white );
		g.fillRect( 50, 260, 250, 30 );
		g.setColor( new Color( 32, 121, 204 ) );

		g.setFont( FontManager.create( "Arial", Font.PLAIN, 14 ) );
		String message = statusMessage;
		if( subProgressMessage != null ) {
			message = ( message == null ) ? subProgressMessage : message + " - " + subProgressMessage;
		} //if

		if( message != null ) {
			g.drawString( message, 60, 280 );
		} //if

		g.dispose();
		splash.update();
	}


	public void reportCounter( int counter ) {
	}


	public void reportCounterDelta( int deltaCounter ) {
	}


	public void reportCounterMax( int maxValue ) {
	}


	public void reportDataSize( long dataSize ) {
	}


	public void reportDataSizeDelta( long deltaDataSize ) {
	}


	public void reportFailed( String message ) {
	}


	public boolean hasFailed() {
		return false;
	}


	public void reportOpen() {
	}


	public void reportCancel() {
	}


	/**
	 * A new status resets the sub message, so reportStatusMessage("Connecting") after a sub of
	 * "step 2" shows just Connecting.
	 */
	public void reportStatusMessage( String message ) {
		if( message == null ) {
			message = "";
		} //if

		statusMessage = message;
		subProgressMessage = null;
		updateMessage( statusMessage, subProgressMessage );
	}


	/**
	 * Keeps the current status; passing null drops the suffix and redraws the status alone.
	 */
	public void reportSubProgressMessage( String message ) {
		subProgressMessage = message;
		updateMessage( statusMessage, subProgressMessage );
	}


	public void reportSubCounter( int pos ) {
	}


	public void reportSubCounterDelta( int posDelta ) {
	}


	public void reportSubCounterMax( int posMax ) {
	}


	public void reportSubCounterMaxDelta( int posMaxDelta ) {
	}


	public void reportTitle( String title ) {
	}
}
