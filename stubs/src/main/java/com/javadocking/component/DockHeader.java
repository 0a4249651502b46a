/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The header of a dock: the grip of a line dock.
 */
package com.javadocking.component;

public interface DockHeader extends Header {
}
