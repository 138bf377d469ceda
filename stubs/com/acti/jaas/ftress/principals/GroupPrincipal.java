/* Stand-in for the outside JAAS kit: the user's group. */
package com.acti.jaas.ftress.principals;

public class GroupPrincipal extends FtressPrincipal {

    public GroupPrincipal(String name) {
        super(name);
    }
}
