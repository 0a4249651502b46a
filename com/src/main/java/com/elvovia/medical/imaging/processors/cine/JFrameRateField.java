/*
 * A one-line text field that accepts only whole frames-per-second values. It calls the cine
 * layout's updateTimer when focus leaves after a successful commit and when Enter is released.
 * RateVerifier keeps the focus in the field until the text parses to a value from 1 to 49.
 */
package com.elvovia.medical.imaging.processors.cine;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

public class JFrameRateField extends JFormattedTextField
{
	private static final long serialVersionUID = 7108624033193652644L;

	public JFrameRateField( final ImageViewCineLayout panel, UITheme theme )
	{
		super( new DecimalFormat( "#0" ) );
		
		// set size
		setColumns( 6 );
		
		// alignment
		setHorizontalAlignment( RIGHT );
		
		// verifier
		setInputVerifier( new RateVerifier() );
		
		// style
		theme.getStyle( 1, "entityview.edit" ).apply( this );
		
		setMaximumSize( new Dimension( 80, 20 ) );
		
		addFocusListener( new FocusAdapter() 
		{
			public void focusLost( FocusEvent event )
			{
			  try
			  {
				  // commitEdit throws on text that does not parse; updateTimer is then skipped and
				  // the exception dropped.
				  commitEdit();
				  panel.updateTimer();
			  }
			  catch( Exception e )
			  {
			  }
		  }
		} );
		
		addKeyListener( new KeyAdapter() 
		{
			public void keyReleased( KeyEvent event ) 
			{
				if( event.getKeyCode() == KeyEvent.VK_ENTER )
				{
					panel.updateTimer();
				}
			}
		} );
	}
	
	public class RateVerifier extends InputVerifier 
	{
	    public boolean verify( JComponent component ) 
	    {
	        JFormattedTextField field = ( JFormattedTextField )component;
	        String text = field.getText();
	        try 
	        {
	            Number number = ( Number )field.getFormatter().stringToValue( text );
	            // Accepts 1 to 49 inclusive; the lower bound keeps 1000 / rate in updateTimer from
	            // dividing by zero.
	            return( ( number.intValue() >= 1 ) && ( number.intValue() < 50 ) );
	        } 
	        catch( ParseException exc ) 
	        {
	        }
	        return( false );
	    }
	    
	    /**
	     * Returning false keeps the focus in the field while its text is invalid.
	     */
	    public boolean shouldYieldFocus( JComponent component ) 
	    {
	        return( verify( component ) );
	    }
	}	
}
