/*
 * Lets the user edit a transfer function and turns its nodes into an int lookup table for volume
 * rendering. The table's top byte holds opacity. initialize sets the editor's x range from a
 * histogram shifted by the sign offset and seeds two default nodes. Each editor change reaches
 * fireStateChanged, which rebuilds the table before notifying this panel's own listeners, so they
 * read a current table. refreshLUT writes color gradients between colored nodes first, then ORs
 * opacity gradients between every adjacent pair of nodes.
 */
package com.elvovia.medical.imaging.processors.vrt;

import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;

public class JTransferFunctionPanel extends JPanel {
	private static final long serialVersionUID = 4442035714220824828L;
	
	/**
	 * Null until the first getTransferFunctionLUT call or editor change; replaced by a new array
	 * on each refreshLUT.
	 */
	int[] lut;
	
	JTransferFunctionEditor functionEditor;
	short signOffset;

	// ChangeListener support ===============================================//
	protected EventListenerList listenerList;

	/**
	 * Created on the first fire with this panel as source, then reused for every later
	 * notification.
	 */
	protected ChangeEvent changeEvent;
	CardLayout cardLayout1;

	
	public JTransferFunctionPanel(UITheme theme) {
		try {
			createComponents(theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The editor's y range is fixed to 0..1 here, which setAlphaGradient scales to alpha 0..255.
	 */
	void createComponents(UITheme theme) throws Exception {
		theme.getStyle(1, "infoview.panel").apply(this);
		functionEditor = new JTransferFunctionEditor(theme);

		// ChangeListener support ===========================================//
		listenerList = new EventListenerList();
		changeEvent = null;
		cardLayout1 = new CardLayout();
		this.setLayout(cardLayout1);
		functionEditor.setPreferredSize(new Dimension(100, 100));
		functionEditor.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				functionEditor_stateChanged(e);
			}
		});
		functionEditor.setMinimumY(0);
		functionEditor.setMaximumY(1);
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(functionEditor, "functionEditor");
	}

	void functionEditor_stateChanged(ChangeEvent e) {
		fireStateChanged();
	}

	public void initialize(ImageHistogram histogram, short signOffset) {
		this.signOffset = signOffset;
		double min = histogram.getMin() + signOffset;
		// The +1 makes the table, whose length is the truncated maximum x, include the shifted
		// histogram maximum; e.g. min -1024, max 3071, offset 1024 give x from 0 to 4096, so
		// indexes 0..4095 exist.
		double max = histogram.getMax() + signOffset+1;
		functionEditor.setHistogram(histogram);
		// Old nodes are cleared so each initialize starts from just the two default nodes.
		functionEditor.removeNodes();
		functionEditor.setMinimumX(min);
		functionEditor.setMaximumX(max);
		// default transfer function: black to white at half opacity
		functionEditor.addNode(new TransferFunctionNode(min, 0.5, Color.black));
		functionEditor.addNode(new TransferFunctionNode(max, 0.5, Color.white));
		functionEditor.setSignOffset(signOffset);
	}

	public int[] getTransferFunctionLUT() {
		if(lut==null) {
			refreshLUT();
		}
		return lut;
	}

	public void refreshLUT() {
		ArrayList nodes = functionEditor.getNodes();
		// indexed by the voxel value itself (the nodes' x and the renderer), so it runs from 0 to the maximum
		int len = (int) functionEditor.getMaximumX();
		// Entries below the first node's x, or past the last node, are never written and stay 0.
		lut = new int[len];
		int nodesSize = nodes.size();
		// first set colors
		TransferFunctionNode curr, prev;
		// Needs at least one node; prev advances only to colored nodes, so a null-colored node is
		// bridged by one gradient from the last colored node to the next.
		prev = (TransferFunctionNode) nodes.get(0);

		for (int i=1; i<nodesSize; i++) {
			curr = (TransferFunctionNode) nodes.get(i);
			if (curr.color != null) {
				// linear gradient between nodes
				setColorGradient((int) prev.x, prev.color, (int) curr.x,
						curr.color, lut);
				prev = curr;
			}
		}
		
		// then set alphas
		for(int i=1; i<nodesSize;i++) {
			// This pass comes second because setColorGradient overwrites whole entries and would
			// erase the alpha bits.
			prev = (TransferFunctionNode) nodes.get(i-1);
			curr = (TransferFunctionNode) nodes.get(i);
			setAlphaGradient((int)prev.x, prev.y, (int)curr.x, curr.y, lut);
		}
	}

	/**
	 * Writes indexes from (inclusive) to to (exclusive), nothing when to <= from; e.g. from 0, to
	 * 4, y 0 to 1: i=2 gives t=0.5 and alpha (int)(0.5*255)=127.
	 */
	protected void setAlphaGradient(int from, double al0, int to, double al1, int[] table) {
	    Point3d p0 = new Point3d(al0, 0, 0);
	    Point3d p1 = new Point3d(al1, 0, 0);
	    Point3d p  = new Point3d();
		int len = to-from;
		for (int i=from; i<to; i++) {
			int index = i-from;
			p.interpolate(p0,p1, (double)index/(double)len);
	        int alpha = (int)(p.x * 255) & 0xFF;
	        table[i] |= (alpha<<24);
		}

	}

	/**
	 * Null stops become black; each channel is linearly interpolated and rounded, e.g. black to
	 * white at t=0.5 gives 127.5+0.5, so 128.
	 */
	protected void setColorGradient(int from, Color c0, int to, Color c1,
									int[] lut) {
		if (c0 == null) {
		    c0 = Color.black;
		}
		if (c1 == null) {
		    c1 = Color.black;
		}
	    Point3d p0 = new Point3d(c0.getRed(), c0.getGreen(), c0.getBlue());
	    Point3d p1 = new Point3d(c1.getRed(), c1.getGreen(), c1.getBlue());
	    Point3d p  = new Point3d();
		int len = to-from;
		for (int i=from; i<to; i++) {
			int index = i-from;
			p.interpolate(p0,p1, (double)index/(double)len);
			lut[i] = UITools.rgbToInt((byte)((int)(p.x+0.5) & 0xFF), (byte)((int)(p.y+0.5) & 0xFF), 
			        (byte)((int)(p.z+0.5) & 0xFF));
		}
	}

	// ChangeListener support =============================================//
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged() {
		// refresh transfer function lut first
		refreshLUT();
		// then fire
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so the walk steps by two from the end
		// and calls the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	
}
