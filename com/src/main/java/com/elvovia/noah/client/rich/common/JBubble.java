/*
 * Shows a borderless window drawn as a rounded speech bubble whose triangular pointer touches a
 * given screen point, with the text, which may be HTML, rendered by a label. show stores the point
 * and orientation, setText sizes the label and window and resolves AUTO to a concrete quadrant,
 * and capture screenshots the window's screen area before it becomes visible. paint then draws
 * that screenshot as background, followed by the body, the pointer and the label, into a back
 * buffer that is copied to the screen in one step, so the area around the rounded shape shows what
 * was underneath. The orientation and focus fields are shared by all these steps and must be set
 * by show first.
 */
package com.elvovia.noah.client.rich.common;

import com.elvovia.noah.common.tools.UITools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This is a custom window intended for displaying
 * informational comments bubbles.
 */
public class JBubble extends JWindow {
	private static final long serialVersionUID = 5378469158253756519L;
		
	/**
	 * Screen point that the pointer tip touches; read by setText to place the window.
	 */
	Point focus = null;
	String text = null;
	/**
	 * Extra width and height reserved on the pointer's side of the window for the triangle.
	 */
	int focusOffset = 10;
	/**
	 * Margin around the label and radius of the rounded corners, since the arc diameter is twice
	 * this value.
	 */
	int edgeCornerSize = 15;
	
	/**
	 * Takes the screenshot used as background; creating it can throw AWTException, for example in
	 * a headless environment.
	 */
	Robot robot;
	/**
	 * The screenshot under the window, the reusable back buffer and that buffer's graphics.
	 */
	Image captureImage = null;
	Image drawingImage = null;
	Graphics drawingGraphics;
	
	JLabel textArea = new JLabel();
	
	/**
	 * This value indicates the the orientation of the bubble
	 * is automatically selected.
	 */	
	public static final int AUTO = 0;

	/**
	 * This value indicates the the bubble will be placed above and
	 * to the left of the show(..) Point location.
	 */
	public static final int TOP_LEFT = 1;

	/**
	 * This value indicates the the bubble will be placed above and
	 * to the right of the show(..) Point location.
	 */
	public static final int TOP_RIGHT = 2;

	/**
	 * This value indicates the the bubble will be placed below and
	 * to the left of the show(..) Point location.
	 */
	public static final int BOTTOM_LEFT = 3;

	/**
	 * This value indicates the the bubble will be placed below and
	 * to the right of the show(..) Point location.
	 */
	public static final int BOTTOM_RIGHT = 4;

	/**
	 * One of the constants above; AUTO is replaced by a concrete quadrant in setText and stays so
	 * until the next show.
	 */
	int orientation;
	
	public JBubble(Window window) throws AWTException{
		super(window);
		robot = new Robot();
		textArea.setOpaque(false);
		// This background colour is also the fill colour of the bubble and pointer in paint.
		setBackground(new Color(255,255,190));
		setFont(UITools.getArialFont(Font.PLAIN, 10));
	}
	
	public void show(Point focus, String text){
		show(focus, text, AUTO);
	}
	
