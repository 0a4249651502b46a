/*
 * Declares a unit of measure entity whose getters and setters all go through a NoahContext and may
 * throw NoahException.
 */
package com.elvovia.noah.domain.common;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * A unit of measure with its symbol, precision and scale.
 */
public interface MeasureUnit extends Entity
{
    String getSymbol( NoahContext ctx ) throws NoahException;

    String getName( NoahContext ctx ) throws NoahException;

    String getDescription( NoahContext ctx ) throws NoahException;

    /**
     * SimpleMeasuredValue uses this as the significant-digit limit of its MathContext.
     */
    int getPrecision( NoahContext ctx ) throws NoahException;

    /**
     * SimpleMeasuredValue takes from this the number of decimal places of the amounts it stores.
     */
    int getScale( NoahContext ctx ) throws NoahException;

    void setSymbol( NoahContext ctx, String symbol ) throws NoahException;

    void setName( NoahContext ctx, String name ) throws NoahException;

    void setDescription( NoahContext ctx, String description ) throws NoahException;

    void setPrecision( NoahContext ctx, int precision ) throws NoahException;

    void setScale( NoahContext ctx, int scale ) throws NoahException;
}
