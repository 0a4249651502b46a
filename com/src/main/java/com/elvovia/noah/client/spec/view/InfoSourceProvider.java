/*
 * Supplies a view's info source from the context and a base source; AbstractInfoViewSpec creates
 * an implementation by class name and calls it.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.InfoSource;

public interface InfoSourceProvider {
	public InfoSource getInfoSource(NoahContext context, InfoSource baseInfoSource) throws NoahException;
}
