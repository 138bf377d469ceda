/* Stand-in for the outside JAAS kit: the base of its named principals. */
package com.acti.jaas.ftress.principals;

import java.io.Serializable;
import java.security.Principal;

public abstract class FtressPrincipal implements Principal, Serializable {

    private final String name;

    protected FtressPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
