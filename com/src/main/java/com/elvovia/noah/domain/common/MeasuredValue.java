/*
 * Declares a decimal amount tied to a MeasureUnit, with arithmetic that yields new values,
 * ordering through Comparable, and support for serialization and cloning. Unlike the entity
 * interfaces here, its getters take no context; the context is supplied through setContext.
 */
package com.elvovia.noah.domain.common;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A value qualified with a measure unit.  
 */
public interface MeasuredValue 
    extends Serializable, Cloneable, Comparable<MeasuredValue>
{

    /**
     * In SimpleMeasuredValue the context field is transient and getUnit needs it, so this must be
     * called again after deserialization.
     */
    void setContext( NoahContext ctx );
    
    BigDecimal getValue() throws NoahException;
    
    MeasureUnit getUnit() throws NoahException;
    
    MeasuredValue add( MeasuredValue oprd ) throws NoahException;
    
    MeasuredValue add( BigDecimal value ) throws NoahException;

    MeasuredValue subtract( MeasuredValue oprd ) throws NoahException;

    MeasuredValue subtract( BigDecimal value ) throws NoahException;

    MeasuredValue multiply( MeasuredValue oprd ) throws NoahException;

    MeasuredValue multiply( BigDecimal value ) throws NoahException;

    MeasuredValue divide( MeasuredValue oprd ) throws NoahException;
    
    MeasuredValue divide( BigDecimal value ) throws NoahException;
    
    MeasuredValue abs() throws NoahException;
    
    Object clone();


}
