/*
 * Declares a measure unit with a name, a description, BigDecimal minimum and maximum values, an
 * int precision, a BigDecimal conversion factor and a reference unit of the same type. Only the
 * reference unit getter needs a NoahContext and may throw; every setter takes the context and may
 * throw NoahException.
 */
package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.math.BigDecimal;

/**
 * QunatityUnit interface
 */
public interface QunatityUnit extends Entity {

   // name of unit
   public String getName();
   // description
   public String getDescription();
   // minimum value
   public BigDecimal getMinValue();
   // maximum value
   public BigDecimal getMaxValue();
   // precision
   public int getPrecision();
   // reference unit
   public QunatityUnit getReferenceUnit(NoahContext context) throws NoahException;
   // conversion factor
   public BigDecimal getConversionFactor();

   public void setName(NoahContext context, String name) throws NoahException;
   
   public void setDescription(NoahContext context, String description) throws NoahException;
   
   public void setMinValue(NoahContext context, BigDecimal minValue) throws NoahException;
   
   public void setMaxValue(NoahContext context, BigDecimal maxValue) throws NoahException;
   
   public void setPrecision(NoahContext context, int precision) throws NoahException;
   
   /**
    * The argument is itself a QunatityUnit, so one unit can point to another as its reference.
    */
   public void setReferenceUnit(NoahContext context, QunatityUnit refUnit) throws NoahException;
   
   public void setConversionFactor(NoahContext context, BigDecimal conversionFactor) throws NoahException;

}
