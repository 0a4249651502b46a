/*
 * Declares a location with a code and a name, read directly and set through a NoahContext; unlike
 * its siblings it does not extend Entity.
 */
package com.elvovia.noah.domain.commerce.warehouse;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * Interface for warehouse Location object
 */
public interface Location {

   // code
   public String getCode();
   // name
   public String getName();
   
   public void setCode(NoahContext context, String code) throws NoahException;
   
   public void setName(NoahContext context, String name) throws NoahException;

}
