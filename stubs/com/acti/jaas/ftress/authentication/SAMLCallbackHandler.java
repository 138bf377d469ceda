/* Stand-in for the outside JAAS kit: the callback handler that its login module logs in and out through. */
package com.acti.jaas.ftress.authentication;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public interface SAMLCallbackHandler extends CallbackHandler {

    /** Takes the options of the login configuration entry. */
    void setConfig(Map<String, ?> options) throws LoginException;

    /** Checks the token that the SamlCallback carried and maps its session to principals. */
    void getSession(Object response) throws LoginException;

    Principal[] getPrincipals();

    /** Ends the session of the Subject's principals on the authentication server. */
    void logout(Subject subject) throws LoginException;
}
