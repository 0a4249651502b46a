/*
 * Wraps one GLSL program built from a vertex and a fragment source file named after the shader,
 * using the GL object held by the RenderingEngine singleton. create_shader makes the program and
 * the two shader objects, then calls load_shader, which reads, compiles, attaches, links and
 * validates; on failure it asks through a dialog whether to retry or exit. reload_shader deletes
 * the GL objects and clears the uniform cache before repeating creation. add_uniform resolves and
 * caches uniform locations. The sendUniform overloads write to whichever program is current, so
 * bind_shader must come before them.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

public class Shader {
	
	/**
	 * Keyed by location rather than name, so add_uniform finds a name by scanning entries. Cleared
	 * on reload because locations belong to one linked program and are not valid for the new one.
	 */
	HashMap<Integer, String> m_uniform_map = new HashMap<Integer, String>();	// Map that holds uniform names by location.
	
	/**
	 * Only the constructor and set_handle write this; no GL call in this class uses it.
	 */
	int m_handle = -1;			// Shader handle.
	String m_name;				// Shader name.
	int m_program = -1;			// Base shader program.
	int m_vertex_shader = -1;	// VertexShader.
	int m_fragment_shader = -1;	// PixelShader.
	/**
	 * Reset to -1 on every bind_shader.
	 */
	int m_variable_counter = -1;// Variable counter.
	/**
	 * Text built by the latest read_shader call, so after load_shader it holds the fragment
	 * source.
	 */
	String m_source = new String("");	// Temporal source.
	
	
	public Shader(String name, int handle) {
		this.m_name = name;
		this.m_handle = handle;
	}
	
	/**
	 * The program and shader objects are created once, before the retry loop, so each retry
	 * compiles into the same objects.
	 */
	public void create_shader() {
		
		m_program = RenderingEngine.getInstance().gl.glCreateProgram();
		
		m_vertex_shader = RenderingEngine.getInstance().gl.glCreateShader(RenderingEngine.getInstance().gl.GL_VERTEX_SHADER);
		m_fragment_shader = RenderingEngine.getInstance().gl.glCreateShader(RenderingEngine.getInstance().gl.GL_FRAGMENT_SHADER);
		
		// NO_OPTION exits with status 0. Any other result retries, including CLOSED_OPTION when
		// the dialog is closed.
		while(!this.load_shader())
		{
			System.out.println("Shader : " + m_name + " could not be created.");
			if(JOptionPane.showConfirmDialog(null, "Could not compile shader " + m_name + ".\nRecompile or exit the program?", "Error Compiling Shader", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * Shaders are detached before deletion so they are freed now instead of only being flagged
	 * while still attached. Fresh objects then come from create_shader.
	 */
	public void reload_shader() {
		RenderingEngine.getInstance().gl.glDetachShader(m_program, m_vertex_shader);
		RenderingEngine.getInstance().gl.glDetachShader(m_program, m_fragment_shader);
		RenderingEngine.getInstance().gl.glDeleteShader(m_vertex_shader);
		RenderingEngine.getInstance().gl.glDeleteShader(m_fragment_shader);
		RenderingEngine.getInstance().gl.glDeleteProgram(m_program);
		m_uniform_map.clear();
	    create_shader();
	}
	
	/**
	 * Returns false before any GL call if either file reads as empty, which covers both a missing
	 * file and an empty one.
	 */
	public boolean load_shader() {
		// One-element arrays because glShaderSource takes an array of source strings with a count,
		// here 1.
		String[] vs_source = new String[1];
		String[] fs_source = new String[1];
		
		// read_shader prefixes "src/", so the file opened is src/com/.../Shaders/<name>.vert
		// relative to the working directory.
		vs_source[0] = this.read_shader("com/elvovia/medical/imaging/processors/opengl/RenderingEngine/Shaders/" + m_name + ".vert");
		if(vs_source[0].isEmpty())
		{
			return false;
		}
	    /* Do the same with pixel shader.. */
	    fs_source[0] = this.read_shader("com/elvovia/medical/imaging/processors/opengl/RenderingEngine/Shaders/" + m_name + ".frag");
	    if(fs_source[0].isEmpty())
	    {
	    	return false;
	    }

	    /* Set the shader source code to use. */
	    RenderingEngine.getInstance().gl.glShaderSource(m_vertex_shader, 1, vs_source, null, 0);
	    RenderingEngine.getInstance().gl.glShaderSource(m_fragment_shader, 1, fs_source, null, 0);

	    /* Compile the vertex shader. */
	    int[] vScompiled = new int[1];
	    RenderingEngine.getInstance().gl.glCompileShader(m_vertex_shader);
	    RenderingEngine.getInstance().gl.glGetShaderiv(m_vertex_shader, RenderingEngine.getInstance().gl.GL_COMPILE_STATUS, vScompiled, 0);
	    // The log is printed whether or not compilation succeeded.
	    shader_info_log(m_vertex_shader, true);

	    /* Compile the pixel shader. */
	    RenderingEngine.getInstance().gl.glCompileShader(m_fragment_shader);
	    RenderingEngine.getInstance().gl.glGetShaderiv(m_fragment_shader, RenderingEngine.getInstance().gl.GL_COMPILE_STATUS, vScompiled, 0);
	    shader_info_log(m_fragment_shader, false);

	    /* Once everything is compiled, attach the vertex and pixel programs to the base shader and link all together. */
	    RenderingEngine.getInstance().gl.glAttachShader(m_program, m_vertex_shader);
	    RenderingEngine.getInstance().gl.glAttachShader(m_program, m_fragment_shader);

	    /* Link all the programs together into the GPU. */
	    int[] linked = new int[1];
	    RenderingEngine.getInstance().gl.glLinkProgram(m_program);
	    RenderingEngine.getInstance().gl.glGetProgramiv(m_program, RenderingEngine.getInstance().gl.GL_LINK_STATUS, linked, 0);

	    // Validation checks the program against the current GL state.
	    int[] valid = new int[1];
	    RenderingEngine.getInstance().gl.glValidateProgram(m_program);
	    RenderingEngine.getInstance().gl.glGetProgramiv(m_program, RenderingEngine.getInstance().gl.GL_VALIDATE_STATUS, valid, 0);
	    program_info_log();
	    
	    
	    // GL reports success as GL_TRUE (1) and failure as 0; all three must be 1.
	    if ((vScompiled[0] == 1) 	/* upon failure these will be 0 */
	    		&&
	    			(linked[0] == 1) 
	    		&&
	    			(valid[0] == 1)) 
	    {
	    	return true;	
	    }
	    
	    
	    
		return false;
	}
	
	/**
	 * Queries the log length first to size the buffer. That length counts the terminating NUL, so
	 * 0 or 1 means the log is empty and nothing is printed.
	 */
	public void program_info_log() {
		int[] iLength = new int[1];

		RenderingEngine.getInstance().gl.glGetProgramiv(m_program, RenderingEngine.getInstance().gl.GL_INFO_LOG_LENGTH, iLength, 0);
		byte[] infoLog = new byte[iLength[0]];
		
		if(iLength[0] > 1)
		{
			RenderingEngine.getInstance().gl.glGetProgramInfoLog(m_program, iLength[0],
		                   iLength, 0,
		                   infoLog,0);
			System.out.println("Shader " + m_name + "program error:" + new String(infoLog) +".");
		}
	}
	
	/**
	 * is_vertex only picks the label and file extension. The success message depends only on the
	 * log being empty, not on the compile status.
	 */
	public void shader_info_log(int shader, boolean is_vertex) {
		int[] iLength = new int[1];

		RenderingEngine.getInstance().gl.glGetShaderiv(shader, RenderingEngine.getInstance().gl.GL_INFO_LOG_LENGTH, iLength, 0);
	

		byte[] infoLog  = new byte[iLength[0]];
	
		if(iLength[0] > 1)
		{
			RenderingEngine.getInstance().gl.glGetShaderInfoLog(shader, iLength[0],
		                   iLength, 0,
		                   infoLog,0);

			if(is_vertex) System.out.println("VertexShader " + m_name + ".vert compilation error:\n" + new String(infoLog));
		
			if(!is_vertex) System.out.println("PixelShader " + m_name + ".frag compilation error:\n"+ new String(infoLog));
		}
		else
		{
			if(is_vertex) System.out.println("VertexShader " + m_name + ".vert compiled succesfully.");
		
			if(!is_vertex)  System.out.println("PixelShader " + m_name + ".frag compiled succesfully.");
		}
	}
	
	/**
	 * The path is resolved against the working directory with "src/" in front. readLine drops line
	 * terminators, so a newline is appended after each line. The result is also stored in
	 * m_source, and any I/O error returns "".
	 */
	public String read_shader(String path) {
		BufferedReader buffer = null;
		String new_line;
		try {
			buffer = new BufferedReader(new FileReader("src/" + path));
			m_source = "";
			new_line = new String();
			while ((new_line = buffer.readLine()) != null) { 
				m_source = m_source + new_line + "\n";
			}
			buffer.close();
			return m_source;
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before its superclass IOException, or the
			// compiler rejects it as unreachable.
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}
		
		return "";
	}
	
	/**
	 * Makes this program current for later sendUniform calls and draws.
	 */
	public void bind_shader() {
		RenderingEngine.getInstance().gl.glUseProgram(m_program);
		m_variable_counter = -1;
	}
	
	/**
	 * Program 0 leaves no program in use.
	 */
	public void unbind_shader() {
		/* Use the base program. */
		RenderingEngine.getInstance().gl.glUseProgram(0);
	}
	
	/**
	 * Each overload picks the glUniform variant by argument count and type. A handle of -1, which
	 * add_uniform returns for unknown names, is ignored by GL.
	 */
	public void sendUniform(int handle, float val) {

		RenderingEngine.getInstance().gl.glUniform1f(handle, val);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, float val_one, float val_two) {

		RenderingEngine.getInstance().gl.glUniform2f(handle,val_one,val_two);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, float val_one, float val_two, float val_three) {

		RenderingEngine.getInstance().gl.glUniform3f(handle,val_one,val_two,val_three);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, float val_one, float val_two, float val_three, float val_four) {

		RenderingEngine.getInstance().gl.glUniform4f(handle,val_one,val_two,val_three,val_four);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, int val) {

		RenderingEngine.getInstance().gl.glUniform1i(handle, val);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, int val_one, int val_two) {

		RenderingEngine.getInstance().gl.glUniform2i(handle,val_one,val_two);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, int val_one, int val_two, int val_three) {

		RenderingEngine.getInstance().gl.glUniform3i(handle,val_one,val_two,val_three);
		RenderingEngine.getInstance().get_error();
	}
	
	public void sendUniform(int handle, int val_one, int val_two, int val_three, int val_four) {

		RenderingEngine.getInstance().gl.glUniform4i(handle,val_one,val_two,val_three,val_four);
		RenderingEngine.getInstance().get_error();
	}
	
	/**
	 * getElement(row, column) is stored at row + column * 3, so row 1, column 2 lands at index 7,
	 * which is column-major. should_transpose is passed through to GL.
	 */
	public void sendUniform(int handle, Matrix3f to_send, boolean should_transpose) {

		float[] elements = new float[9];
		int i, j;
		
		// Column-major order.
		for(i = 0; i < 3; i++)
			for(j = 0; j < 3; j++)
			{
				elements[i + j * 3] = to_send.getElement(i, j);
			}
		RenderingEngine.getInstance().gl.glUniformMatrix3fv(handle, 1, should_transpose, elements, 0);
		RenderingEngine.getInstance().get_error();
	}
	
	/**
	 * Same layout with stride 4: row 2, column 3 lands at 2 + 3 * 4 = 14.
	 */
	public void sendUniform(int handle, Matrix4f to_send,  boolean should_transpose) {

		float[] elements = new float[16];
		int i, j;
		
		// Column-major order.
		for(i = 0; i < 4; i++)
			for(j = 0; j < 4; j++)
			{
				elements[i + j * 4] = to_send.getElement(i, j);
			}
	

		RenderingEngine.getInstance().gl.glUniformMatrix4fv(handle, 1, should_transpose, elements, 0);
		RenderingEngine.getInstance().get_error();
	}
	
	/**
	 * A cached name that matches ignoring case returns its stored location without a GL query.
	 * Location -1 is never cached, so a missing uniform is queried and warned about on every call.
	 */
	public int add_uniform(String uniform_name) {

		Iterator<Entry<Integer, String>> it = m_uniform_map.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry entry = (Map.Entry)it.next();
	        if(((String)entry.getValue()).equalsIgnoreCase(uniform_name))
	        {
	        	return (Integer) entry.getKey();
	        }
	        
	    }
	    
	    // GL returns -1 for names absent from the program or removed by the compiler as unused.
	    int new_uniform = RenderingEngine.getInstance().gl.glGetUniformLocation(m_program,uniform_name);
		RenderingEngine.getInstance().get_error();
		if(new_uniform != -1) 
		{
	        m_uniform_map.put(new_uniform, new String(uniform_name));	    
	    }
		else 
		{
			System.out.println("WARNING: Uniform " + uniform_name + " does not exist or is not being used on shader: " + m_name + ".");
		}
		return new_uniform;
	}
	
	
	
	// Setters.
	public void set_handle(int handle) {
		this.m_handle = handle;
	}

	// Getters.
	public int get_program() {
		return m_program;
	}
	
	public String get_name() {
		return m_name;
	}
	
	public int get_handle() {
		return m_handle;
	}
	
}
