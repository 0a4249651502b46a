/*
 * Integer field showing the entry's alpha inverted as a percentage: the model stores alpha and the
 * field shows 100 minus it, so a stored 30 appears as 70 and a typed 70 writes back 30.
 * AlphaValueVerifier rejects unparsable text or numbers outside 0..100 and keeps focus in the
 * field until the text is corrected. Losing focus commits the text and writes it to the entry, and
 * Enter writes the field's current value. Both paths ask the owning JImageLUT to update the view
 * with false.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.lut.ImageModelLUTEntry;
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
import javax.swing.SwingConstants;

/**
 * Text field for the alpha value of an LUT entry, shown in percent as 100 minus the stored alpha.
 * 
 */
public class JLUTEntryAlphaField extends JFormattedTextField
{
  private static final long serialVersionUID = 7108624033193652644L;

  public JLUTEntryAlphaField( final JImageLUTEntry entryUI, final UITheme theme )
  {
    // The "##0" pattern displays whole numbers with no grouping separator.
    super( new DecimalFormat("##0" ) ) ;

    setColumns( 4 ) ;
    setHorizontalAlignment( SwingConstants.RIGHT );
    // The verifier is installed before any listener, so focus cannot leave with text outside
    // 0..100.
    setInputVerifier( new AlphaValueVerifier( entryUI.entry ) );
    theme.getStyle( 1, "entityview.edit" ).apply( this );
    setMaximumSize( new Dimension( 80, 20 ) );

    addFocusListener( new FocusAdapter()
    {
      public void focusLost( FocusEvent arg0 )
      {
        try
        {
          // commitEdit throws ParseException on text it cannot parse; the empty catch then leaves
          // the entry's alpha unchanged.
          commitEdit() ;        // finally, parse the new value
          int aval = 100 - ((Number) getValue()).intValue() ;
          entryUI.entry.setAlpha( aval ) ;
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
          // Applies the same 100-minus inversion as the focus path, e.g. a shown 25 stores alpha
          // 75.
          int aval = 100 - ((Number) getValue()).intValue() ;
          entryUI.entry.setAlpha( aval ) ;
          entryUI.getImageLUTui().updateAttachedView( false ) ;
        }
      }
    } ) ;

    // The initial display is inverted as well, so a stored alpha of 0 shows as 100.
    setValue( 100 - entryUI.entry.getAlpha() ) ;
  }
  
  /**
   * verify parses with the field's own formatter and accepts 0..100 inclusive, so 0 and 100 pass,
   * 101 and -1 fail, and text that throws ParseException fails.
   */
  public class AlphaValueVerifier extends InputVerifier 
  {
    ImageModelLUTEntry entry = null ;
    
    public AlphaValueVerifier( final ImageModelLUTEntry entry ) 
    {
      this.entry = entry ;
    }
    /**
     * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
     */
    public boolean verify( final JComponent c ) 
    {
      JFormattedTextField textField = (JFormattedTextField) c ;
      String text = textField.getText() ;
      try 
      {
        AbstractFormatter formatter = textField.getFormatter() ;
        Number n1 = (Number) formatter.stringToValue( text ) ;

        int n = n1.intValue() ;
        if ( n < 0 || n > 100 )
          return false ;
      } 
      catch ( ParseException e ) 
      {
        return false;
      }
      
      return true ;
    }
    
    /**
     * @see javax.swing.InputVerifier#shouldYieldFocus(javax.swing.JComponent)
     */
    public boolean shouldYieldFocus( final JComponent input ) 
    {
      // Tying focus yield to verify keeps the caret in the field while its text is invalid.
      return verify( input ) ;
    }
  }
}
