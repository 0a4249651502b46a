/*
 * Turns mouse drags on an MPR view into rotations of that view's reslice plane. The constructor
 * keeps the series' starting plane, its output base plane and the layout's center. mousePressed
 * records the cursor, and mouseDragged adds the pixel movement to the theta and phi totals. rotate
 * then rebuilds the plane from the starting copies and hands it to the layout. dispose writes the
 * starting plane back and refreshes the views.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.imaging.model.geometry.Line3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.common.NoahContext;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class MprNavigator3D implements java.awt.event.MouseMotionListener,
		java.awt.event.MouseListener

{

	MprNavigator3D(ImageViewMPRLayout mpr, JImageView view)
	{

		layout = mpr;
		this.view = view;
		MprImageSeries mseries = (MprImageSeries) view.getSeries();

		originalPlane = mseries.getMprPlane();
		originalOutPlane = mseries.getOutputBasePlane();
		center = layout.getMprCenter(view);
		theta = 0d;
		phi = 0d;
	}

	/**
	 * Wraps at most once, so the result stays in [-π, π] only while |delta| ≤ 2π; 3.1 + 0.1 gives
	 * 3.2, which becomes 3.2 − 2π ≈ −3.08.
	 */
	protected double adjustAngle(double theta, double delta)
	{
		double value = theta + delta;

		if(value > Math.PI)
			value -= 2 * Math.PI;
		else if(value < -Math.PI)
			value += 2 * Math.PI;

		return value;
	}

	protected void rotate(double deltaTheta, double deltaPhi)
	{
		theta = adjustAngle(theta, deltaTheta);
		phi = adjustAngle(phi, deltaPhi);

		// Fresh copies of the starting planes are turned by the running totals, not the current
		// plane by the delta, so rounding does not build up over a long drag.
		Rectangle3d p = new Rectangle3d(originalPlane);
		Rectangle3d o = null;
		if(originalOutPlane != null)
			o = new Rectangle3d(originalOutPlane);

		Vector3d rot = new Vector3d(p.p1);
		rot.sub(p.p4);
		Line3d line = new Line3d(center, rot);
		p.rotate(line, theta);

		if(originalOutPlane != null)
			o.rotate(line, theta);

		// This second axis comes from the plane already turned by theta, so swapping the two
		// rotations would give a different plane.
		rot = new Vector3d(p.p1);
		rot.sub(p.p2);
		line = new Line3d(center, rot);
		p.rotate(line, phi);

		if(originalOutPlane != null)
			o.rotate(line, phi);

		layout.updateCurrentMprPlane(view, p, o);
	}

	@Override
	public void mouseDragged(java.awt.event.MouseEvent evt)

	{
		// Without a center from the layout there is no rotation axis, so drags are ignored.
		if(center == null)
		{
			return;
		}

		int mask = evt.getModifiersEx();

		boolean pitch = false;

		if ((mask & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)

		{
			pitch = true;
		}


		boolean yaw = false;

		if ((mask & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK)

		{
			yaw = true;
		}


		int x = evt.getX();

		int y = evt.getY();

		// Four pixels make one degree: an 8-pixel horizontal move gives 2°, about 0.035 rad.
		double t = (x - lastX) / 4d;
		t = Math.toRadians(t);

		// Once phi is past ±90° the horizontal drag direction is reversed.
		if(Math.abs(phi) > Math.PI / 2)
			t = -t;

		double p = (y - lastY) / 4d;
		p = Math.toRadians(p);

		// Ctrl keeps only horizontal motion and Alt only vertical; with both held, Ctrl wins.
		if(pitch)
			p = 0d;
		else if(yaw)
			t = 0d;

		rotate(t, p);

		lastX = x;

		lastY = y;
		
		evt.consume();
	}

	@Override
	public void mouseMoved(java.awt.event.MouseEvent e) {
		return;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		return;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		return;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		return;
	}

	@Override
	public void mousePressed(MouseEvent evt)

	{
		lastX = evt.getX();

		lastY = evt.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		view.renderNormal(true);
	}

	public void dispose()
	{

		NoahContext ctx=view.getViewer().getClientContext();

		try
		{
			((MprImageSeries)(view.getSeries())).setMprPlane(layout.getSelectedAlgorithm(view), 
					layout.getSelectedThickness(view), layout.getOutputSliceGap(view), 
					layout.getOutputSliceNumber(view), 
					originalPlane);

			layout.refreshViews(null, false);
		}
		catch(Exception e)
		{
			ctx.logException(e);
		}

	}

	ImageViewMPRLayout layout;

	JImageView view;

	Rectangle3d originalPlane;

	Rectangle3d originalOutPlane;

	int lastX;

	int lastY;

	Point3d center;

	double theta;

	double phi;

}
