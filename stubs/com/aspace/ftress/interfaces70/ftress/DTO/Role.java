/* Stand-in for the authentication server's client DTOs: a role; the handler passes none. */
package com.aspace.ftress.interfaces70.ftress.DTO;

public class Role {
}
