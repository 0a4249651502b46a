/*
 * Holds one screen cell's match expression as a mutable, serializable string that the layout table
 * model reads and writes.
 */
package com.elvovia.medical.apps.pacs.client.hangingProtocol;

import java.io.Serializable;

public  class HPscreenDefinition  implements Serializable {
		
	private static final long serialVersionUID = 8949229543915373141L;
	
	public HPscreenDefinition(String matchExpression) {
		this.matchExpression = matchExpression;
	}
	public HPscreenDefinition() {
		this("");
	}
	public String getMatchExpression() {
		return this.matchExpression;
	}
	public void setMatchExpression(String value) {
		this.matchExpression = value;
	}
	
	String matchExpression;
}
