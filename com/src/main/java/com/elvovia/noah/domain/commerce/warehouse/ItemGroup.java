package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Interface for ItemGroup object
 */
public interface ItemGroup extends Entity {

   // category
   public ItemCategory getCategory(NoahContext context) throws NoahException;
   // code
   public String getCode();
   // name
   public String getName();
   // description
   public String getDescription();
   // subgroups
   public EntityCollection getSubGroups(NoahContext context) throws NoahException;

   /**
    * Sets category
    * @param context Operation context
    * @param category Category
    * @throws NoahException If category cannot be set
    */
   public void setCategory(NoahContext context, ItemCategory category) throws NoahException;

   /**
    * Sets code of group
    * @param context Operation context
    * @param code code of group
    * @throws NoahException Insufficient rights or code is too long or too short
    */
   public void setCode(NoahContext context, String code) throws NoahException;

   /**
    * Sets name of group
    * @param context Operation context
    * @param name name of group
    * @throws NoahException Insufficient rights or name is too long or too short
    */
   public void setName(NoahContext context, String name) throws NoahException;

   /**
    * Sets description of group
    * @param context Operation context
    * @param description Description of group
    * @throws NoahException Insufficient rights or description is too long or too short
    */
   public void setDescription(NoahContext context, String description) throws NoahException;


}
