/* Stand-in for the outside kit's client of the authentication server: an error the server answers, with its reason and code. */
package com.acti.ftressutil.exceptions;

public class FtressServicesException extends Exception {

    private final String reason;
    private final int errorCode;

    public FtressServicesException(String reason, int errorCode) {
        super(reason);
        this.reason = reason;
        this.errorCode = errorCode;
    }

    public String getReason() {
        return reason;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
