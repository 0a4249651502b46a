/*
 * Replacement, written for this project, of org.jvnet.substance.skin.SkinChangeListener.
 */
package org.jvnet.substance.skin;

/** Told after one Substance skin replaced another. */
public interface SkinChangeListener {
	void skinChanged();
}
