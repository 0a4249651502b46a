/*
 * Pairs a uniform name with its location, which starts at -1 until assigned.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

public class ShaderUniform {
	public String m_uniform_name;		// Uniform name.
	public int m_location = -1;		// Uniform glHandle.
		
	public ShaderUniform(String uniform_name) {
		this.m_uniform_name = uniform_name;
	}
}
