/*
 * Looks up a user by id, name or foreign key through the domain manager's user data provider, and
 * keeps the found record together with that provider. Each finder returns null when nothing
 * matches. Instance methods read the record's name, description, id and info attributes, and check
 * out endpoint credentials through the same provider.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Any;
import com.dallara.situate.Principal;
import com.dallara.situate.domain.DomMgrFactory;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.dommgr.UserData2;

public class User
{
   UserDataProvider up;
   UserData2 ud;

   /**
    * Class ID flag.
    */
   public final static int objectID = 20018;

   private User(UserDataProvider up, UserData2 ud)
   {
      this.up = up;
      this.ud = ud;
   }
   
   public static User findById(Principal p, String id)
   {
      UserDataProvider up = DomMgrFactory.get().getUserDataProvider();
      // The provider's result is cast to UserData2, so a record of another type throws
      // ClassCastException.
      UserData2 ud = (UserData2)up.findById(p, id);
      if (ud == null)
         return null;
      return new User(up, ud);
   }

   public static User findByName(Principal p, String name)
   {
      UserDataProvider up = DomMgrFactory.get().getUserDataProvider();
      UserData2 ud = (UserData2)up.findByName(p, name);
      if (ud == null)
         return null;
      return new User(up, ud);
   }

   public static User findByForeignId(Principal p, String key, String value)
   {
      UserDataProvider up = DomMgrFactory.get().getUserDataProvider();
      UserData2 ud = (UserData2)up.findByForeignId(p, key, value);
      if (ud == null)
         return null;
      return new User(up, ud);
   }

   public String getUserInfo(Principal p, String key)
   {
      // An absent attribute yields null; otherwise its string form is returned.
      Any attr = ud.getUserInfo().getAttribute(key);
      if (attr == null)
         return null;
      return attr.toString();
   }
   
   public String getName(Principal p, String key)
   {
      return ud.getName();
   }

   public String getDescription(Principal p)
   {
      return ud.getDescription();
   }

   public String getId(Principal p)
   {
      return ud.getId();
   }

   public String[] checkoutEndpointCredentials(Principal p, String idOrName)
   {
      // Credentials are keyed by this user's own id plus the given endpoint id or name.
      return up.checkoutEndpointCredentials(p, ud.getId(), idOrName);
   }
}
