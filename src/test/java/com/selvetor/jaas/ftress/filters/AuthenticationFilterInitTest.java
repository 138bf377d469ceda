/*
 * Checks AuthenticationFilter.init against filter configurations that the config helper builds as
 * dynamic proxies. Each of four incomplete or unreadable parameter sets must make init throw
 * ServletException. A complete set must install an FtressCompositePolicy as the JVM policy, and a
 * second init must leave that same object in place.
 */
package com.selvetor.jaas.ftress.filters;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acti.jaas.ftress.authorisation.FtressCompositePolicy;

import java.lang.reflect.Proxy;
import java.security.Policy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Test;

public class AuthenticationFilterInitTest {

    /** A filter config whose servlet context is itself, both holding the given name, value pairs. */
    private static FilterConfig config(String... parameters) {
        Map<String, String> values = new HashMap<>();
        // Parameters are read as name, value pairs, so ("A","x","B","y") gives {A=x, B=y}. An odd
        // count throws ArrayIndexOutOfBoundsException at i + 1, and a repeated name keeps its last
        // value.
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(parameters[i], parameters[i + 1]);
        }
        // The proxy implements both interfaces and returns itself from getServletContext. Every
        // other call looks up its first argument in the map, so init parameters read through the
        // config or through the context give the same values, and null for an absent name.
        return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(),
                new Class<?>[] {FilterConfig.class, ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getServletContext") ? proxy : values.get(args[0]));
    }

    @Test
    public void missingSettingOrUnreadableMappingStopsTheStart() {
        // Each row breaks one setting: SessionSubject absent, SecurityDomain empty, URLMappingFile
        // absent, or a mapping file name that must fail to load.
        String[][] broken = {
            {"SecurityDomain", "DOMAIN1", "URLMappingFile", "url-mapping.properties"},
            {"SessionSubject", "subject", "SecurityDomain", "", "URLMappingFile", "url-mapping.properties"},
            {"SessionSubject", "subject", "SecurityDomain", "DOMAIN1"},
            {"SessionSubject", "subject", "SecurityDomain", "DOMAIN1", "URLMappingFile", "missing.properties"}
        };
        for (String[] parameters : broken) {
            try {
                new AuthenticationFilter().init(config(parameters));
                // This line is reached only if init returns normally; the message lists the pairs
                // that were accepted.
                fail("started without " + String.join(" ", parameters));
            } catch (ServletException expected) {
            }
        }
    }

    @Test
    public void compositePolicyIsInstalledOnce() throws ServletException {
        // Clears any policy left by an earlier test, so the instanceof check sees what this init
        // installs.
        Policy.setPolicy(null);
        FilterConfig config = config("SessionSubject", "subject", "SecurityDomain", "DOMAIN1",
                "URLMappingFile", "url-mapping.properties");
        new AuthenticationFilter().init(config);
        Policy installed = Policy.getPolicy();
        assertTrue(installed instanceof FtressCompositePolicy);
        // A second init with the same config must not wrap or replace the installed policy;
        // assertSame compares identity, not equality.
        new AuthenticationFilter().init(config);
        assertSame(installed, Policy.getPolicy());
    }
}
