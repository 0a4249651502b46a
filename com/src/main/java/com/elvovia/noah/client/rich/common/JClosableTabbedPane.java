/*
 * Shows tabs in wrapping rows and wraps each icon passed to addTab in an icon that draws a small
 * black cross before it. The pane listens to its own clicks, and a click inside the cross area of
 * a tab calls onRemoveTab with that tab's index, so subclasses decide what closing means. The hit
 * test uses the position where the cross was last painted.
 */
package com.elvovia.noah.client.rich.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public abstract class JClosableTabbedPane extends JTabbedPane implements MouseListener{
	private static final long serialVersionUID = -7621935028078397240L;
	
	public JClosableTabbedPane(){
		super(JTabbedPane.TOP,JTabbedPane.WRAP_TAB_LAYOUT);
		addMouseListener(this);
	}

	public void addTab(String title, Component component, Icon icon){
		super.addTab(title, new CloseTabIcon(icon), component);
	}

	public void mouseClicked(MouseEvent e){
		// Gives -1 when the click is not on any tab.
		int tabNumber = getUI().tabForCoordinate(this, e.getX(), e.getY());
		if (tabNumber<0) return;
		Icon icon = getIconAt(tabNumber);
		if((icon!= null) && (icon instanceof CloseTabIcon)){
			Rectangle rect = ((CloseTabIcon)icon).getBounds();
			// Only the 16 by 16 area starting at the icon's last paint position counts; clicks on
			// the wrapped icon beside it do not close the tab.
			if (rect.contains(e.getX(), e.getY())){
				onRemoveTab(tabNumber);
			}
		}
	}

	protected abstract void onRemoveTab(int tabNumber);

	// The following methods are unused:
	public void mousePressed(MouseEvent e){
	}
	public void mouseReleased(MouseEvent e){
	}
	public void mouseEntered(MouseEvent e){
	}
	public void mouseExited(MouseEvent e){
	}

	/**
	 * Reserves a 16 by 16 area for the cross; the reported width adds the wrapped icon's width,
	 * when there is one.
	 */
	static class CloseTabIcon implements Icon{
		private int xPos;
		private int yPos;
		private int width;
		private int height;
		private Icon fileIcon;
		
		public CloseTabIcon(Icon fileIcon){
			this.fileIcon = fileIcon;
			width = 16;
			height = 16;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y){
			// Saved so getBounds can report where the cross was drawn.
			this.xPos = x;
			this.yPos = y;
			Color col = g.getColor();
			g.setColor(Color.black);
			// The cross is moved down one pixel and drawn as two diagonals, each three lines
			// thick, within 8 by 8 pixels.
			y++;
			
			g.drawLine(x,y+3, x+7, y+10);
			g.drawLine(x,y+4, x+6, y+10);
			g.drawLine(x+1,y+3, x+7, y+9);
			
			g.drawLine(x+7, y+3, x, y+10);
			g.drawLine(x+7, y+4, x+1, y+10);
			g.drawLine(x+6, y+3, x, y+9);
				
			g.setColor(col);
			// The wrapped icon is painted just past the 16-pixel cross area.
			if(fileIcon != null)fileIcon.paintIcon(c, g, x+width, y);
		}

		public int getIconWidth(){
			return width + (fileIcon != null? fileIcon.getIconWidth() : 0);
		}

		public int getIconHeight(){
			return height;
		}

		public Rectangle getBounds(){
			return new Rectangle(xPos, yPos, width, height);
		}
	}
}
