/* Stand-in for the outside JAAS kit: the security domain of the session. */
package com.acti.jaas.ftress.principals;

public class DomainPrincipal extends FtressPrincipal {

    public DomainPrincipal(String name) {
        super(name);
    }
}
