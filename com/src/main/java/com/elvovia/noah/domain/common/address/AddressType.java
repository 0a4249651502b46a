/*
 * Declares an address type entity whose name is read freely but set only through a context.
 */
package com.elvovia.noah.domain.common.address;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public interface AddressType extends Entity
{
    String getName();

    void setName( NoahContext ctx, String name ) throws NoahException;

}
