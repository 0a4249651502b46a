/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A visualizer showing dockables in windows of their own.
 */
package com.javadocking.visualizer;

public interface Externalizer extends Visualizer {
}
