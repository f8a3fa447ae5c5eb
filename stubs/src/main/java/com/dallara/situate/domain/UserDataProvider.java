// Stand-in for the platform's UserDataProvider interface (com.dallara.situate is not in the
// repository).
package com.dallara.situate.domain;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.Principal;

public interface UserDataProvider
{
    Attributes getUserInfo(String id) throws DirectoryException;

    Object findById(Principal caller, String id);

    Object findByName(Principal caller, String name);

    Object findByForeignId(Principal caller, String key, String value);

    String[] checkoutEndpointCredentials(Principal caller, String userId, String endpoint);
}
