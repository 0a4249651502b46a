/*
 * Serializable description of an entity base: a name and a provider number.
 */
package com.elvovia.noah.entities.spec;

import java.io.Serializable;

public interface EntityBaseSpec extends Serializable {

	public String getName();
	public int getProvider();
	
}
