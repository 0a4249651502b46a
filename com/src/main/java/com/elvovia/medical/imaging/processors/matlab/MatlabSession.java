package com.elvovia.medical.imaging.processors.matlab;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * MatlabSession class represents a connection to one instance of the Matlab application.
 */
public class MatlabSession {
	
	/** Engine handle */
	long handle;
	
	/** 
	 * Creates an instance of the class and links it to the engine handle passed by the caller.
	 * @param handle engine handle
	 */
	public MatlabSession(long handle){
		this.handle=handle;
	}
	
	public boolean isVisible(){
		return Matlab.link.engGetVisible(handle);
	}
	
	public void setVisible(boolean visible){
		Matlab.link.engSetVisible(handle, visible);
	}
	
	/** 
	 * Retrieve a single instance of the array by its name.
	 * @param arrayName variable name
	 */
	public double[][] getArray2D(String arrayName){
		return Matlab.link.engGetArray(handle,arrayName);
	}	
	
	/**
	 * Retrieve the 2D slices startpts..endpts of a 3D array by its name
	 * @return array of arrays 
	 */
	public double[][][] getArray3D(String arrayName,int startpts, int endpts){
		
		// One entry per slice, both ends included. Slices 1 to 3 fill indices 0 to 2, since
		// MATLAB's third index starts at 1.
		double [][][] array3D = new double[endpts-startpts+1][][];
		// A helper variable named arrayName plus "_pts_" is created in the MATLAB workspace. It is
		// overwritten for each slice and cleared once all slices are read.
		String systemName = arrayName+"_pts_";
		for (int pts=startpts;pts<=endpts;pts++){
			evaluate(systemName+" = "+arrayName+"(:,:,"+pts+")"); 
			array3D[pts-startpts] = Matlab.link.engGetArray(handle,systemName);
		}
		evaluate("clear "+systemName);
		return array3D;
	}
	
	/**
	 * Save a numeric variable in MATLAB by the name
	 * @param arrayName variable name
	 * @param arrayData double array
	 */
	public void putArray(String arrayName,double[] arrayData){
		Matlab.link.engPutArray(handle, arrayName, arrayData);
	}
	
	/**
	 * Save a numeric variable in MATLAB by the name
	 * @param arrayName variable name
	 * @param arrayData double array
	 */
	public void putArray(String arrayName, double[][] arrayData){
		Matlab.link.engPutArray(handle, arrayName, arrayData);
	}
	
	/** 
	 * Retrieves a MATLAB figure as a Image object.
	 */
	public java.awt.image.BufferedImage getFigure(String figureHandle) throws IOException{
		java.awt.image.BufferedImage image = null;
		// The figure is printed at 100 dpi as a quality-100 JPEG into this temp file and then read
		// back. The file is deleted whether or not the read succeeds.
		File tmpFile = File.createTempFile("matlab", ".jpg");
		javax.imageio.stream.ImageInputStream iis = null;
		try{
			Matlab.link.engEvalString(handle, "print("+figureHandle+",'-djpeg100','-r100','"+tmpFile+"')");
			iis = javax.imageio.ImageIO.createImageInputStream(tmpFile);
			image = javax.imageio.ImageIO.read(iis);
		}finally{
			// The stream is closed before the delete so the file is not held open.
			if (iis!=null) iis.close();
		tmpFile.delete();
		}
		return image;
	}

	/**
	 * Executes a command, albeit by specific engine session, represented by us.
	 * @param command
	 */
	public void evaluate(String command){
		Matlab.link.engEvalString(handle,command);
	}
	
	/**
	 * Returns the output buffer of the engine session.
	 */
	public String getOutput(){
		return Matlab.link.engGetOutputBuffer(handle);
	}
	
	/**
	 * Get the information on matlab variables.
	 */
	public ArrayList<Matlab.Variable> getVariables(){
		ArrayList<Matlab.Variable> variables = new ArrayList<Matlab.Variable>();
		// Parses the text table from whos. Blank lines and lines whose second column is not a size,
		// such as the header line and the "total" line, are skipped.
		evaluate("whos");
		String raw = getOutput();
		String[] lines = raw.split("\n");
		for (String line : lines){
			if (line.length()>0){
				// The leading spaces produce an empty tokens[0], so the name is tokens[1]. For
				// example, "  A  512x512  2097152  double" gives 5 tokens, and a sixth token is an
				// attribute joined to the class.
				String[] tokens = line.split("\\s+");
				//there are a few tokens (5,6) in a table
				//Name Size[MxN] Bytes Class  Attributes
				if (tokens.length > 4 && tokens[2].matches("\\d+(x\\d+)+"))
					variables.add(new Matlab.Variable(tokens[1], tokens[2], (tokens.length == 5) ? tokens[4] : tokens[4] + " " + tokens[5]));
			}
		}
		return variables;
	}
	
    protected ArrayList<String> extractValues(String data){
    	ArrayList<String> values = new ArrayList<String>();
		String[] lines = data.split("\n");
		for (String line : lines){
			line = line.trim();
			// Keeps each trimmed, non-empty output line that contains neither "ans" nor "Empty".
			if (line.length()>0 && line.indexOf("ans") < 0 && line.indexOf("Empty") < 0)
				values.add(line);
		}
		return values;
    }

	/**
	 * Get the information on matlab figures.
	 */
	public ArrayList<Matlab.Figure> getFigures(){
		ArrayList<Matlab.Figure> figures = new ArrayList<Matlab.Figure>();
		
		//get the unique identifiers of all available figures
		evaluate("get(0,'Children')");
		
		ArrayList<String> ids = extractValues(getOutput());
		for (String id : ids){
			// Each figure id is passed back into get. The displayed text, trimmed, is taken as
			// the figure's name.
			evaluate("disp(get("+id+",'Name'))");
			figures.add(new Matlab.Figure(id, getOutput().trim()));
		}
		return figures;
	}	
	
	/**
	 * Closes the session.
	 */
	public void close(){
		// A handle of 0 marks the session as closed, so calling close twice closes the engine only
		// once.
		if(handle!=0){
			Matlab.link.engClose(handle);
			handle=0;
		}
	}
	
	@Override
    protected void finalize() throws Throwable {	
		// Closes the engine when the object is collected, if close was never called.
		super.finalize();
		close();
	}		
}
