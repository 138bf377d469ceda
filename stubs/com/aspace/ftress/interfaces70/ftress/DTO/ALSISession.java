/* Stand-in for the authentication server's client DTOs: the session data of a live ALSI. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class ALSISession {

    private final GroupCode groupCode;

    public ALSISession(GroupCode groupCode) {
        this.groupCode = groupCode;
    }

    public GroupCode getGroupCode() {
        return groupCode;
    }
}
