package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * Defines classes that can act as a source of information for framework,
 * such as notifications. This interface acts as a common ancestor for
 * entities and other classes, such as AbstractViewComponent.
 */
public interface InfoSource {

    /**
     * Returns the UID for this info source.
     */
    public long getUID();

    /**
     * Returns the logical name for the info source.
     */
    public String getInfoSourceName();

    /**
     * Takes a context because finding the parent may need a lookup that can fail.
     */
    public InfoSource getParentInfoSource(NoahContext ctx) throws NoahException;
}
