/*
 * Label with yellow bold text in a theme style's font, drawn over a 70% opaque gray band that
 * covers only the text; unless the text is centered, both band and text are shifted 2 pixels
 * right.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.FontManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Image view label
 */
final class JImageViewLabel extends JLabel 
{
	private static final long serialVersionUID = 3750524774559595337L;

	JImageViewLabel( UITheme theTheme, int theStyle )
	{
		setForeground(Color.yellow);
		Font fontOfStyle = theTheme.getStyle(theStyle).getFont();
		setFont(FontManager.create(fontOfStyle.getFontName(), Font.BOLD, fontOfStyle.getSize()));
		// Insets of 0 top and 2 on left, bottom and right; paintComponent adds them to the size of
		// the gray band.
		setBorder(new EmptyBorder(0,2,2,2));	
	}
	
	protected void paintComponent( Graphics g )
	{
		Graphics2D g2d = (Graphics2D)g;		
		FontMetrics fm = g2d.getFontMetrics();
		Insets insets = getInsets();
		int indent = 0;
		if ( getHorizontalTextPosition() != JLabel.CENTER )
			indent = 2;
		// backup graphic's state		
		Composite oldComposite = g2d.getComposite();
		Color oldColor = g2d.getColor();
		// paint background
		String labelText = getText();
		if ( labelText != null && !labelText.equals("") )
		{
			char[] chars = getText().toCharArray();
			// The band spans text width plus indent plus insets: 40 pixel text, not centered,
			// gives 40+2+2+2 = 46 pixels; its height is the label height plus 2 and is clipped at
			// the edge.
			int w = fm.charsWidth(chars, 0, chars.length) + indent;
			int h = getHeight();
			g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f ));
	    	g2d.setColor(Color.gray);
	    	g2d.fillRect(0, 0, w+insets.right+insets.left, h+insets.bottom+insets.top);
	    	// restore graphic's state
	    	g2d.setColor(oldColor);
	    	// Color and composite are restored before super paints, so the text itself is drawn
	    	// opaque.
	    	g2d.setComposite( oldComposite );
		}

		// set translation point 
		AffineTransform oldTransform = g2d.getTransform();  
		// The translation applies only to super's painting; the saved transform is restored right
		// after.
		g2d.translate( indent,0);
		
		super.paintComponent(g);
		// restore transform
		g2d.setTransform(oldTransform);
	}
	
	public void dispose()
	{
	}
}
