/*
 * Plain text field for the entry's name, written to the entry on focus loss and when Enter is
 * released. Neither path asks for a view update.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;

/**
 * Text field for the name of an LUT entry.
 * 
 */
public class JLUTEntryNameField extends JFormattedTextField
{
  private static final long serialVersionUID = 7108624033193652644L;

  public JLUTEntryNameField( final JImageLUTEntry entryUI, final UITheme theme )
  {
    // No formatter is given, so the name is taken from getText rather than getValue.
    super() ;

    // The layout cell, not this column count, sets the visible width.
    setColumns( 4 ) ;

    theme.getStyle( 1, "entityview.edit" ).apply( this );
    setMaximumSize( new Dimension( 80, 20 ) );

    addFocusListener( new FocusAdapter()
    {
      public void focusLost( FocusEvent arg0 )
      {
        try
        {
          // If commitEdit throws, setName is skipped and the old name is kept.
          commitEdit() ;        // finally, parse the new value
          entryUI.entry.setName( getText() ) ;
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
          entryUI.entry.setName( getText() ) ;
        }
      }
    } ) ;
    // Shows the entry's current name at construction.
    setText( entryUI.entry.getName() ) ;
  }
}
