/*
 * Free-text field for the output series description, with no validation. Each focus loss and each
 * Enter release tells the MPR layout to rerun its algorithm, even when the text is unchanged.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class JOutputSeriesDescrField extends JTextField 
{	
	private static final long serialVersionUID = 7108624033193652644L;
	
    public JOutputSeriesDescrField(final ImageViewMPRLayout layout, final UITheme theme)
    {
    	setColumns(15);
        setHorizontalAlignment(SwingConstants.LEFT);
        theme.getStyle( 1, "entityview.edit" ).apply( this );
        
        //set the field preferred size in the FlowLayout
        setPreferredSize( new Dimension( 120, 20 ) );
        setMaximumSize( new Dimension( 80, 20 ) );
        
        
        this.addFocusListener(
        	new FocusAdapter(){
        		public void focusLost(FocusEvent e){
        			try{
        				// Any exception from the rerun is swallowed here, whereas one thrown from
        				// the Enter handler below is not caught.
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
