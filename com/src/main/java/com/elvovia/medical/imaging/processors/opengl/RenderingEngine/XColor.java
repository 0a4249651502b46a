/*
 * Stores an RGBA color as four floats, white by default, with factories for common opaque colors
 * and a fully transparent black.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

public class XColor {
	
	float m_rgba[] = new float[4];
	
	public XColor() {
		
		m_rgba[0] = 1.0f;
		m_rgba[1] = 1.0f;
		m_rgba[2] = 1.0f;
		m_rgba[3] = 1.0f;
	}
	
	public XColor(float m_r, float m_g, float m_b, float m_a) {
		
		this.m_rgba[0] = m_r;
		this.m_rgba[1] = m_g;
		this.m_rgba[2] = m_b;
		this.m_rgba[3] = m_a;
	}
	
	/**
	 * Copies at most four components and leaves the rest at 0, so {0.5f, 0.5f} gives (0.5, 0.5, 0,
	 * 0) and null gives all zeros.
	 */
	public XColor(float[] m_rgba) {
		
		if (m_rgba != null) {
			System.arraycopy(m_rgba, 0, this.m_rgba, 0, Math.min(m_rgba.length, this.m_rgba.length));
		}
	}
	
	/**
	 * Returns the backing array itself, so writes through it change this color.
	 */
	public float[] rgba() {
		
		return this.m_rgba;
	}
	
	public static XColor black() {
		
		return new XColor(0.0f, 0.0f, 0.0f, 1.0f);
	}
	
	public static XColor white() {
		
		return new XColor(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	public static XColor red() {
		
		return new XColor(1.0f, 0.0f, 0.0f, 1.0f);
	}
	
	public static XColor green() {
		
		return new XColor(0.0f, 1.0f, 0.0f, 1.0f);
	}
	
	public static XColor blue() {
		
		return new XColor(0.0f, 0.0f, 1.0f, 1.0f);
	}
	
	public static XColor yellow() {
		
		return new XColor(1.0f, 1.0f, 0.0f, 1.0f);
	}
	
	public static XColor null_color() {
		
		return new XColor(0.0f, 0.0f, 0.0f, 0.0f);
	}
}