	/**
	 * This method is called internally by show(Point,String,int) to 
	 * assign the internal text data source and calculate to 
	 * final bubble dimensions.
	 * 
	 * @param text the text to set
	 */
	protected void setText(String text){
		Dimension pref = null;
		int x = 0, y = 0;
		int w,h;
		
		textArea.setText(text);
		pref = textArea.getPreferredSize();
		
		int bx = 0, by = 0;
		
		// Example: a label preferring 100 by 40 gives a window of 100+10+30 = 140 by 40+10+30 =
		// 80.
		w = pref.width+focusOffset+edgeCornerSize*2;
		h = pref.height+focusOffset+edgeCornerSize*2;

		// The bubble goes left when it would pass the right screen edge, below when it would pass
		// the top, and otherwise above and to the right.
		if(orientation == AUTO){
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			if(focus.x + w > size.width){
				if(focus.y - h < 0)
					orientation = BOTTOM_LEFT;
				else
					orientation = TOP_LEFT;
			} else {
				if(focus.y - h < 0){
					if(focus.x + w > size.width)
						orientation = BOTTOM_LEFT;
					else
						orientation = BOTTOM_RIGHT;
				} else if(focus.y + h > size.height){
					if(focus.x + w > size.width)
						orientation = TOP_LEFT;
					else
						orientation = TOP_RIGHT; 
				} else 
					orientation = TOP_RIGHT;
			}
		}
		
		// The window is placed so the focus point falls on its corner nearest the pointer, and the
		// label is shifted by focusOffset on that side; for TOP_RIGHT with a 140 by 80 window and
		// focus (500,300), the window sits at (500,220) and the label at (25,15).
		switch(orientation){
		case TOP_LEFT:
			x = edgeCornerSize;
			y = edgeCornerSize;
			bx = focus.x-w;
			by = focus.y-h;
			break;
		case TOP_RIGHT:
			x = focusOffset+edgeCornerSize;
			y = edgeCornerSize;
			bx = focus.x;
			by = focus.y-h;
			break;
		case BOTTOM_LEFT:
			x = edgeCornerSize;
			y = focusOffset+edgeCornerSize;
			bx = focus.x-w;
			by = focus.y;
			break;
		case BOTTOM_RIGHT:
			x = focusOffset+edgeCornerSize;
			y = focusOffset+edgeCornerSize;
			bx = focus.x;
			by = focus.y;
			break;
		}
		textArea.setBounds(x, y, pref.width, pref.height);
		setBounds(bx, by, w, h);
	}
	
	/**
	 * setText must run before capture, because capture reads the bounds it sets, and capture must
	 * run before setVisible so the screenshot does not contain the bubble itself.
	 */
	public void show(Point focus, String text, int orientation){
		this.orientation = orientation;
		this.focus = focus;
		
		setText(text);
		capture();
		setVisible(true);
		requestFocus(true);
	}
	
	protected void capture(){
		captureImage = robot.createScreenCapture(getBounds());
	}
	
	/**
	 * Sends repaint requests straight to paint.
	 */
	public void update(Graphics g){
		paint(g);
	}

	/**
	 * The body size leaves out focusOffset, so a strip of that width and height stays free for the
	 * pointer.
	 */
	protected int getBubbleWidth(){
		return textArea.getWidth()+edgeCornerSize*2;
	}
	
	protected int getBubbleHeight(){
		return textArea.getHeight()+edgeCornerSize*2;
	}

	/**
	 * The body is shifted by focusOffset to the right or down when the pointer is on that side.
	 */
	protected void paintBubble(Graphics g){
		int x = 0, y = 0;
		
		switch(orientation){
		case BOTTOM_LEFT:
			x = 0;
			y = focusOffset;
			break;
		case BOTTOM_RIGHT:
			x = focusOffset;
			y = focusOffset;
			break;
		case TOP_LEFT:
			x = 0;
			y = 0;
			break;
		case TOP_RIGHT:
			x = focusOffset;
			y = 0;
			break;
		}
		
		g.fillRoundRect(x, y, getBubbleWidth(), getBubbleHeight(), edgeCornerSize*2, edgeCornerSize*2);
	}
	
	/**
	 * Draws a triangle whose tip is the window corner at the focus point and whose base lies on
	 * the row halfway down the space beside the pointer strip. It draws into the back buffer
	 * rather than g, so paint must create that buffer first. Example, TOP_RIGHT with a 140 by 80
	 * window and a 100-wide label: the row is (80-10)/2 = 35, bw is 65, so the points are (0,80),
	 * (140,35) and (75-32 = 43,35).
	 */
	protected void paintPointer(Graphics g){
		Rectangle bounds = getBounds();
		final int w = (int)bounds.getWidth(), h = (int)bounds.getHeight();
		final int ditchHeight = focusOffset;
		final int verticalCenter =  focusOffset+(w-ditchHeight)/2;
		final int horizontalCenter = (h-ditchHeight)/2;
		final int bw = getBubbleWidth()/2;
		int tipX = 0, tipY = 0;
		int rearX1 = 0, rearX2 = 0;
		
		switch(orientation){
		case BOTTOM_LEFT:
			tipX = w;
			tipY = 0;
			rearX1 = 0;
			rearX2 = verticalCenter+bw/2;
			break;
		case BOTTOM_RIGHT:
			tipX = 0;
			tipY = 0;
			rearX1 = w;
			rearX2 = verticalCenter-bw/2;
			break;
		case TOP_LEFT:
			tipX = w;
			tipY = h;
			rearX1 = 0;
			rearX2 = verticalCenter+bw/2;
			break;
		case TOP_RIGHT:
			tipX = 0;
			tipY = h;
			rearX1 = w;
			rearX2 = verticalCenter-bw/2;
			break;
		}

		int[] xPoints = new int[]{tipX, rearX1, rearX2};
		int[] yPoints = new int[]{tipY, horizontalCenter, horizontalCenter};
		drawingGraphics.fillPolygon(xPoints, yPoints, 3);
	}
	
