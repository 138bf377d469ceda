/*
 * Stand-in for the outside JAAS kit: login through a JAAS configuration entry, and authorisation
 * against the URL mapping. The mapping's keys are regular expressions matched against METHOD +
 * context-less path; a value is ALLOW (no login) or a comma list of the group codes allowed.
 */
package com.acti.jaas.authutil;

import com.acti.jaas.authutil.exceptions.AuthCAndAuthZException;
import com.acti.jaas.ftress.authorisation.FtressPermission;

import java.io.IOException;
import java.io.InputStream;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class AuthCAndAuthZUtil {

    private static final String ALLOW = "ALLOW";

    /** Loads the mapping from the class path resource that fileName names. */
    public static Properties loadMappingProperties(String fileName) throws AuthCAndAuthZException {
        Properties mapping = new Properties();
        try (InputStream in = AuthCAndAuthZUtil.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                throw new IOException("not found on the class path");
            }
            mapping.load(in);
        } catch (IOException e) {
            AuthCAndAuthZException ex = new AuthCAndAuthZException("URL mapping file " + fileName + " cannot be read", 20016);
            ex.initCause(e);
            throw ex;
        }
        return mapping;
    }

    /** True when an entry matching the URL is ALLOW. */
    public static boolean isAllowed(Properties mapping, String url) {
        return mappedGroups(mapping, url).contains(ALLOW);
    }

    public static void authenticationCheck(String loginConfigName, Subject subject, CallbackHandler handler)
            throws LoginException {
        new LoginContext(loginConfigName, subject, handler).login();
    }

    /**
     * Asks the JVM policy whether the Subject's principals hold the permission for the groups that
     * the entries matching the URL allow. The filter passes null and false for the last two
     * arguments; this stand-in reads neither.
     */
    public static void authorisationCheck(Properties mapping, String url, Subject subject, Object context,
            boolean strict) throws AuthCAndAuthZException {
        Set<String> groups = mappedGroups(mapping, url);
        if (groups.isEmpty()) {
            throw new AuthCAndAuthZException("No URL mapping entry matches " + url, 20017);
        }
        ProtectionDomain domain = new ProtectionDomain(null, null, null,
                subject.getPrincipals().toArray(new Principal[0]));
        if (!Policy.getPolicy().implies(domain, new FtressPermission(String.join(",", groups)))) {
            throw new AuthCAndAuthZException("The user's group is not allowed to " + url, 20018);
        }
    }

    private static Set<String> mappedGroups(Properties mapping, String url) {
        Set<String> groups = new TreeSet<>();
        for (String key : mapping.stringPropertyNames()) {
            if (url.matches(key)) {
                for (String group : mapping.getProperty(key).split(",")) {
                    groups.add(group.trim());
                }
            }
        }
        return groups;
    }
}
