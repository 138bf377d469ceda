/*
 * Runs the web app from src/main/webapp in embedded Jetty on a free localhost port and drives it
 * over HTTP. JAAS reads the app's jaas.config, and the sessions file is a temporary copy. The
 * tests cover URLs that pass without a token, bearer login with its JSESSIONID cookie, renewal of
 * the session id, group rules, the exact WWW-Authenticate text of each 401, 403 and 405 answers
 * after authorisation, and logout ending a session on the server. Server, context and base URL are
 * static fields, set once before all tests and shared by them.
 */
package com.selvetor.jaas.ftress.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetor.jaas.ftress.callbacks.OpenIDCallbackHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app as web.xml joins it, in embedded Jetty, with the JAAS configuration and a copy of the sessions file. */
public class WebAppTest {

    /** A request that passes the filter reaches Jetty's default servlet, which has no content to serve. */
    private static final int PASSED = 404;

    /**
     * Set once in startWebApp and stopped in stopWebApp; every test talks to this one instance.
     */
    private static Server server;
    private static WebAppContext app;
    private static String base;

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Logout rewrites the sessions file, so the tests work on a copy and
        // stubs/ftress-sessions.txt stays unchanged between runs.
        Path sessions = Files.createTempFile("ftress-sessions", ".txt");
        Files.copy(Paths.get("stubs/ftress-sessions.txt"), sessions, StandardCopyOption.REPLACE_EXISTING);
        // Both properties must be set before the first request: the session lookup reads
        // ftress.sessions on each call, and JAAS reads the login configuration when the first
        // LoginContext is built.
        System.setProperty("ftress.sessions", sessions.toString());
        System.setProperty("java.security.auth.login.config", "src/main/webapp/WEB-INF/jaas.config");
        // Port 0 lets the OS pick a free port; the real port is read back from the first connector
        // once the server has started.
        server = new Server(new InetSocketAddress("localhost", 0));
        app = new WebAppContext("src/main/webapp", "/app");
        server.setHandler(app);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        server.stop();
    }

    private static HttpURLConnection send(String method, String path, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        // Sends the request and reads the status now, so callers can read headers straight away;
        // later getResponseCode calls return the cached status without sending again.
        connection.getResponseCode();
        return connection;
    }

    private static HttpURLConnection bearer(String method, String path, String alsi) throws IOException {
        return send(method, path, "Authorization", "Bearer " + alsi);
    }

    private static String sessionCookie(HttpURLConnection connection) {
        // Keeps only the name=value part of the cookie: "JSESSIONID=abc;Path=/app" gives
        // "JSESSIONID=abc". The response must carry a Set-Cookie header, or split is called on
        // null.
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static void assertRefused(String wwwAuthenticate, HttpURLConnection connection) throws IOException {
        // The header text is compared whole, including realm, error code and description order.
        assertEquals(401, connection.getResponseCode());
        assertEquals(wwwAuthenticate, connection.getHeaderField("WWW-Authenticate"));
    }

    @Test
    public void allowedUrlPassesWithoutToken() throws IOException {
        // Uses no Authorization header, so a 404 here shows the filter let the request through.
        assertEquals(PASSED, send("GET", "/public/index.html", null, null).getResponseCode());
    }

    @Test
    public void bearerOfTheUrlGroupPassesAndGetsSessionCookie() throws IOException {
        HttpURLConnection connection = bearer("GET", "/sales/reports/q1", "alice-alsi");
        assertEquals(PASSED, connection.getResponseCode());
        assertTrue(sessionCookie(connection).startsWith("JSESSIONID="));
    }

    @Test
    public void bearerLoginWithASessionCookieRenewsTheSessionId() throws IOException {
        // Carol's cookie is sent along with Alice's bearer token. The answer must carry a
        // different cookie, and Carol's old cookie must then be refused as carrying no token.
        String carolCookie = sessionCookie(bearer("GET", "/sales/reports/q1", "carol-alsi"));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/sales/reports/q1").openConnection();
        connection.setRequestProperty("Authorization", "Bearer alice-alsi");
        connection.setRequestProperty("Cookie", carolCookie);
        assertEquals(PASSED, connection.getResponseCode());
        assertTrue(!carolCookie.equals(sessionCookie(connection)));
        assertRefused("Bearer realm=\"sales\",error_description=\"Access token not provided\"",
                send("GET", "/sales/reports/q1", "Cookie", carolCookie));
    }

    @Test
    public void adminGroupAndSuffixedGroupPassOnAnotherGroupsUrl() throws IOException {
        // Going by the test name, root-alsi belongs to the admin group and carol-alsi to a group
        // with the allowed suffix. Neither belongs to the sales group, yet both must pass.
        assertEquals(PASSED, bearer("GET", "/sales/reports/q1", "root-alsi").getResponseCode());
        assertEquals(PASSED, bearer("GET", "/sales/reports/q1", "carol-alsi").getResponseCode());
    }

    @Test
    public void refusedLoginsAnswer401WithCodeAndReason() throws IOException {
        // Code 3004 is the one the session lookup throws for an ALSI listed nowhere in the
        // sessions file.
        assertRefused("Bearer realm=\"sales\",error=\"3004\",error_description=\"The ALSI is not a live session\"",
                bearer("GET", "/sales/reports/q1", "unknown-alsi"));
        assertRefused("Bearer realm=\"finance\",error=\"10016\","
                + "error_description=\"The user does not belong to the specified group\"",
                bearer("GET", "/finance/reports/q1", "alice-alsi"));
        // The expected realm is empty for "/sales", while "/sales/reports/q1" gives realm sales.
        assertRefused("Bearer realm=\"\",error=\"10014\",error_description=\"the URL is not valid\"",
                bearer("GET", "/sales", "alice-alsi"));
        // A Basic credential is not a bearer ALSI, so login fails with 10000 and the response text
        // shows as null.
        assertRefused("Bearer realm=\"sales\",error=\"10000\",error_description=\"ALSI expected ! response is : null\"",
                send("GET", "/sales/reports/q1", "Authorization", "Basic YWxpY2U6eA=="));
        // With no Authorization header, the answer has a realm and a description but no error
        // code.
        assertRefused("Bearer realm=\"sales\",error_description=\"Access token not provided\"",
                send("GET", "/sales/reports/q1", null, null));
    }

    @Test
    public void sessionCookieAlonePassesAgain() throws IOException {
        String cookie = sessionCookie(bearer("GET", "/sales/reports/q1", "alice-alsi"));
        // A different path with the cookie alone must pass, so the session keeps the login across
        // requests.
        assertEquals(PASSED, send("GET", "/sales/reports/q2", "Cookie", cookie).getResponseCode());
    }

    @Test
    public void authorisationGrantsOnlyTheGroupsOfTheMatchingEntry() throws IOException {
        String cookie = sessionCookie(bearer("GET", "/sales/reports/q1", "alice-alsi"));
        HttpURLConnection notListed = send("DELETE", "/sales/reports/q1", "Cookie", cookie);
        // 403 without WWW-Authenticate marks an authorisation refusal, not a failed login.
        assertEquals(403, notListed.getResponseCode());
        assertNull(notListed.getHeaderField("WWW-Authenticate"));
        assertEquals(403, bearer("POST", "/sales/reports/q1", "alice-alsi").getResponseCode());
        // Carol passes the filter, and the 405 comes from Jetty's default servlet, which does not
        // accept DELETE. So the DELETE entry allows Carol's group but not Alice's.
        assertEquals(405, bearer("DELETE", "/sales/reports/q1", "carol-alsi").getResponseCode());
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        // Only this test uses bob-alsi, so removing his session line leaves every other test's
        // ALSI live.
        String cookie = sessionCookie(bearer("GET", "/finance/reports/q1", "bob-alsi"));
        SessionHandler sessions = app.getSessionHandler();
        // Turns the cookie value into the session id that getSession expects, dropping any node
        // suffix.
        String sessionId = sessions.getSessionIdManager().getId(cookie.substring("JSESSIONID=".length()));
        // The filter keeps the logged-in Subject under this session attribute.
        Subject subject = (Subject) sessions.getSession(sessionId).getAttribute("authenticatedSubject");
        OpenIDCallbackHandler handler = new OpenIDCallbackHandler(null);
        // The handler gets the security domain, admin group and group suffix set by hand before
        // logout.
        handler.setSecurityDomain("DOMAIN1");
        handler.setHidAdminGroup("HIDADMIN");
        handler.setAllowedGroupSuffix("_ADMIN");
        // Logout through the SamlLoginModule entry must end Bob's session on the server, so his
        // bearer token is then refused with 3004.
        new LoginContext("SamlLoginModule", subject, handler).logout();
        assertRefused("Bearer realm=\"finance\",error=\"3004\",error_description=\"The ALSI is not a live session\"",
                bearer("GET", "/finance/reports/q1", "bob-alsi"));
        try {
            // A Subject with no principals has no session to end, so logout must fail with this
            // exact message.
            new LoginContext("SamlLoginModule", new Subject(), handler).logout();
            fail("logged out a Subject without principals");
        } catch (LoginException expected) {
            assertEquals("Exception during logout", expected.getMessage());
        }
    }
}
