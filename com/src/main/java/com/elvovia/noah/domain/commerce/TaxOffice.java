package com.elvovia.noah.domain.commerce;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for tax office objects
 */
public interface TaxOffice extends Entity {
   
   /**
    * Gets name of tax office
    * @return Name of tax office
    */
   public String getName();

   /**
    * Sets name of tax office
    * @param context Operation context
    * @param name Name of tax office
    * @throws NoahException Insufficient rights or name is too long or too short
    */
   public void setName(NoahContext context, String name) throws NoahException;
   
   
}
