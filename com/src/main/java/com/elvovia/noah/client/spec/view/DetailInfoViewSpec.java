/*
 * View spec that also gives a title, a closeable flag and a master and a detail field name.
 */
package com.elvovia.noah.client.spec.view;

public interface DetailInfoViewSpec extends InfoViewSpec {
	String getTitle();
	String getMasterFieldName();
	String getDetailFieldName();
	boolean isCloseable();
}
