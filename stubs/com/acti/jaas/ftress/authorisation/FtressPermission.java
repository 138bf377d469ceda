/* Stand-in for the outside JAAS kit: the permission to reach a URL, named by the comma list of the groups allowed. */
package com.acti.jaas.ftress.authorisation;

import java.security.BasicPermission;
import java.util.Arrays;
import java.util.List;

public class FtressPermission extends BasicPermission {

    public FtressPermission(String groups) {
        super(groups);
    }

    public List<String> getGroups() {
        return Arrays.asList(getName().split(","));
    }
}
