/*
 * Serializable description of a collection: its name and entity class.
 */
package com.elvovia.noah.entities.spec;

import java.io.Serializable;

public interface EntityCollectionSpec extends Serializable {
	
	public String getName();
	public Class getEntityClass();

}
