/*
 * Field for the number of output slices, accepting values whose integer part is 1 to 499. The
 * verifier keeps focus in the field while the text fails. Losing focus commits the value and
 * reruns the MPR layout's algorithm, and releasing Enter reruns it without checking the text.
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

public class JOutputSlicesField extends JFormattedTextField 
{	
	public class SlicesVerifier extends InputVerifier {
		public boolean verify(JComponent c){
			JFormattedTextField ft = (JFormattedTextField)c;
			String s = ft.getText();
			try{
				AbstractFormatter formatter = ft.getFormatter();
				Number value = (Number)formatter.stringToValue(s);
				// The test uses intValue and the format is not integer-only, so fractions are
				// truncated before the check: 0.5 gives 0 and fails, 2.7 gives 2 and passes, and
				// 499.9 gives 499 and passes.
				if ((value.intValue() <= 0) || (value.intValue() >= 500)) return false;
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
	
    public JOutputSlicesField(final ImageViewMPRLayout layout, final UITheme theme)
    {
        // The pattern shows no fraction digits, so a committed 2.7 is displayed as "3".
        super(new DecimalFormat("##0"));
    	setColumns(4);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setInputVerifier(new SlicesVerifier());
        theme.getStyle( 1, "entityview.edit" ).apply( this );
        
        //set the field preferred size in the FlowLayout
        setPreferredSize( new Dimension( 80, 20 ) );
        setMaximumSize( new Dimension( 80, 20 ) );
        
        
        this.addFocusListener(
        	new FocusAdapter(){
        		public void focusLost(FocusEvent e){
        			try{
        				// A commit failure throws into the catch and skips the rerun.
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
