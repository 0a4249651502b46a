/*
 * Defines a mesh manager whose one method receives a list of ImagingDisplay objects.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.ImagingDisplay;

import java.util.ArrayList;

public class MeshManager {
	
	public void add_to_static_buffer(ArrayList<ImagingDisplay> display_list) {
		
	}
}
