/*
 * Tool bar spec holding no settings, so appending a layer changes nothing.
 */
package com.elvovia.noah.client.spec.navigate;

import java.io.Serializable;

public class ToolBarSpec implements Serializable{
	
	private static final long serialVersionUID = -4747310388954915098L;
	
	public void append (ToolBarSpec layer) {
	}

}
