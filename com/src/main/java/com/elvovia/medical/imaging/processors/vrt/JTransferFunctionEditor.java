/*
 * Draws and edits a transfer function as a list of nodes sorted by x. A node with a color is a
 * color node; a node with a null color is an opacity node. Each paint recomputes the graph size
 * and scale factors, then draws the histogram, grid and labels, the edges between nodes, a color
 * gradient strip and the node marks. For each opacity node, paint stores an interpolated color.
 * Mouse and menu handlers read the size and scales from the last paint, so the component must be
 * painted before it handles input. Finished edits notify the registered ChangeListeners.
 */
package com.elvovia.medical.imaging.processors.vrt;

import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class JTransferFunctionEditor extends JComponent {

	private static final long serialVersionUID = -872472324175842609L;

	/**
	 * Uses a default X-range from 0 to 100.
	 * 
	 * Uses a default Y-range from 0 and 1.
	 */
	private double minimumX = 0;
	private double maximumX = 100;
	private double minimumY = 0;
	private double maximumY = 1;

	/**
	 * Scale factors from graph values to pixels.
	 */
	private double scaleX = 1;
	/**
	 * Both scale factors are recomputed on every paint from gSize and the axis ranges; handlers
	 * and menu actions use the values from the last paint.
	 */
	private double scaleY = 1;

	/**
	 * Kept in ascending x order by addNode and by the neighbour clamping in drag and release. The
	 * first and last nodes never change x through the mouse, only y.
	 */
	private java.util.ArrayList<TransferFunctionNode> nodes = new java.util.ArrayList<TransferFunctionNode>();

	/**
	 * Index of the currently selected node.
	 */
	private int selectedIndex;

	/**
	 * The currently selected node as a TransferFunctionNode.
	 */
	private TransferFunctionNode mouseSelected;

	/**
	 * True if the user is dragging the mouse.
	 */
	private boolean dragging = false;

	/**
	 * Size of the graph area, without the border.
	 */
	private java.awt.Dimension gSize;

	/**
	 * Pixel position of the last popup press, clamped to the graph area; the insert actions
	 * convert it to graph values.
	 */
	private double contextX;
	private double contextY;

	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Created on first notification and then reused for every later one.
	 */
	protected ChangeEvent changeEvent = null;

	/**
	 * The default menu is shown over empty space, the color menu over color nodes, and the opacity
	 * menu over opacity nodes.
	 */
	JPopupMenu jPopupMenuDefault = new JPopupMenu();
	JMenuItem jMenuItemInsertColor = new JMenuItem();
	JMenuItem jMenuItemInsertOpacity = new JMenuItem();
	JPopupMenu jPopupMenuColor = new JPopupMenu();
	JMenuItem jMenuItemMakeOpacity = new JMenuItem();
	JMenuItem jMenuItemChooseColor = new JMenuItem();
	JPopupMenu jPopupMenuOpacity = new JPopupMenu();
	JMenuItem jMenuItemMakeColor = new JMenuItem();
	JMenuItem jMenuItemRemoveColor = new JMenuItem();
	JMenuItem jMenuItemRemoveOpacity = new JMenuItem();

	/**
	 * Offset added to x values for display.
	 */
	private short signOffset;

	/**
	 * Must be set before the first paint, because paintHistogram reads it without a null check.
	 */
	ImageHistogram histogram;

	/**
	 * Exceptions from building the listeners and menus are printed, not thrown, so construction
	 * still completes.
	 */
	public JTransferFunctionEditor(UITheme theme) {
		super();
		try {
			createComponents(theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each listener and menu item only forwards to one handler method below. The two "Remove node"
	 * items belong to different menus and have separate handlers.
	 */
	private void createComponents(UITheme theme) throws Exception {
		this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
		this.setToolTipText("");
		this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {

			@Override
			public void mouseDragged(java.awt.event.MouseEvent event) {
				JTransferFunctionEditor.this.this_mouseDragged(event);
			}

			@Override
			public void mouseMoved(java.awt.event.MouseEvent event) {
				JTransferFunctionEditor.this.this_mouseMoved(event);
			}
		});
		this.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent event) {
				JTransferFunctionEditor.this.this_mousePressed(event);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent event) {
				JTransferFunctionEditor.this.this_mouseReleased(event);
			}
		});
		// add some menu items
		this.jMenuItemInsertColor.setText("Insert color node");
		this.jMenuItemInsertColor.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemInsertColor_actionPerformed(event);
			}
		});
		this.jMenuItemInsertOpacity.setText("Insert opacity node");
		this.jMenuItemInsertOpacity.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemInsertOpacity_actionPerformed(event);
			}
		});
		this.jMenuItemMakeOpacity.setText("Make opacity node");
		this.jMenuItemMakeOpacity.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemMakeOpacity_actionPerformed(event);
			}
		});
		this.jMenuItemChooseColor.setText("Choose color");
		this.jMenuItemChooseColor.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemChooseColor_actionPerformed(event);
			}
		});
		this.jMenuItemMakeColor.setText("Make color node");
		this.jMenuItemMakeColor.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemMakeColor_actionPerformed(event);
			}
		});
		this.jMenuItemRemoveColor.setText("Remove node");
		this.jMenuItemRemoveColor.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemRemoveColor_actionPerformed(event);
			}
		});
		this.jMenuItemRemoveOpacity.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent event) {
				JTransferFunctionEditor.this.jMenuItemRemoveOpacity_actionPerformed(event);
			}
		});
		this.jMenuItemRemoveOpacity.setText("Remove node");
		this.jPopupMenuDefault.add(this.jMenuItemInsertColor);
		this.jPopupMenuDefault.add(this.jMenuItemInsertOpacity);
		this.jPopupMenuColor.add(this.jMenuItemChooseColor);
		this.jPopupMenuColor.add(this.jMenuItemMakeOpacity);
		this.jPopupMenuColor.add(this.jMenuItemRemoveColor);
		this.jPopupMenuOpacity.add(this.jMenuItemMakeColor);
		this.jPopupMenuOpacity.add(this.jMenuItemRemoveOpacity);
	}

	/**
	 * Bar height is scaled so the highest frequency fills the graph height. Bar width is the graph
	 * width divided by the item count, and never less than one pixel. Each bar is centred on (x +
	 * signOffset) * scaleX. Example: a width of 400 with 100 items gives w = 4; a value of 10 with
	 * offset 0 and scaleX 4 is centred at 40, so the bar starts at 38.
	 */
	protected void paintHistogram(Graphics2D g2) {
		// draw histogram
		g2.setColor(Color.pink);
		int n = histogram.getItemCount();
		double m = gSize.getHeight() / histogram.getMaxFrequency();
		double w = gSize.getWidth() / n;
		for (int i = 0; i < n; i++) {
			double x = (histogram.getX(i).doubleValue() + this.signOffset) * scaleX;
			double y = histogram.getY(i).doubleValue() * m;

			g2.fillRect((int) (x - w / 2d + 0.5), (int) (gSize.height - y + 0.5), Math.max((int) (w + 0.5), 1),
					(int) (y + 0.5));
		}
	}

	@Override
	public synchronized void paint(java.awt.Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;

		// screen size minus the border
		gSize = this.getSize();
		gSize.width -= 40;
		gSize.height -= 40;

		// create x and y scale factors
		scaleX = gSize.getWidth() / (maximumX - minimumX);
		scaleY = gSize.getHeight() / (maximumY - minimumY);

		// background
		g2.setColor(this.getBackground());
		g2.fillRect(0, 0, gSize.width, gSize.height);
		this.paintHistogram(g2);

		// tick interval is determined by 10 section of the graph
		Color darker = java.awt.Color.black;
		Color lighter = java.awt.Color.lightGray;

		double prevXLeft = 0;
		double prevXRight = 0;
		double counter = 0;

		// Ticks are drawn every tenth of the width. The counter logic draws a light grid line and
		// label at ticks 2, 4, 6 and 8, and the bound skips the last tick.
		double deltaX = gSize.getWidth() / 10.0;
		String sX = "";
		for (double i = 0; i < gSize.getWidth(); i += deltaX, counter++) {
			if (counter == 2 && i < gSize.getWidth() - deltaX) {
				// draw light grid vertical lightener grid
				g2.setColor(lighter);
				g2.drawLine((int) i, gSize.height - 1, (int) i, 0);

				// prevXLeft grows by each label's width, and a label is drawn only while the tick
				// lies past that sum.
				if (i > prevXLeft) {
					// The graph value is truncated to int before the offset is taken off. Example:
					// width 400 and range 0 to 100 give 20 - signOffset at pixel 80.
					sX = String.valueOf((int) (minimumX + (i / scaleX)) - this.signOffset);
					java.awt.geom.Rectangle2D r = g2.getFontMetrics().getStringBounds(sX, g2);
					g2.drawString(sX, (float) (i - r.getWidth() / 2), (float) (gSize.height + r.getHeight()));
					prevXLeft += r.getWidth();
				}

				counter = 0;
			}
			g2.setColor(darker);

			// lower tick
			g2.drawLine((int) i, gSize.height - 1, (int) i, gSize.height - 6);

			// upper tick
			g2.drawLine((int) i, 0, (int) i, 5);
		}

		counter = 0;
		double deltaY = gSize.getHeight() / 10.0;
		String sY = "";
		// The same every-second-tick scheme runs on the y axis, with labels on the right of the
		// graph.
		for (double i = 0; i < gSize.getHeight(); i += deltaY, counter++) {
			if (counter == 2 && i < gSize.getHeight() - deltaY) {
				// draw light grid horizontal lightener grid
				g2.setColor(lighter);
				g2.drawLine(gSize.width, (int) i, 0, (int) i);

				counter = 0;

				if (i > prevXRight) {
					// Pixel rows count down from the top, so the value is measured from the bottom
					// edge. Example: height 200 at row 40 gives 160 / 200 = 0.8.
					sY = String.valueOf((float) (minimumY + ((gSize.height - i) / scaleY)));
					java.awt.geom.Rectangle2D r = g2.getFontMetrics().getStringBounds(sY, g2);
					g2.drawString(sY, (float) gSize.getWidth() + 5,
							(float) (i + (r.getHeight() - g2.getFontMetrics().getLeading() - g2.getFontMetrics()
									.getDescent()) / 2));
					prevXRight += r.getHeight();
				}
			}
			g2.setColor(darker);

			// right tick
			g2.drawLine(gSize.width, (int) i, gSize.width - 5, (int) i);

			// left tick
			g2.drawLine(0, (int) i, 5, (int) i);
		}

		// alpha and color ranges
		g2.setColor(java.awt.Color.black);
		// Frames the 20-pixel band under the graph, where the gradient strip is drawn.
		g2.drawRect(0, gSize.height, gSize.width, 20);

		// Holds the latest color node at or before index i, including the current node.
		// Interpolation and the gradient start from it.
		TransferFunctionNode lastNodeColor = null;
		for (int i = 0, n = nodes.size(); i < n; i++) {
			// get node.
			TransferFunctionNode node = nodes.get(i);

			// update last node
			if (node.color != null) {
				lastNodeColor = node;
			}

			// only draw if the node is within ranges
			if (node.x >= minimumX && node.x <= maximumX && node.y >= minimumY && node.y <= maximumY) {

				// The gradient is filled only when the following node also has a color. It runs
				// from the last color node to that node, 20 pixels high, starting 19 pixels below
				// the graph.
				TransferFunctionNode nextNodeColor = null;
				if (i + 1 < nodes.size()) {
					nextNodeColor = nodes.get(i + 1);

					// draw color gradient rect
					if (lastNodeColor != null && lastNodeColor.color != null && nextNodeColor != null
							&& nextNodeColor.color != null) {
						g2.setPaint(new GradientPaint((float) (lastNodeColor.x * scaleX), 0, lastNodeColor.color,
								(float) (nextNodeColor.x * scaleX), 0, nextNodeColor.color));
						g2.fillRect((int) (lastNodeColor.x * scaleX), gSize.height + 1 + 18, (int) (nextNodeColor.x
								* scaleX)
								- (int) (lastNodeColor.x * scaleX), 20);
					}

					// paint the interval
					paintEdge(g2, new TransferFunctionEdge(node, nextNodeColor));
				}

				//
				// Draw the node mark
				//
				int nodeHeight = 10;
				int nodeWidth = 10;

				// Converts graph values to pixels, with y flipped so larger values sit higher.
				// Example: x 25 with scaleX 4 gives 100; y 0.5 with height 200 and scaleY 200
				// gives 100.
				int nodeX = (int) ((node.x - minimumX) * scaleX);
				int nodeY = (int) (gSize.height - (node.y - minimumY) * scaleY);
				java.awt.Color black = java.awt.Color.black;
				java.awt.Color white = java.awt.Color.white;
				Color drawColor = java.awt.Color.black;

				if (node == mouseSelected) {
					drawColor = java.awt.Color.white;
				}

				// Color nodes are drawn as filled circles. The outline is black, or the inverse of
				// the node color when the node is selected.
				if (node.color != null) {
					g2.setColor(node.color);
					g2.fillOval(nodeX - (nodeWidth / 2), nodeY - (nodeHeight / 2), nodeWidth, nodeHeight);

					// add a black border on all colors except when selected
					drawColor = black;
					if (node == mouseSelected) {
						drawColor = new java.awt.Color(255 - node.color.getRed(), 255 - node.color.getGreen(),
								255 - node.color.getBlue());
					}
					g2.setColor(drawColor);
					g2.drawOval(nodeX - (nodeWidth / 2), nodeY - (nodeHeight / 2), nodeWidth, nodeHeight);
				} else {
					// interpolate using last found color

					// find next node with color
					int nextNode = i + 1;
					while (nextNode < nodes.size() && nodes.get(nextNode).color == null) {
						nextNode++;
					}
					nextNodeColor = nextNode < nodes.size() ? nodes.get(nextNode) : null;

					// range of interpolated color node
					double rangeX = 0;

					// intervalDeltaX stays 1 unless both bounding color nodes exist and have
					// different x.
					double intervalDeltaX = 1;
					if (nextNodeColor != null && lastNodeColor != null && nextNodeColor.x != lastNodeColor.x) {
						intervalDeltaX = 1.0 / (nextNodeColor.x - lastNodeColor.x);
					}

					// draw interpolated color
					double r = 0;
					double g = 0;
					double b = 0;
					// Linear blend per channel between the two bounding color nodes. Example: last
					// at x 0 with red 0, next at x 100 with red 200, node at x 25: intervalDeltaX
					// = 0.01, so red = 25 * 200 * 0.01 = 50.
					if (lastNodeColor != null && nextNodeColor != null) {
						r = lastNodeColor.color.getRed() + (node.x - lastNodeColor.x)
								* (nextNodeColor.color.getRed() - lastNodeColor.color.getRed()) * intervalDeltaX;
						g = lastNodeColor.color.getGreen() + (node.x - lastNodeColor.x)
								* (nextNodeColor.color.getGreen() - lastNodeColor.color.getGreen()) * intervalDeltaX;
						b = lastNodeColor.color.getBlue() + (node.x - lastNodeColor.x)
								* (nextNodeColor.color.getBlue() - lastNodeColor.color.getBlue()) * intervalDeltaX;
					} else if (nextNodeColor != null) {
						// simple linear interpolation of the first section
						r = (node.x) * (nextNodeColor.color.getRed()) * intervalDeltaX;
						g = (node.x) * (nextNodeColor.color.getGreen()) * intervalDeltaX;
						b = (node.x) * (nextNodeColor.color.getBlue()) * intervalDeltaX;
					} else if (lastNodeColor != null) {
						// simple linear interpolation of the last section
						r = lastNodeColor.color.getRed() + ((node.x) * (-lastNodeColor.color.getRed()) * intervalDeltaX);
						g = lastNodeColor.color.getGreen()
								+ ((node.x) * (-lastNodeColor.color.getGreen()) * intervalDeltaX);
						b = lastNodeColor.color.getBlue()
								+ ((node.x) * (-lastNodeColor.color.getBlue()) * intervalDeltaX);
					}

					// check for out of bounds
					if (r < 0) {
						r = 0;
					}
					if (g < 0) {
						g = 0;
					}
					if (b < 0) {
						b = 0;
					}
					if (r > 255) {
						r = 255;
					}
					if (g > 255) {
						g = 255;
					}
					if (b > 255) {
						b = 255;
					}

					// hold onto the interpolated color for use by the
					// make color node feature
					node.interpolated = new java.awt.Color((int) r, (int) g, (int) b);

					// use the interpolated color
					g2.setColor(node.interpolated);

					// draw a triangle
					int nPoints = 3;
					// Opacity nodes are drawn as triangles pointing up, 10 pixels wide and high,
					// centred on the node position.
					int x[] = new int[nPoints];
					int y[] = new int[nPoints];

					// create points for triangle
					x[0] = nodeX;
					y[0] = nodeY - (nodeHeight / 2);
					x[1] = nodeX - (nodeWidth / 2);
					y[1] = nodeY + (nodeHeight / 2);
					x[2] = nodeX + (nodeWidth / 2);
					y[2] = nodeY + (nodeHeight / 2);

					g2.fillPolygon(x, y, nPoints);

					drawColor = java.awt.Color.black;

					if (node == mouseSelected) {
						drawColor = new java.awt.Color((int) (255 - r), (int) (255 - g), (int) (255 - b));
					}
					g2.setColor(drawColor);
					g2.drawPolygon(x, y, nPoints);
				}
			}

			// border around the whole box
			g2.setColor(java.awt.Color.black);
			// These frames are drawn inside the node loop, so they are drawn once per node, and
			// not at all when the list is empty.
			g2.drawRect(0, gSize.height + 19, gSize.width, 20);
			g2.drawRect(0, 0, gSize.width, gSize.height);
		}
	}

	/**
	 * Maps both edge endpoints to pixels as x * scaleX and height - y * scaleY, draws the line in
	 * the edge's color, and then puts the graphics back into overwrite paint mode.
	 */
	private void paintEdge(Graphics g, TransferFunctionEdge interval) {
		Graphics2D g2 = (Graphics2D) g;
		int xStart = (int) (interval.from.x * scaleX);
		int yStart = (int) (gSize.height - interval.from.y * scaleY);
		int xEnd = (int) (interval.to.x * scaleX);
		int yEnd = (int) (gSize.height - interval.to.y * scaleY);
		g2.setColor(interval.color);
		g2.drawLine(xStart, yStart, xEnd, yEnd);
		g2.setPaintMode();
	}

	/**
	 * The range setters neither repaint nor notify; new ranges take effect when the next paint
	 * recomputes the scales.
	 */
	public void setMinimumX(double minimumX) {
		this.minimumX = minimumX;
	}

	public void setMaximumX(double maximumX) {
		this.maximumX = maximumX;
	}

	public void setMinimumY(double minimumY) {
		this.minimumY = minimumY;
	}

	public void setMaximumY(double maximumY) {
		this.maximumY = maximumY;
	}

	/**
	 * Binary search for the leftmost slot whose x is at least node.x, so a new node goes before
	 * any existing nodes with equal x. Example: for x values [0, 50, 100] and new x 50, end moves
	 * to 1, beg moves to 0, and the node is inserted at index 1. An empty list inserts at 0. The
	 * return value is the insertion index, and nothing is repainted or fired.
	 */
	public int addNode(TransferFunctionNode node) {
		// add in order with binary search
		int beg = -1;
		int end = nodes.size();
		int med = 0;
		TransferFunctionNode comp = null;

		while (end - beg > 1) {
			// get median point
			med = (end + beg) / 2;

			// comparing x value
			comp = nodes.get(med);
			if (node.x <= comp.x) {
				end = med;
			} else {
				beg = med;
			}
		}

		nodes.add(end, node);
		return end;
	}

	/**
	 * Clears the list without repainting or notifying listeners.
	 */
	public void removeNodes() {
		nodes.clear();
	}

	/**
	 * Returns the array list of transfer function nodes.
	 * 
	 * @return the nodes, ordered by x
	 */
	public java.util.ArrayList<TransferFunctionNode> getNodes() {
		// Returns the live list, so changes made through it alter the editor directly and should
		// keep x order.
		return nodes;
	}

	/**
	 * Returns the index of the nearest Node clicked.
	 * 
	 * @param ax x coordinate of the click
	 * @param ay y coordinate of the click
	 * @return the node index, or -1 if no node is close enough
	 */
	private int getNearestNode(int ax, int ay) {
		// find nearest node
		double dist = Double.MAX_VALUE;
		// Compares squared pixel distance with the node's size squared, so size works as a hit
		// radius in pixels. Ties keep the lower index because the test is strict. An empty list
		// returns -1.
		TransferFunctionNode p = null;

		double d = 0;
		int index = -1;

		TransferFunctionNode temp = null;

		// find the node that is closest to click
		for (int i = 0; i < nodes.size(); i++) {
			temp = nodes.get(i);
			d = ((temp.x - minimumX) * scaleX - ax) * ((temp.x - minimumX) * scaleX - ax)
					+ (gSize.height - (temp.y - minimumY) * scaleY - ay)
					* (gSize.height - (temp.y - minimumY) * scaleY - ay);

			// if within range
			if (d < dist) {
				index = i;
				p = temp;
				dist = d;
			}
		}

		if (p == null || dist > (p.size * p.size)) {
			return -1;
		} else {
			return index;
		}
	}

	void this_mousePressed(MouseEvent event) {
		TransferFunctionNode p = null;
		int index = 0;

		// Only the context-menu position uses these clamped values; hit testing and the popup
		// location use the raw event coordinates.
		double x = event.getX();
		double y = event.getY();
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > gSize.width - 1) {
			x = gSize.width - 1;
		}
		if (y > gSize.height - 1) {
			y = gSize.height - 1;
		}

		// update mouse selected
		index = getNearestNode(event.getX(), event.getY());
		if (index != -1) {
			p = nodes.get(index);
		}

		// A left press on a node selects it and starts a drag. Any other button opens a popup
		// menu.
		if ((event.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
			if (p != null) {
				mouseSelected = p;
				selectedIndex = index;

				// allow dragging while mouse pressed
				dragging = true;
			}
		} else {
			// set the context menu position
			contextX = x;
			contextY = y;

			// create a popup context menu
			JPopupMenu pop = jPopupMenuDefault;
			if (p != null) {
				selectedIndex = index;
				if (p.color == null) {
					pop = jPopupMenuOpacity;
				} else {
					pop = jPopupMenuColor;
					// For a color node at the first or last index, Make opacity and Remove are
					// disabled, so both ends keep their colors and stay in the list.
					if (selectedIndex != 0 && selectedIndex != nodes.size() - 1) {
						jMenuItemMakeOpacity.setEnabled(true);
						jMenuItemRemoveColor.setEnabled(true);
					} else {
						jMenuItemMakeOpacity.setEnabled(false);
						jMenuItemRemoveColor.setEnabled(false);
					}
				}

				mouseSelected = p;
				// Repaints so the new selection shows before the menu opens.
				repaint();
			}

			// show the popup menu
			pop.show((Component) event.getSource(), event.getX(), event.getY());
		}
	}

	/**
	 * Runs the same clamping as mouseDragged and commits the final position. Only here does a drag
	 * notify listeners.
	 */
	void this_mouseReleased(MouseEvent event) {
		if (dragging && mouseSelected != null) {
			double x = event.getX();
			double y = event.getY();

			// do not allow range above or below nodes
			if (selectedIndex > 0 && x <= nodes.get(selectedIndex - 1).x * scaleX) {
				x = nodes.get(selectedIndex - 1).x * scaleX;
			}
			if (selectedIndex < nodes.size() - 1 && x >= nodes.get(selectedIndex + 1).x * scaleX) {
				x = nodes.get(selectedIndex + 1).x * scaleX;
			}

			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			if (x > gSize.width - 1) {
				x = gSize.width - 1;
			}
			if (y > gSize.height - 1) {
				y = gSize.height - 1;
			}

			// The first and last nodes change only y.
			if (selectedIndex > 0 && selectedIndex < nodes.size() - 1) {
				mouseSelected.x = (x / scaleX) + minimumX;
			}

			// Converts the pixel row back to a graph value. Example: y pixel 50, height 200,
			// scaleY 200, minimumY 0 gives 0.75.
			mouseSelected.y = ((gSize.height - y) / (scaleY)) + minimumY;
			dragging = false;

			fireStateChanged();
			repaint();
		}
	}

	/**
	 * Updates the selected node on each drag event and repaints, without notifying listeners until
	 * release.
	 */
	void this_mouseDragged(MouseEvent event) {
		if (dragging && mouseSelected != null) {
			double x = event.getX();
			double y = event.getY();

			// do not allow range above or below nodes
			if (selectedIndex > 0 && x <= nodes.get(selectedIndex - 1).x * scaleX) {
				x = nodes.get(selectedIndex - 1).x * scaleX;
			}
			if (selectedIndex < nodes.size() - 1 && x >= nodes.get(selectedIndex + 1).x * scaleX) {
				x = nodes.get(selectedIndex + 1).x * scaleX;
			}

			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			if (x > gSize.getWidth() - 1) {
				x = gSize.getWidth() - 1;
			}
			if (y > gSize.getHeight() - 1) {
				y = gSize.getHeight() - 1;
			}

			if (selectedIndex > 0 && selectedIndex < nodes.size() - 1) {
				mouseSelected.x = (x / scaleX) + minimumX;
			}

			mouseSelected.y = ((gSize.height - y) / scaleY) + minimumY;
			repaint();
		}
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		int mouseX = event.getX();
		int mouseY = event.getY();

		if (mouseX > 0 && mouseX < gSize.width && mouseY > 0 && mouseY < gSize.height) {
			// x is mapped linearly from the pixel column across the X range and then shifted by
			// signOffset. Example: column 100 of 400 with range 0 to 100 gives 25 - signOffset.
			double x = minimumX + (mouseX) / (double) gSize.width * (maximumX - minimumX) - this.signOffset;
			// y is the fraction of the height measured from the bottom, 0 to 1, whatever the Y
			// range is. Example: row 60 of 200 gives 0.7.
			double y = 1 - (mouseY) / (double) gSize.height;

			java.text.DecimalFormat df = new java.text.DecimalFormat("0.0");

			return (int) x + ", " + df.format(y);
		} else {
			return null;
		}
	}

	void this_mouseMoved(MouseEvent e) {
	}

	void jMenuItemInsertColor_actionPerformed(ActionEvent e) {
		// Turns the stored popup position into graph values, inserts a black color node in x order
		// and selects it. It repaints but does not notify listeners.
		double x = (contextX / scaleX) + minimumX;
		double y = (gSize.height - contextY) / scaleY + minimumY;

		mouseSelected = new TransferFunctionNode(x, y, java.awt.Color.black);
		selectedIndex = this.addNode(mouseSelected);

		repaint();
	}

	void jMenuItemInsertOpacity_actionPerformed(ActionEvent e) {
		// Same as the color insert, except the new node has no color, so paint shows it as an
		// interpolated triangle.
		double x = (contextX / scaleX) + minimumX;
		double y = (gSize.height - contextY) / scaleY + minimumY;

		mouseSelected = new TransferFunctionNode(x, y);
		selectedIndex = this.addNode(mouseSelected);

		repaint();
	}

	void jMenuItemMakeOpacity_actionPerformed(ActionEvent e) {
		if (mouseSelected != null) {

			// With the color cleared, the next paint draws the node as a triangle with an
			// interpolated color.
			mouseSelected.color = null;

			fireStateChanged();
			repaint();
		}
	}

	void jMenuItemChooseColor_actionPerformed(ActionEvent e) {
		if (mouseSelected != null) {
			// The dialog starts from the current color. Cancelling returns null, which leaves the
			// node unchanged.
			java.awt.Color color = JColorChooser.showDialog(this, "Select Color", mouseSelected.color);
			if (color != null) {
				mouseSelected.color = color;

				fireStateChanged();
				repaint();
			}
		}
	}

	void jMenuItemMakeColor_actionPerformed(ActionEvent e) {
		if (mouseSelected != null) {
			// Adopts the interpolated color that the last paint stored on this opacity node.
			mouseSelected.color = mouseSelected.interpolated;

			fireStateChanged();
			repaint();
		}
	}

	void jMenuItemRemoveColor_actionPerformed(ActionEvent e) {
		if (mouseSelected != null) {
			// Removes by selectedIndex, which the press that opened this menu set to the node
			// under the cursor.
			nodes.remove(selectedIndex);
			mouseSelected = null;
			fireStateChanged();
			repaint();
		}
	}

	void jMenuItemRemoveOpacity_actionPerformed(ActionEvent e) {
		if (mouseSelected != null) {
			// Same removal as the color menu, reached from the opacity node menu.
			nodes.remove(selectedIndex);
			mouseSelected = null;
			fireStateChanged();
			repaint();
		}
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		// The listener list stores pairs of listener class and listener, so the loop steps by two
		// from the end and calls each ChangeListener with the shared event.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 * @return The minimum x the graph is set to.
	 */
	public double getMinimumX() {
		return minimumX;
	}

	/**
	 * @return The maximum x the graph is set to.
	 */
	public double getMaximumX() {
		return maximumX;
	}

	/**
	 * signOffset is added to histogram x values when painting and subtracted from axis labels and
	 * tooltip x values.
	 */
	public short getSignOffset() {
		return signOffset;
	}

	/**
	 * Does not repaint; the new offset shows on the next paint.
	 */
	public void setSignOffset(short signOffset) {
		this.signOffset = signOffset;
	}

	/**
	 * Stores the histogram without repainting; the next paint draws it.
	 */
	public void setHistogram(ImageHistogram histogram) {
		this.histogram = histogram;
	}
}
