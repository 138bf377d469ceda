/* Stand-in for the authentication server's client DTOs: a security domain. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class SecurityDomain {

    private String code;

    public SecurityDomain() {
    }

    public SecurityDomain(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
