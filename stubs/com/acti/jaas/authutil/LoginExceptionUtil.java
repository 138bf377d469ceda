/*
 * Stand-in for the outside JAAS kit: reads the "errorMsg=...##errorCode=..." text that a callback
 * handler puts in a LoginException.
 */
package com.acti.jaas.authutil;

import javax.security.auth.login.LoginException;

public class LoginExceptionUtil {

    /** The errorCode field, or null when the message has none. */
    public static String getLoginExceptionErrorCode(LoginException ex) {
        return field(ex, "errorCode");
    }

    /** The errorMsg field, or the whole message when it has none. */
    public static String getLoginExceptionErrorMsg(LoginException ex) {
        String errorMsg = field(ex, "errorMsg");
        return errorMsg != null ? errorMsg : ex.getMessage();
    }

    private static String field(LoginException ex, String name) {
        if (ex.getMessage() != null) {
            for (String field : ex.getMessage().split("##")) {
                if (field.startsWith(name + "=")) {
                    return field.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
