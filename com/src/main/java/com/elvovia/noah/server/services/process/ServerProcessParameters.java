package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.Serializable;

/**
 * Serializable holder of process arguments. It records the user who built it.
 */
public abstract class ServerProcessParameters implements Serializable {
   String userName = null;
   
   String userFullName = null;
   
   public ServerProcessParameters(NoahContext context) throws NoahException {
      // Copy the current user's info into the parameter object
      UserProfile user = context.getUser();
      // With no user in the context, both names stay null.
      if (user != null) {
         userName = user.getName();
         userFullName = user.getFullName(context);
      }
   }

   public String getUserFullName() {
      return userFullName;
   }

   public String getUserName() {
      return userName;
   }
   
   /**
    * Returns null unless a subclass overrides it.
    */
   public String getDescription() {
      // Allow the subclasses to provide a description
      // of this params object
      return null;
   }
}
