/*
 * Number field for a gap value strictly between -500 and 500, shown with one to three decimals.
 * The nested verifier parses the text with the field's own formatter and keeps focus in the field
 * while the text fails. Leaving the field commits the value and tells the MPR layout to rerun its
 * algorithm, and releasing Enter does the rerun only for a valid value.
 */
package com.elvovia.medical.imaging.processors.mpr;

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

public class JOutputGapField extends JFormattedTextField 
{	
	public class GapVerifier extends InputVerifier {
		public boolean verify(JComponent c){
			JFormattedTextField ft = (JFormattedTextField)c;
			String s = ft.getText();
			try{
				AbstractFormatter formatter = ft.getFormatter();
				Number value = (Number)formatter.stringToValue(s);
				// Both ends are excluded, so -500 and 500 fail while -499.9 passes; unparsable
				// text fails through the ParseException branch.
				if (!((value.floatValue() > -500.0f) && (value.floatValue() < 500.0f))) return false;
			}catch(ParseException ex){
				return false;
			}
			return true;
		}
		public boolean shouldYieldFocus(JComponent c){
			return verify(c);
		}
	}
	
	private static final long serialVersionUID = 7108624033193652644L;
	
    public JOutputGapField(final ImageViewMPRLayout layout, final UITheme theme)
    {
        // The pattern prints at least one fraction digit and at most three, so 2 shows as "2.0"
        // and 1.23456 as "1.235".
        super(new DecimalFormat("##0.0##"));
    	setColumns(4);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setInputVerifier(new GapVerifier());
        theme.getStyle( 1, "entityview.edit" ).apply( this );
        
        //set the field preferred size in the FlowLayout
        setPreferredSize( new Dimension( 80, 20 ) );
        setMaximumSize( new Dimension( 80, 20 ) );
        
        
        this.addFocusListener(
        	new FocusAdapter(){
        		public void focusLost(FocusEvent e){
        			try{
        				// commitEdit throws on text the formatter rejects, which skips
        				// updateAlgorithm and leaves the last committed value in place.
        				commitEdit();
        				layout.updateAlgorithm();
        			} catch (Exception ex){
        				return; //the value is invalid
        			}
       			}
        	}
        );
        
        //add key listener for ENTER check 
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && !getInputVerifier().verify(JOutputGapField.this)) {
                	// An invalid value is not committed by Enter.
                	e.consume();
                }
            }
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && getInputVerifier().verify(JOutputGapField.this)) {
                	// Enter reruns the algorithm only for a valid value.
                	layout.updateAlgorithm();
                }
            }
        });        
        
    }
    
    
}
