/*
 * Stand-in for the outside JAAS kit: the login module behind the login configuration entry
 * SamlLoginModule. Login asks the handler for the token, gives the handler that the SamlCallback
 * carries the entry's options and the token, and commit adds the principals it maps to the
 * Subject. Logout gives the handler that the SamlCallback carries the options and the Subject to end.
 */
package com.acti.jaas.ftress.authentication;

import com.acti.jaas.ftress.callbacks.HostCallback;
import com.acti.jaas.ftress.callbacks.SamlCallback;
import com.acti.jaas.ftress.callbacks.SessionCallback;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Saml2LoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> options;
    private List<Principal> principals = Collections.emptyList();

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    @Override
    public boolean login() throws LoginException {
        SamlCallback samlCallback = new SamlCallback();
        handle(samlCallback, new HostCallback(), new SessionCallback());
        SAMLCallbackHandler handler = samlCallback.getHandler();
        handler.setConfig(options);
        handler.getSession(samlCallback.getSamlResponse());
        principals = Arrays.asList(handler.getPrincipals());
        return true;
    }

    @Override
    public boolean commit() {
        subject.getPrincipals().addAll(principals);
        return true;
    }

    @Override
    public boolean abort() {
        subject.getPrincipals().removeAll(principals);
        principals = Collections.emptyList();
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        SamlCallback samlCallback = new SamlCallback();
        handle(samlCallback);
        samlCallback.getHandler().setConfig(options);
        samlCallback.getHandler().logout(subject);
        return true;
    }

    /** LoginContext wraps the handler it was given, so the handler hands itself back in the SamlCallback. */
    private void handle(Callback... callbacks) throws LoginException {
        try {
            callbackHandler.handle(callbacks);
        } catch (IOException | UnsupportedCallbackException e) {
            throw (LoginException) new LoginException(e.toString()).initCause(e);
        }
    }
}
