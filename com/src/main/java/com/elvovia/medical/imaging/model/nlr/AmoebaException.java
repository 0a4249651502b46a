/*
 * A checked exception that carries only a detail message, so callers must catch or declare it.
 */
package com.elvovia.medical.imaging.model.nlr;

public class AmoebaException extends Exception {

	private static final long serialVersionUID = -2185691285942893376L;

	public AmoebaException(String msg) {
		super(msg);
	}
}
