/*
 * Wraps one JImageView in a border layout with an attribute table on the west, the view in a
 * bordered center panel, and a page scroll bar with first/last buttons on the east; both side
 * parts start hidden. User moves of the scroll bar and clicks on the buttons go to
 * view.setCurrentPage, while the view's own page changes are pushed back through
 * refreshScrollerValues or setScrollerValue. Those two set ignoreScrollerState while they change
 * the bar, so the adjustment event they trigger is not turned into another page change.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.button.ArrowIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Container for image display view. The container provides attributes table, scrolling capability and displays image view.
 */
public class JImageViewContainer extends JPanel implements AdjustmentListener, ActionListener
{
	private static final long serialVersionUID = 7081056032814063311L;

	JPanel viewPanel;
	JImageView view;
	JImageAttributesTable attrTable;
	JScrollPane attrTableScroller;
	JButton firstButton;
	JScrollBar scroller;
	JButton lastButton;
	/**
	 * True only while a programmatic scroll bar update runs; adjustmentValueChanged skips the page
	 * change while it is set.
	 */
	volatile boolean ignoreScrollerState;

	public JImageViewContainer( JImageView theView )
	{
		super(new BorderLayout());
		
		this.view = theView;

		// create container components
		UITheme theme = this.view.getViewer().getTheme();
		attrTable = new JImageAttributesTable();
		attrTableScroller = theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER,
				1,
				10, true );
		attrTableScroller.getViewport().setBackground(Color.black);
		attrTableScroller.setViewportView(attrTable);
		// Only the width of 100 matters in the west slot, because the border layout stretches the
		// height to the container.
		attrTableScroller.setPreferredSize(new Dimension(100, 1));
		add(attrTableScroller, BorderLayout.WEST);
		// Runs after attrTableScroller exists; with the table hidden, refreshAttributeTable
		// returns without reading the view's image.
		setAttributeTableVisible(false);
		// create view panel
		viewPanel = new JPanel(new BorderLayout());
		viewPanel.add(view, BorderLayout.CENTER);
		add(viewPanel, BorderLayout.CENTER);
		// create scroller panel
		createScroller(theme);
	}

	/**
	 * Sets the color of the view border. If argument is <code>null</code> the border is disabled.
	 */
	public void setBorderColor( Color theViewColor  )
	{
		// A null color removes the border; otherwise a 1 pixel empty margin surrounds a 4 pixel
		// line, so the view is inset by 5 pixels on each side.
		if ( theViewColor == null )
			viewPanel.setBorder(null);
		else
			viewPanel.setBorder(new CompoundBorder( new EmptyBorder(1,1,1,1), new LineBorder( theViewColor, 4 ) ) );
	}
	
	/**
	 * actionPerformed tells the two buttons apart by their component names "first" and "last", and
	 * this container is their listener; the bar stays hidden until setScrollerVisible(true).
	 */
	protected void createScroller( UITheme theTheme )
	{
		// create scroller container panel
		JPanel scrollerPanel = new JPanel(new BorderLayout());
		// first button
		firstButton = theTheme.createButton(1, true, 
				new ArrowIcon(ArrowIcon.UP, 16, 16, Color.black, true), "first", null,
				null, 16, 16, this); 									
		scrollerPanel.add(firstButton, BorderLayout.NORTH);													
		// create scroller
		scroller = new JScrollBar(JScrollBar.VERTICAL);
		theTheme.applyScrollBarStyle(scroller, 1, 16, true);
		scrollerPanel.add(scroller, BorderLayout.CENTER);	
		// last button
		lastButton = theTheme.createButton(1, true, 
				new ArrowIcon(ArrowIcon.DOWN, 16, 16, Color.black, true), "last", null,
				null, 16, 16, this); 									
		scrollerPanel.add(lastButton, BorderLayout.SOUTH);													
		// add scroller
		add(scrollerPanel, BorderLayout.EAST);
		setScrollerVisible(false);
		scroller.addAdjustmentListener(this);
	}
	
	/**
	 * Refresh attribute table
	 */
	public void refreshAttributeTable()
	{
		// Nothing is refreshed while the table is hidden. With no current image the table is
		// cleared and hidden; the nested setAttributeTableVisible call re-enters this method,
		// which then stops at the visibility check.
		if ( attrTableScroller.isVisible() )
		{
			ImageModel im = view.getCurrentImage();
			if ( im != null )
			{
				attrTable.refresh(im.getCustomAttributes());
			}
			else
			{
				attrTable.refresh(null);
				setAttributeTableVisible( false );
			}
		}
	}
	
	public void setAttributeTableVisible( boolean isVisible )
	{
		attrTableScroller.setVisible(isVisible);
		refreshAttributeTable();
		validate();
		repaint();
	}

	public boolean showsAttributes()
	{
		return attrTableScroller.isVisible();
	}
	
	/**
	 * Set if scroller is visible or not.
	 */
	public void setScrollerVisible( boolean isVisible )
	{
		firstButton.setVisible(isVisible);
		scroller.setVisible(isVisible);	
		lastButton.setVisible(isVisible);
		validate();
		repaint();
	}
	
	/**
	 * Update scroller state according to current state of the view.
	 */
	public void refreshScrollerValues()
	{
		int iPosition = 1;
		int iTotal = 0;
		ImageSeries series;
		if ( view != null && (series=view.getSeries()) != null )
		{
			iPosition = series.getCurrentImageIndex();
			iTotal = series.getImageCount();
		}
		// prevent notification from triggering an image page change
		ignoreScrollerState = true;
		try
		{
			// Extent 1 with minimum 1 and maximum count+1 lets the value run from 1 to the image
			// count; for 5 images at index 3 the bar spans 1..5 showing 3. Without a series the
			// range collapses to the single position 1.
			scroller.setValues(iPosition, 1, 1, iTotal+1);
		}
		finally
		{
			// Reset in finally so that an exception from setValues does not leave later user
			// scrolling ignored.
			ignoreScrollerState = false;
		}
	}
	
	public void setScrollerValue( int iPosition )
	{
		// prevent notification from triggering an image page change
		ignoreScrollerState = true;
		try
		{
			// Same guard as refreshScrollerValues, for moving the thumb to a single new position.
			scroller.setValue(iPosition);
		}
		finally
		{
			ignoreScrollerState = false;
		}
	}
	
	/**
	 * Only user-driven changes reach the view here, and the bar value is used directly as the page
	 * number.
	 */
	public void adjustmentValueChanged( AdjustmentEvent e ) 
	{
		// prevent scroller notifications from triggering an image page change upon a view displays a new image
		if ( !ignoreScrollerState )
			view.setCurrentPage(this, e.getValue(), false, false);
	}

	public void actionPerformed( ActionEvent e ) 
	{
	    JButton clicked = ((JButton)e.getSource());
	    String name = clicked.getName();
	    // Pages start at 1: "first" jumps to page 1 and "last" to the series' image count, both
	    // passing true as third argument where the scroll bar passes false. The source is cast to
	    // JButton, so only buttons may register this listener.
	    if ( name.equals("first") )
	    	view.setCurrentPage( this, 1, true , false);
	    else if ( name.equals("last") )
	    	view.setCurrentPage( this, view.getSeries().getImageCount(), true , false);	
	}
	
	public void print( Graphics g )
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// The view renders itself at the container's full width and height rather than at its own
		// size.
		view.printView( g, viewWidth, viewHeight, null );
	}
	
	public void dispose()
	{
		// Drops the view, table and scroll bar references; the other methods dereference them, so
		// none of them should run after this.
		view = null;
		attrTable = null;
		scroller = null;
	}

}
