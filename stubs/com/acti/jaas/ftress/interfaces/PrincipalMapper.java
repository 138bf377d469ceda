/* Stand-in for the outside JAAS kit: maps the server's session data to principals. */
package com.acti.jaas.ftress.interfaces;

import java.security.Principal;
import java.util.HashMap;

public interface PrincipalMapper {

    Principal[] mapToPrincipals(HashMap principalsMap);
}
