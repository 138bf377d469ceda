/* Stand-in for the outside JAAS kit: the policy that grants an FtressPermission to a member of one of its groups. */
package com.acti.jaas.ftress.authorisation;

import com.acti.jaas.exceptions.JaasModuleException;
import com.acti.jaas.ftress.principals.GroupPrincipal;

import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

public class FtressPolicy extends Policy {

    public FtressPolicy() throws JaasModuleException {
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        if (permission instanceof FtressPermission) {
            for (Principal principal : domain.getPrincipals()) {
                if (principal instanceof GroupPrincipal
                        && ((FtressPermission) permission).getGroups().contains(principal.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
