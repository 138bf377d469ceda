/* Stand-in for the outside JAAS kit: the callback that brings back the caller's address. */
package com.acti.jaas.ftress.callbacks;

import javax.security.auth.callback.Callback;

public class HostCallback implements Callback {

    private String hostAddress;

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }
}
