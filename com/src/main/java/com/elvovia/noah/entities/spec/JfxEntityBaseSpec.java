package com.elvovia.noah.entities.spec;

/**
 * Spec of an entity base of provider 1, stored in files under a folder.
 */
public interface JfxEntityBaseSpec extends EntityBaseSpec {

	/**
	 * The folder that holds the base's files.
	 */
	public String getLocation();
}
