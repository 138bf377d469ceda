/* Stand-in for the outside JAAS kit: the channel code of the session. */
package com.acti.jaas.ftress.principals;

public class ChannelCodePrincipal extends FtressPrincipal {

    public ChannelCodePrincipal(String name) {
        super(name);
    }
}
