/*
 * Opens a Swing window that draws "AL." in 24-point Times New Roman with antialiasing on, with
 * only the "L" set as a subscript.
 */
package com.elvovia.medical.apps.pacs.test;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class IteratorUnderstrike extends JPanel { 

	@Override
	public void paint(Graphics g) { 
		Graphics2D g2d = (Graphics2D)g; 

		String astring = "AL.";

		g2d.setRenderingHint( 
			RenderingHints.KEY_ANTIALIASING, 
			RenderingHints.VALUE_ANTIALIAS_ON 
			); 

		Font font = 
			new Font("Times New Roman", Font.PLAIN, 24); 
		
		AttributedString as =  
		new AttributedString(astring);
		as.addAttributes(font.getAttributes(), 0, astring.length());
		
		// The end index is exclusive, so the range 1 to 2 covers only the "L".
		as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, 1, 2);

		// Drawing from the attributed iterator applies the attributes of each character; the
		// baseline starts at (24, 70).
		g2d.drawString(as.getIterator(), 24, 70);
	} 

	public static void main(String s[]) { 
		JFrame frame = new JFrame(); 
		frame.getContentPane().add( 
			new IteratorUnderstrike() 
			); 
		frame.setSize(850,250); 
		frame.show(); 
	} 
}
