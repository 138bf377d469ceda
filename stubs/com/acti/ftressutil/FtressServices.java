/*
 * Stand-in for the outside kit's client of the authentication server. It is a plain in-process
 * stand-in for the server, not a rebuilt one: the issued sessions are the lines of a data file,
 * one a session, ALSI=groupCode, whose path is the system property ftress.sessions (default
 * stubs/ftress-sessions.txt). A listed ALSI is live; logout removes its line.
 */
package com.acti.ftressutil;

import com.acti.ftressutil.exceptions.FtressServicesException;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSI;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSISession;
import com.aspace.ftress.interfaces70.ftress.DTO.ChannelCode;
import com.aspace.ftress.interfaces70.ftress.DTO.GroupCode;
import com.aspace.ftress.interfaces70.ftress.DTO.Role;
import com.aspace.ftress.interfaces70.ftress.DTO.SecurityDomain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

public class FtressServices {

    private static final int UNKNOWN_SESSION = 3004;

    /** The mode (SOAP or RMI) names how the real client reaches the server; the stand-in runs in process. */
    public FtressServices(String mode) {
    }

    public ALSISession getSessionData(ALSI alsi, SecurityDomain securityDomain, String endPoint)
            throws FtressServicesException {
        synchronized (FtressServices.class) {
            for (String line : readSessions()) {
                String group = groupOf(line, alsi.getAlsi());
                if (group != null) {
                    return new ALSISession(new GroupCode(group));
                }
            }
        }
        throw new FtressServicesException("The ALSI is not a live session", UNKNOWN_SESSION);
    }

    /** The map that a PrincipalMapper reads: the session, the bearer ALSI, the channel code and the domain. */
    public HashMap createPrincipalsMap(ALSISession alsiSession, ALSI alsi, Role[] roles, ALSI indirectAlsi,
            ChannelCode channelCode, SecurityDomain securityDomain) {
        HashMap<String, Object> principalsMap = new HashMap<>();
        principalsMap.put("ALSISession", alsiSession);
        principalsMap.put("ALSI", indirectAlsi);
        principalsMap.put("ChannelCode", channelCode);
        principalsMap.put("SecurityDomain", securityDomain);
        return principalsMap;
    }

    public void logout(ALSI alsi, ChannelCode channelCode, SecurityDomain securityDomain, String endPoint)
            throws FtressServicesException {
        synchronized (FtressServices.class) {
            List<String> lines = readSessions();
            if (!lines.removeIf(line -> groupOf(line, alsi.getAlsi()) != null)) {
                throw new FtressServicesException("The ALSI is not a live session", UNKNOWN_SESSION);
            }
            try {
                Files.write(sessionsFile(), lines);
            } catch (IOException e) {
                throw new FtressServicesException("The sessions file cannot be written: " + e, 3005);
            }
        }
    }

    private static Path sessionsFile() {
        return Paths.get(System.getProperty("ftress.sessions", "stubs/ftress-sessions.txt"));
    }

    private static List<String> readSessions() throws FtressServicesException {
        try {
            return Files.readAllLines(sessionsFile());
        } catch (IOException e) {
            throw new FtressServicesException("The sessions file cannot be read: " + e, 3005);
        }
    }

    /** The group of a line that issues the ALSI, or null. */
    private static String groupOf(String line, String alsi) {
        int equals = line.indexOf('=');
        return equals > 0 && line.substring(0, equals).trim().equals(alsi) ? line.substring(equals + 1).trim() : null;
    }
}
