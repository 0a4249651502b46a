/*
 * Thickness field whose edits rerun the MPR layout's algorithm only when the layout's selected
 * thickness differs from layout.lastThickness. It accepts a decimal strictly between 0 and 500 and
 * keeps focus in the field while the text fails. Focus loss commits the text before recording the
 * new thickness, while Enter records it without committing here.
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

public class JThicknessField extends JFormattedTextField 
{	
	public class ThicknessVerifier extends InputVerifier {
		public boolean verify(JComponent c){
			JFormattedTextField ft = (JFormattedTextField)c;
			String s = ft.getText();
			try{
				AbstractFormatter formatter = ft.getFormatter();
				Number value = (Number)formatter.stringToValue(s);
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
	
    public JThicknessField(final ImageViewMPRLayout layout, final UITheme theme)
    {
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
        			// selected is read before commitEdit runs, and the comparison is an exact
        			// float inequality. lastThickness changes only after commitEdit succeeds, so a
        			// rejected commit leaves it as it was and the next focus loss compares against
        			// the old value again.
        			float selected = layout.getSelectedThickness(null);
        			if (layout.lastThickness!= selected)
        				try{
        					commitEdit();
        					layout.lastThickness = selected;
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
                if (e.getKeyCode() == KeyEvent.VK_ENTER){
                	// lastThickness is updated before the rerun, so a second Enter with the same
                	// selection does nothing.
                	float selected = layout.getSelectedThickness(null);
                	if (layout.lastThickness!= selected){
                		layout.lastThickness = selected;
                		layout.updateAlgorithm();
                	}
                }
            }
        });        
        
    }
    
    
}
