/* Stand-in for the outside JAAS kit: its checked exception, with a reason, an action and an error code. */
package com.acti.jaas.exceptions;

public class JaasModuleException extends Exception {

    private String reason;
    private String action;
    private int errorCode;

    public JaasModuleException() {
    }

    public JaasModuleException(Throwable cause) {
        super(cause);
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
