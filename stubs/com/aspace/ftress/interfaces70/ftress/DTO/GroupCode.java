/* Stand-in for the authentication server's client DTOs: the code of a user's group. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class GroupCode {

    private final String code;

    public GroupCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
