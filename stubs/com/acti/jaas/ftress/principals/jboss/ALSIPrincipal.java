/* Stand-in for the outside JAAS kit: the ALSI of the session; a direct one is not ended on logout. */
package com.acti.jaas.ftress.principals.jboss;

import com.acti.jaas.ftress.principals.FtressPrincipal;

public class ALSIPrincipal extends FtressPrincipal {

    private final boolean directAlsi;
    private final long timestamp;

    public ALSIPrincipal(String alsi, boolean directAlsi, long timestamp) {
        super(alsi);
        this.directAlsi = directAlsi;
        this.timestamp = timestamp;
    }

    public boolean isDirectAlsi() {
        return directAlsi;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
