/*
 * Declares a warehouse with a code, a name, a description and a physical flag. Through a
 * NoahContext it reaches its physical warehouse, its locations and its logical warehouses, so
 * warehouses can refer to one another. Text fields and the flag are read directly, while every
 * setter takes the context and may throw NoahException.
 */
package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Interface for Warehouse object
 */
public interface Warehouse extends Entity {

   // code
   public String getCode();
   
   // name
   public String getName();
   
   // description
   public String getDescription();
   
   // type of warehouse
   public boolean isPhysical();
   
   // physical warehouse object
   public Warehouse getPhysicalWarehouse(NoahContext context) throws NoahException;
   
   // warehouse locations
   public EntityCollection getLocations(NoahContext context) throws NoahException;
   
   // logical warehouses
   public EntityCollection getLogicalWarehouses(NoahContext context) throws NoahException;
   
   public void setCode(NoahContext context, String code) throws NoahException;
   
   public void setName(NoahContext context, String name) throws NoahException;
   
   public void setDescription(NoahContext context, String description) throws NoahException;
   
   /**
    * Takes another Warehouse, matching what getPhysicalWarehouse returns.
    */
   public void setPhysicalWarehouse(NoahContext context, Warehouse warehouse) throws NoahException;

}
