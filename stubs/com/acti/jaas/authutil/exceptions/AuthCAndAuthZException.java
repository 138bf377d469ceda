/* Stand-in for the outside JAAS kit: a URL mapping that cannot be loaded, or a refused authorisation. */
package com.acti.jaas.authutil.exceptions;

import com.acti.jaas.exceptions.JaasModuleException;

public class AuthCAndAuthZException extends JaasModuleException {

    public AuthCAndAuthZException(String reason, int errorCode) {
        setReason(reason);
        setErrorCode(errorCode);
    }

    @Override
    public String getMessage() {
        return getReason();
    }
}
