/*
 * Stand-in for the outside JAAS kit: the PrincipalMapper that the PrincipalMapperClass option
 * names. It maps the session to the bearer ALSI (not direct, so logout ends it), the domain, the
 * channel code and the user's group.
 */
package com.acti.jaas.ftress.principals;

import com.acti.jaas.ftress.interfaces.PrincipalMapper;
import com.acti.jaas.ftress.principals.jboss.ALSIPrincipal;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSI;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSISession;
import com.aspace.ftress.interfaces70.ftress.DTO.ChannelCode;
import com.aspace.ftress.interfaces70.ftress.DTO.SecurityDomain;

import java.security.Principal;
import java.util.HashMap;

public class GroupPrincipalMapper implements PrincipalMapper {

    @Override
    public Principal[] mapToPrincipals(HashMap principalsMap) {
        ALSI alsi = (ALSI) principalsMap.get("ALSI");
        return new Principal[] {
            new ALSIPrincipal(alsi.getAlsi(), false, alsi.getTimeStamp()),
            new DomainPrincipal(((SecurityDomain) principalsMap.get("SecurityDomain")).getCode()),
            new ChannelCodePrincipal(((ChannelCode) principalsMap.get("ChannelCode")).getCode()),
            new GroupPrincipal(((ALSISession) principalsMap.get("ALSISession")).getGroupCode().getCode())
        };
    }
}
