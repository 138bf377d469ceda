/* Stand-in for the outside JAAS kit: the callback that brings back the token and the handler that checks it. */
package com.acti.jaas.ftress.callbacks;

import com.acti.jaas.ftress.authentication.SAMLCallbackHandler;

import javax.security.auth.callback.Callback;

public class SamlCallback implements Callback {

    private String samlResponse;
    private SAMLCallbackHandler handler;

    public String getSamlResponse() {
        return samlResponse;
    }

    public void setSamlResponse(String samlResponse) {
        this.samlResponse = samlResponse;
    }

    public SAMLCallbackHandler getHandler() {
        return handler;
    }

    public void setHandler(SAMLCallbackHandler handler) {
        this.handler = handler;
    }
}
