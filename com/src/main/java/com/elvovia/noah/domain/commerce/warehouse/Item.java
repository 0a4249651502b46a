package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for Item
 */
public interface Item extends Entity {
   
   // SKU code
   public String getCode();
   // manufacturer code
   public String getManufacturerCode();
   // item description
   public String getDescription();
   // category
   public ItemCategory getCategory(NoahContext context) throws NoahException;
   // group
   public ItemGroup getGroup(NoahContext context) throws NoahException;
   // subgroup
   public ItemSubGroup getSubGroup(NoahContext context) throws NoahException;
   // measure unit
   public QunatityUnit getBaseUnit(NoahContext context) throws NoahException;
   
   /**
    * Sets SKU code of item
    * @param context Operation context
    * @param code SKU code of item
    * @throws NoahException If SKU code is too long or too short or there is
    * another item with same SKU code.
    */
   public void setCode(NoahContext context, String code) throws NoahException;
   
   /**
    * Sets manufacturer code of item. Unlike setCode, no uniqueness rule is declared for this code.
    * Failures such as a rejected value are reported through NoahException.
    */
   public void setManufacturerCode(
         NoahContext context, 
         String manufacturerCode) throws NoahException;
   
   /**
    * Sets description of item
    * @param context Operation context
    * @param description Description of item
    * @throws NoahException Insufficient rights or description is too long or too short
    */
   public void setDescription(NoahContext context, String description) throws NoahException;
   
   /**
    * Sets category for item
    * @param context Operation context
    * @param category Primary category
    * @throws NoahException If category cannot be set
    */
   public void setCategory(NoahContext context, ItemCategory category) throws NoahException;
   
   /**
    * Sets group for item
    * @param context Operation context
    * @param group Primary group
    * @throws NoahException If group cannot be set
    */
   public void setGroup(NoahContext context, ItemGroup group) throws NoahException;
   
   /**
    * Sets subgroup for item
    * @param context Operation context
    * @param subgroup Primary subgroup
    * @throws NoahException If subgroup cannot be set
    */
   public void setSubGroup(NoahContext context, ItemSubGroup subgroup) throws NoahException;
   
   /**
    * Sets base unit for item
    * @param context Operation context
    * @param unit Base unit
    * @throws NoahException If base unit cannot be set
    */
   public void setBaseUnit(NoahContext context, QunatityUnit unit) throws NoahException;

}
