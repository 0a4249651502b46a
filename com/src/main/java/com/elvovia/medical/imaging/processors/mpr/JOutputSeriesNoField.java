/*
 * Integer field for the output series number. The verifier only requires the text to parse with
 * the field's formatter, so any integer is accepted and focus stays in the field while the text
 * does not parse. Focus loss commits the value and reruns the MPR layout's algorithm, and
 * releasing Enter reruns it without a check.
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

public class JOutputSeriesNoField extends JFormattedTextField 
{	
	public class SeriesNoVerifier extends InputVerifier {
		public boolean verify(JComponent c){
			JFormattedTextField ft = (JFormattedTextField)c;
			String s = ft.getText();
			try{
				AbstractFormatter formatter = ft.getFormatter();
				// The parsed value is discarded, so no range is enforced here, unlike the gap,
				// slice and thickness fields.
				formatter.stringToValue(s);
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
	
    public JOutputSeriesNoField(final ImageViewMPRLayout layout, final UITheme theme)
    {
        // A static factory is used because the formatter must exist before super runs, when no
        // instance method may be called yet.
        super(integerFormat());
    	setColumns(4);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setInputVerifier(new SeriesNoVerifier());
        theme.getStyle( 1, "entityview.edit" ).apply( this );
        
        //set the field preferred size in the FlowLayout
        setPreferredSize( new Dimension( 80, 20 ) );
        setMaximumSize( new Dimension( 80, 20 ) );
        
        
        this.addFocusListener(
        	new FocusAdapter(){
        		public void focusLost(FocusEvent e){
        			try{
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
    
    private static DecimalFormat integerFormat()
    {
        DecimalFormat format = new DecimalFormat("##0");
        // Parsing stops at the decimal separator, so "12.7" parses to 12 rather than failing.
        format.setParseIntegerOnly(true);
        return format;
    }
    
    
}
