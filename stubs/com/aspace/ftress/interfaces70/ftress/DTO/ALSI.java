/* Stand-in for the authentication server's client DTOs: an ALSI (session token) and its time stamp. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class ALSI {

    private String alsi;
    private long timeStamp;

    public String getAlsi() {
        return alsi;
    }

    public void setAlsi(String alsi) {
        this.alsi = alsi;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
