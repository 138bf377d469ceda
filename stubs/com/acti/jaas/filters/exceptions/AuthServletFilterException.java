/* Stand-in for the outside JAAS kit: the exception a servlet filter logs for a refused request. */
package com.acti.jaas.filters.exceptions;

import com.acti.jaas.exceptions.JaasModuleException;

public class AuthServletFilterException extends JaasModuleException {

    public AuthServletFilterException(Throwable cause) {
        super(cause);
    }
}
