package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Interface for ItemCategory object
 */
public interface ItemCategory extends Entity {

   // code
   public String getCode();
   // name
   public String getName();
   // category description
   public String getDescription();
   // groups
   public EntityCollection getGroups(NoahContext context) throws NoahException;

   /**
    * Sets code of category
    * @param context Operation context
    * @param code code of category
    * @throws NoahException Insufficient rights or code is too long or too short
    */
   public void setCode(NoahContext context, String code) throws NoahException;

   /**
    * Sets name of category
    * @param context Operation context
    * @param name name of category
    * @throws NoahException Insufficient rights or name is too long or too short
    */
   public void setName(NoahContext context, String name) throws NoahException;

   /**
    * Sets description of category
    * @param context Operation context
    * @param description Description of category
    * @throws NoahException Insufficient rights or description is too long or too short
    */
   public void setDescription(NoahContext context, String description) throws NoahException;


}
