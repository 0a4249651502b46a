/*
 * Declares a country entity with a code, a name and an isInEC flag. Reads need no context, while
 * each setter takes a NoahContext and may throw NoahException.
 */
package com.elvovia.noah.domain.common.address;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public interface Country extends Entity
{
    String getCode();

    String getName();

    boolean isInEC();

    void setCode( NoahContext ctx, String code ) throws NoahException;

    void setName( NoahContext ctx, String name ) throws NoahException;

    void setInEC( NoahContext ctx, boolean isInEC ) throws NoahException;
}