	public void paint(Graphics g){
		Rectangle bounds = getBounds();
		int w = (int)(bounds.getWidth());
		int h = (int)(bounds.getHeight());
		
		// The back buffer is created on the first paint and recreated whenever the window size changes.
		if(drawingImage == null || drawingImage.getWidth(null) != w || drawingImage.getHeight(null) != h){
			drawingImage = createImage(w,h);
			drawingGraphics = drawingImage.getGraphics();
		}
		
		// Covers painting that happens before show has taken a screenshot.
		if(captureImage == null)
			capture();
		
		// The screenshot is scaled to the window size to form the background.
		drawingGraphics.drawImage(captureImage,0,0,w,h,null);
		
		drawingGraphics.setColor(getBackground());
		paintBubble(drawingGraphics);
		paintPointer(drawingGraphics);
		
		// The label is rendered into the back buffer at the bounds set by setText, with the
		// content pane as its parent.
		SwingUtilities.paintComponent(drawingGraphics, textArea, this.getContentPane(), textArea.getBounds());
		
		g.drawImage(drawingImage,0,0,null);
	}
	
	/**
	 * Demo that opens four bubbles at the four screen corners; AUTO resolves them to BOTTOM_RIGHT,
	 * TOP_RIGHT, BOTTOM_LEFT and TOP_LEFT, each pointing inward.
	 */
	public static void main(String[] args) throws Exception{
		JFrame frame = new JFrame("Testing Bubbles");
		frame.setBounds(100,100,100,100);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		
		new JBubble(frame).show(new Point(0,0), 
				"<HTML>This <I>is</I> a test!<BR><CENTER>YES!</CENTER><TABLE BORDER=0><TR BGCOLOR=\"#00FF00\"><TD width=30>No</TD><TD>Task</TD></TR><TR><TD width=30>1</TD><TD>Code</TD></TR><TR><TD>2</TD><TD>Test</TD></TR></TABLE></HTML>");
		new JBubble(frame).show(new Point(0,size.height-1), 
				"<HTML>This <I>is</I> a test!<BR><CENTER>YES!</CENTER><TABLE BORDER=0><TR BGCOLOR=\"#00FF00\"><TD width=30>No</TD><TD>Task</TD></TR><TR><TD width=30>1</TD><TD>Code</TD></TR><TR><TD>2</TD><TD>Test</TD></TR></TABLE></HTML>");
		new JBubble(frame).show(new Point(size.width-1,0), 
		"<HTML>This <I>is</I> a test!<BR><CENTER>YES!</CENTER><TABLE BORDER=0><TR BGCOLOR=\"#00FF00\"><TD width=30>No</TD><TD>Task</TD></TR><TR><TD width=30>1</TD><TD>Code</TD></TR><TR><TD>2</TD><TD>Test</TD></TR></TABLE></HTML>");
		new JBubble(frame).show(new Point(size.width-1,size.height-1), 
		"<HTML>This <I>is</I> a test!<BR><CENTER>YES!</CENTER><TABLE BORDER=0><TR BGCOLOR=\"#00FF00\"><TD width=30>No</TD><TD>Task</TD></TR><TR><TD width=30>1</TD><TD>Code</TD></TR><TR><TD>2</TD><TD>Test</TD></TR></TABLE></HTML>");
	}

}
