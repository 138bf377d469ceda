/* Stand-in for the outside JAAS kit: the JVM policy that grants what any of its policies grants. */
package com.acti.jaas.ftress.authorisation;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

public class FtressCompositePolicy extends Policy {

    private final List<Policy> policies;

    public FtressCompositePolicy(List<Policy> policies) {
        this.policies = new ArrayList<>(policies);
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        for (Policy policy : policies) {
            if (policy.implies(domain, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Puts back the policy that was in force before, which the filter lists last. */
    public void destroy() {
        Policy.setPolicy(policies.get(policies.size() - 1));
    }
}
