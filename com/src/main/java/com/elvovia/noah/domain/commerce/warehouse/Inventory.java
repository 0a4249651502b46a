/*
 * Declares a stock record that ties one warehouse, one location and one SKU to a BigDecimal stock
 * amount and its unit. Getters for related objects take a NoahContext and may throw NoahException,
 * while getStock reads the amount directly; each getter has a matching setter that takes the
 * context first.
 */
package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.math.BigDecimal;

/**
 * Interface for Inventory object
 */
public interface Inventory extends Entity {

   // warehouse
   public Warehouse getWarehouse(NoahContext context) throws NoahException;
   // location
   public Location getLocation(NoahContext context) throws NoahException;
   // sku
   public SKU getSKU(NoahContext context) throws NoahException;
   // number of items_warehouse on stock in measure units of item
   public BigDecimal getStock();
   // measure unit for stock
   public QunatityUnit getStockMeasureUnit(NoahContext context) throws NoahException;

   
   public void setWarehouse(NoahContext context, Warehouse warehouse) throws NoahException;
   
   public void setLocation(NoahContext context, Location location) throws NoahException;
   
   public void setSKU(NoahContext context, SKU sku) throws NoahException;
   
   public void setStock(NoahContext context, BigDecimal stock) throws NoahException;
   
   /**
    * Unlike the other setters here, this declares no NoahException, so an implementation cannot
    * report failure through that checked exception.
    */
   public void setStockMeasureUnit(NoahContext context, QunatityUnit measureUnit);

}
