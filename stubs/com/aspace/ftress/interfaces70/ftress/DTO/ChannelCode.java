/* Stand-in for the authentication server's client DTOs: the channel a session is used through. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class ChannelCode {

    private String code;
    private boolean allChannels;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAllChannels(boolean allChannels) {
        this.allChannels = allChannels;
    }
}
