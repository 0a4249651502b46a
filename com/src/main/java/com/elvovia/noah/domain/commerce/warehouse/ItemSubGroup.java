package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * Interface for ItemSubGroup object
 */
public interface ItemSubGroup extends Entity {

   // group
   public ItemGroup getGroup(NoahContext context) throws NoahException;   
   // code
   public String getCode();
   // name
   public String getName();
   // description
   public String getDescription();
   
   /**
    * Sets group
    * @param context Operation context
    * @param group Group
    * @throws NoahException If group cannot be set
    */
   public void setGroup(NoahContext context, ItemGroup group) throws NoahException;
   
   /**
    * Sets code of subgroup
    * @param context Operation context
    * @param code code of subgroup
    * @throws NoahException Insufficient rights or code is too long or too short
    */
   public void setCode(NoahContext context, String code) throws NoahException;

   /**
    * Sets name of subgroup
    * @param context Operation context
    * @param name name of subgroup
    * @throws NoahException Insufficient rights or name is too long or too short
    */
   public void setName(NoahContext context, String name) throws NoahException;

   /**
    * Sets description of subgroup
    * @param context Operation context
    * @param description Description of subgroup
    * @throws NoahException Insufficient rights or description is too long or too short
    */
   public void setDescription(NoahContext context, String description) throws NoahException;


}
