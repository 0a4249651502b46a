/*
 * Declares an SKU that links one Item to a QunatityUnit and a description; every getter and setter
 * here takes a NoahContext and may throw NoahException.
 */
package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for SKU object
 */
public interface SKU extends Entity {
   
   // item_skuized element
   public Item getItem(NoahContext context) throws NoahException;
   // measure unit
   public QunatityUnit getMeasureUnit(NoahContext context) throws NoahException;
   // description
   public String getDescription(NoahContext context) throws NoahException;
   
   public void setItem(NoahContext context, Item item) throws NoahException;
   
   public void setMeasureUnit(NoahContext context, QunatityUnit measureUnit) throws NoahException;
   
   /**
    * Unlike Item and the category types, both the description getter and this setter go through
    * the context.
    */
   public void setDescription(NoahContext context, String description) throws NoahException;

}
