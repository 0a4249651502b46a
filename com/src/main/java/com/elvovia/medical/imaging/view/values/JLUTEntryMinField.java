/*
 * Integer field for the entry's lower bound. On focus loss it commits the text, stores it as a
 * short, refreshes the entry panel's fields and pixel count, and then updates the attached view.
 * On Enter it stores the value, redisplays the stored one and updates the view without recomputing
 * the pixel count. Parse errors during commit are swallowed and the old minimum remains.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

/**
 * Text field for the minimum value of an LUT entry.
 * 
 */
public class JLUTEntryMinField extends JFormattedTextField
{
  private static final long serialVersionUID = 7108624033193652644L;

  public JLUTEntryMinField( final JImageLUTEntry entryUI, final UITheme theme )
  {
    super( new DecimalFormat("##0" ) ) ;

    setColumns( 4 ) ;
    setHorizontalAlignment( SwingConstants.RIGHT );

    theme.getStyle( 1, "entityview.edit" ).apply( this );
    setMaximumSize( new Dimension( 80, 20 ) );

    addFocusListener( new FocusAdapter()
    {
      public void focusLost( FocusEvent arg0 )
      {
        try
        {
          commitEdit() ;        // finally, parse the new value
          // Narrowing to short wraps large values, e.g. 40000 becomes -25536.
          entryUI.entry.setMinValue( ((Number)getValue()).shortValue()) ;
          // updateValues also rewrites this field from the entry, so the shown value is the stored
          // one.
          entryUI.updateValues() ;
          entryUI.getImageLUTui().updateAttachedView( false ) ;
        }
        catch( Exception ex )
        { }
      }
    } ) ;

    addKeyListener( new KeyAdapter()
    {
      public void keyReleased( KeyEvent e )
      {
        if ( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
          entryUI.entry.setMinValue( ((Number)getValue()).shortValue()) ;
          // Shows the stored minimum; unlike focus loss, the pixel count is not recomputed here.
          setValue( entryUI.entry.getMinValue() ) ;
          entryUI.getImageLUTui().updateAttachedView( false ) ;
        }
      }
    } ) ;
    // Initial display from the model.
    setValue( entryUI.entry.getMinValue() ) ;
  }
}
