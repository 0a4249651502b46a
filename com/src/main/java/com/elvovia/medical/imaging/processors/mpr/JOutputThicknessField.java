/*
 * Field for the output slice thickness, a decimal strictly between 0 and 500 shown with one to
 * three fraction digits. The verifier keeps focus in the field while the text fails. Focus loss
 * commits the value and reruns the MPR layout's algorithm, and releasing Enter reruns it without
 * checking the text.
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

public class JOutputThicknessField extends JFormattedTextField 
{	
	public class ThicknessVerifier extends InputVerifier {
		public boolean verify(JComponent c){
			JFormattedTextField ft = (JFormattedTextField)c;
			String s = ft.getText();
			try{
				AbstractFormatter formatter = ft.getFormatter();
				Number value = (Number)formatter.stringToValue(s);
				// Both bounds are exclusive, so 0 and 500 fail while 0.001 and 499.999 pass; text
				// the formatter cannot parse fails through the ParseException branch.
				if (!((value.floatValue() > 0.0) && (value.floatValue() < 500.0f))) return false;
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
	
    public JOutputThicknessField(final ImageViewMPRLayout layout, final UITheme theme)
    {
        // With this pattern, 1.23456 is shown as "1.235" and 3 as "3.0".
        super(new DecimalFormat("##0.0##"));
    	setColumns(4);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setInputVerifier(new ThicknessVerifier());
        theme.getStyle( 1, "entityview.edit" ).apply( this );
        
        //set the field preferred size in the FlowLayout
        setPreferredSize( new Dimension( 80, 20 ) );
        setMaximumSize( new Dimension( 80, 20 ) );
        
        
        this.addFocusListener(
        	new FocusAdapter(){
        		public void focusLost(FocusEvent e){
        			try{
        				// commitEdit throws when the text does not parse, so the catch skips
        				// updateAlgorithm and the previous value stays committed.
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
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                	layout.updateAlgorithm();
                }
            }
        });        
        
    }
    
    
}
