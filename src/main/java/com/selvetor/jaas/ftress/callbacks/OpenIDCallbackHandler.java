/*
 * Authenticates an HTTP request against FTRESS by treating the bearer token from its Authorization
 * header as an ALSI. During JAAS callback handling, handle copies the token and the client host
 * address into the callbacks and attaches this handler to the SAML callback. getSession then
 * checks the configured security domain, fetches the FTRESS session, requires the user's group to
 * match the first path segment after the context path, and turns the session into principals
 * through a configurable PrincipalMapper. logout rebuilds the ALSI, channel code and domain from a
 * Subject's principals and ends the FTRESS session. setConfig and setSecurityDomain must be called
 * before getSession, and setConfig before logout, because both read the Configuration and
 * getSession trims the domain without a null check.
 */
package com.selvetor.jaas.ftress.callbacks;

import com.acti.ftressutil.FtressServices;
import com.acti.ftressutil.exceptions.FtressServicesException;
import com.acti.jaas.ftress.authentication.SAMLCallbackHandler;
import com.acti.jaas.ftress.callbacks.HostCallback;
import com.acti.jaas.ftress.callbacks.SamlCallback;
import com.acti.jaas.ftress.callbacks.SessionCallback;
import com.acti.jaas.ftress.interfaces.PrincipalMapper;
import com.acti.jaas.ftress.principals.ChannelCodePrincipal;
import com.acti.jaas.ftress.principals.DomainPrincipal;
import com.acti.jaas.ftress.principals.jboss.ALSIPrincipal;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSI;
import com.aspace.ftress.interfaces70.ftress.DTO.ALSISession;
import com.aspace.ftress.interfaces70.ftress.DTO.ChannelCode;
import com.aspace.ftress.interfaces70.ftress.DTO.Role;
import com.aspace.ftress.interfaces70.ftress.DTO.SecurityDomain;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * OpenIDCallbackHandler is a CallbackHandler used to authenticate and get
 * principals. The bearer token from the Authorization header is used as ALSI
 * to identify and authenticate the user against FTRESS.
 */
public class OpenIDCallbackHandler implements SAMLCallbackHandler {

    /**
     * Log4j Logger
     */
    private static Logger logger = Logger.getLogger("JLM");

    // HttpServletRequest - passed in constructor - required to get certain
    // Parameters
    private HttpServletRequest httpServletRequest = null;

    /**
     * Domain code sent to FTRESS by getSession; it is trimmed there and must appear in the
     * configured SecurityDomains list, otherwise getSession throws a LoginException before
     * contacting FTRESS.
     */
    private String securityDomain = null;

    /**
     * Group code that bypasses the URL group check in getSession; null or empty disables the
     * bypass.
     */
    private String hidAdminGroup = null;

    // suffix which, appended to the group given in the URL, is also accepted
    private String allowedGroupSuffix = null;

    /**
     * Result of the last successful getSession; null until then, and replaced on every later
     * successful call.
     */
    private Principal[] principals = null;

    /**
     * Parsed module options, built only by setConfig; getSession and logout dereference it, so
     * they need setConfig first.
     */
    private Configuration config = null;

    /**
     * Constructor - Use HttpServletRequest in this constructor
     *
     * @param httpServletRequest
     *            HttpServletRequest of web Container
     */
    public OpenIDCallbackHandler(HttpServletRequest httpServletRequest) {
        // Only the request is set here; configuration, domain, admin group and suffix come later
        // through setters.
        this.httpServletRequest = httpServletRequest;
    }

    /**
     * Implementation if {@link CallbackHandler#handle(Callback[])}
     *
     * @param callbacks
     *            are the callbacks passed to the CallbackHandler
     */
    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        logger.debug("OpenIDCallbackHandler.handle() begin");
        // Callbacks of any type other than SamlCallback and HostCallback are skipped without an
        // UnsupportedCallbackException, so SessionCallback and unknown types alike leave no trace.
        for (int i = 0; i < callbacks.length; i++) {
            final Callback callback = callbacks[i];
            if (callback instanceof SamlCallback) {
                SamlCallback samlCallback = (SamlCallback) callback;
                logger.debug("OpenIDCallbackHandler.handle() : Callback is instance of SamlCallback");

                // With no request or no usable Bearer value, the SAML response is never set, but
                // the handler is still attached below.
                if (httpServletRequest != null) {
                    String authorizationHeader = httpServletRequest.getHeader("Authorization");
                    if (authorizationHeader != null && !authorizationHeader.isEmpty()) {
                        // indexOf finds "Bearer" anywhere in the header, not only as a prefix; for
                        // "Bearer abc123" it returns 0, and substring(6) gives " abc123", which
                        // trim turns into "abc123".
                        int indexBearer = authorizationHeader.indexOf("Bearer");
                        if (indexBearer != -1) {
                            samlCallback.setSamlResponse(authorizationHeader.substring(indexBearer+"Bearer".length()).trim());
                        }
                    }
                }
                // Attaching this handler lets whoever processes the SamlCallback reach getSession
                // and logout on the same instance that holds the request and configuration.
                samlCallback.setHandler(this);
            } else if (callback instanceof HostCallback) {
                // The forwarded-for header is preferred over the socket address, so behind a proxy
                // the client address is reported; a comma-separated chain of addresses is passed
                // on unchanged. Unlike the SAML branch, this branch needs a non-null request.
                String remoteAddr = httpServletRequest.getHeader("x-forwarded-for");
                if (remoteAddr == null) {
                    // getHeader matches names case-insensitively, so this second lookup only adds
                    // the underscore spelling of the header.
                    remoteAddr = httpServletRequest.getHeader("X_FORWARDED_FOR");
                    if (remoteAddr == null) {
                        remoteAddr = httpServletRequest.getRemoteAddr();
                    }
                }
                logger.debug("OpenIDCallbackHandler.handle() : Callback is instance of HostCallback");
                HostCallback hostCallback = (HostCallback) callback;
                hostCallback.setHostAddress(remoteAddr);
            } else if (callback instanceof SessionCallback)
                // ignore this callback
                ;
        }
        logger.debug("OpenIDCallbackHandler.handle() end");
    }

    /**
     * getSession - gets the Session details using the FtressServices class,
     * checks the user's group against the request URL and maps the session to
     * principals.
     *
     * @param response
     *            - the ALSI (java.lang.String)
     */
    public void getSession(Object response) throws LoginException {
        logger.info("OpenIDCallbackHandler.getSession");

        // The ALSI must arrive as a String; anything else, including null, fails the login with
        // the value shown in the message.
        if (!(response instanceof String)) {
            throw new LoginException("ALSI expected ! response is : " + (response == null ? "null" : response));
        }
        String samlResponse = (String) response;
        Role roles[] = null;
        ALSISession alsiSession = null;
        ALSI alsi = new ALSI();
        alsi.setAlsi(samlResponse);

        String securityDomainValue = securityDomain;

        SecurityDomain securityDomain = null;

        // The configured domain is trimmed before both the membership test and construction, so
        // surrounding spaces in the setter value are tolerated, while a null domain fails here.
        if (config.supportedDomains.contains(securityDomainValue.trim())) {
            securityDomain = new SecurityDomain(securityDomainValue.trim());
        } else {
            throw new LoginException(
                    "OpenIDCallbackHandler.getSession : securityDomainValue got from the SAMLArtifact is not configured as the supportedDomains in the application policy file(login-config.xml) ");
        }

        // A new FtressServices is built per call with the configured mode; no client is kept
        // between logins.
        FtressServices ftressServices = new FtressServices(config.communicationMode);
        try {
            logger.debug("OpenIDCallbackHandler.getSession : Calling ftressServices.getSessionData...");
            alsiSession = ftressServices.getSessionData(alsi, securityDomain,
                    config.authenticatorEndPoint);
        } catch (FtressServicesException ftressServicesException) {
            // Failures are reported in the "errorMsg=...##errorCode=..." form used throughout this
            // method, carrying the FTRESS reason and code, and keep the original stack trace.
            LoginException loginException = new LoginException(
                    "errorMsg" + "=" + ftressServicesException.getReason() + "##"
                            + "errorCode" + "=" + ftressServicesException.getErrorCode());
            loginException.setStackTrace(ftressServicesException.getStackTrace());
            logger.error(
                    "OpenIDCallbackHandler.getSession : ftressServices.getSessionData failed - enable debug for stack trace.");
            logger.debug("OpenIDCallbackHandler.getSession : Stack Trace: ", loginException);
            throw loginException;
        }

        // check if URL contains equal value to the user's Group:
        String url = httpServletRequest.getRequestURI();
        // The group is taken from the first path segment after the context path. For URI
        // "/app/sales/report" and context "/app", startUrl is 0+4+1=5, endUrl is the next "/" at
        // 10, and urlGroup is "sales"; with a root context "" and URI "/sales/x", startUrl is 1
        // and the group is again "sales".
        String context = httpServletRequest.getContextPath();

        int startUrl = url.indexOf(context) + context.length() + 1; // 1 for the
        // ending "/"
        int endUrl = -1;

        if (startUrl < url.length()) {
            endUrl = url.indexOf('/', startUrl);
        }

        String urlGroup = "";
        // "/app/sales" has no slash after the group, so endUrl stays -1, and "/app" gives startUrl
        // 5, which is past the end; both fail with code 10014, so the group segment must be
        // followed by "/".
        if (startUrl >= url.length() || endUrl == -1) {
            LoginException le = new LoginException("errorMsg=the URL is not valid" + "##"
                    + "errorCode" + "=" + "10014");
            logger.error("The URL is not valid");
            throw le;
        } else {
            urlGroup = url.substring(startUrl, endUrl);

            String group = alsiSession.getGroupCode().getCode();

            // A mismatch is still accepted in two cases: the user's group equals hidAdminGroup, or
            // it equals the URL group plus allowedGroupSuffix. With suffix "-ext", URL group
            // "sales" admits a user in "sales-ext" but not one in "ext-sales".
            if (!group.equals(urlGroup)) {
                if (hidAdminGroup != null && !hidAdminGroup.isEmpty() && hidAdminGroup.equals(group)) {
                    logger.debug("OpenIDCallbackHandler.getSession : User is part of HID Admin Group, do not check group");
                } else if (allowedGroupSuffix != null && group.equals(urlGroup + allowedGroupSuffix)) {
                    logger.debug("OpenIDCallbackHandler.getSession : User is part of group with allowed suffix");
                } else {
                    // Code 10016 marks a session that is valid but whose group does not fit the
                    // URL.
                    LoginException le = new LoginException("errorMsg=The user does not belong to the specified group"
                            + "##" + "errorCode" + "=" + "10016");
                    logger.error("The user does not belong to the specified group (is in "
                            + alsiSession.getGroupCode().getCode() + ", while URL specifies " + urlGroup);
                    throw le;
                }
            }
        }

        // The principals carry the configured indirect channel code, restricted to that one
        // channel rather than all channels.
        ChannelCode channelCode = new ChannelCode();
        channelCode.setCode(config.indirectChannelCodeValue);
        channelCode.setAllChannels(false);

        logger.debug("OpenIDCallbackHandler.getSession : Calling ftressServices.createPrincipalsMap...");
        // roles stays null here, and the same ALSI object fills both ALSI positions of the call;
        // the returned map is what the PrincipalMapper consumes.
        HashMap hashMap = ftressServices.createPrincipalsMap(alsiSession, alsi, roles, alsi,
                channelCode, securityDomain);

        PrincipalMapper principalMapper = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "OpenIDCallbackHandler.getSession : Creating Principal mapper class object of "
                                + config.principalMapperClassValue);
            }
            // The mapper class is loaded by name on each login and needs an accessible no-argument
            // constructor. Loading and access failures become codes 10008, 10011 and 10012, while
            // a class that does not implement PrincipalMapper fails the cast with a
            // ClassCastException that is not converted.
            principalMapper = (PrincipalMapper) Class.forName(config.principalMapperClassValue).newInstance();
        } catch (InstantiationException instantiationException) {
            LoginException loginException = new LoginException(
                    "errorMsg" + "=" + instantiationException.getMessage() + "##"
                            + "errorCode" + "=" + 10008);
            loginException.setStackTrace(instantiationException.getStackTrace());
            logger.error(
                    "OpenIDCallbackHandler.getSession : InstantiationException - enable debug for stack trace");
            logger.debug("OpenIDCallbackHandler.getSession : Stack Trace: ", loginException);
            throw loginException;
        } catch (IllegalAccessException illegalAccessException) {
            LoginException loginException = new LoginException(
                    "errorMsg" + "=" + illegalAccessException.getMessage() + "##"
                            + "errorCode" + "=" + 10011);
            loginException.setStackTrace(illegalAccessException.getStackTrace());
            logger.error(
                    "OpenIDCallbackHandler.getSession : IllegalAccessException - enable debug for stack trace.");
            logger.debug("OpenIDCallbackHandler.getSession : Stack Trace: ", loginException);
            throw loginException;
        } catch (ClassNotFoundException classNotFoundException) {
            LoginException loginException = new LoginException(
                    "errorMsg" + "=" + classNotFoundException.getMessage() + "##"
                            + "errorCode" + "=" + 10012);
            loginException.setStackTrace(classNotFoundException.getStackTrace());
            logger.error(
                    "OpenIDCallbackHandler.getSession : ClassNotFoundException - for stack trace enable debug.");
            logger.debug("OpenIDCallbackHandler.getSession : Stack Trace: ", loginException);
            throw loginException;
        }
        logger.debug("OpenIDCallbackHandler.getSession : Calling ftressServices.mapToPrincipals...");
        // Only reached after the domain, session, group and mapper steps all pass, so principals
        // is never left partly built by a failed call.
        principals = principalMapper.mapToPrincipals(hashMap);

    }

    /**
     * Returns the stored array itself, or null if getSession has not yet succeeded.
     */
    public Principal[] getPrincipals() {
        return principals;
    }

    /**
     * Ends the FTRESS session recorded in a Subject. The ALSI, channel code and domain are
     * recovered from the Subject's principals, so it works for any Subject filled from this
     * handler's mapper output.
     */
    @Override
    public void logout(Subject sub) throws LoginException {
        logger.debug("OpenIDCallbackHandler.logout - start");
        ALSIPrincipal alsiPrincipal = null;
        ALSI alsi = null;
        ChannelCode cc = null;
        SecurityDomain domain = null;

        String domainPrincipalName = null;
        String channelCodePrincipalName = null;

        if (sub != null) {
            Set principals = sub.getPrincipals();

            if (principals != null) {
                Iterator it = principals.iterator();

                Principal p = null;
                while (it.hasNext()) {
                    p = (Principal) it.next();
                    if (p instanceof ALSIPrincipal) {
                        alsiPrincipal = (ALSIPrincipal) p;
                        // Only a non-direct ALSI principal yields an ALSI for logout; if several
                        // principals of one kind exist, the last one the Set iterator returns
                        // wins.
                        if (!alsiPrincipal.isDirectAlsi()) {
                            alsi = new ALSI();
                            alsi.setAlsi(alsiPrincipal.getName());
                            alsi.setTimeStamp(alsiPrincipal.getTimestamp());
                        }
                    } else if (p instanceof ChannelCodePrincipal) {
                        channelCodePrincipalName = p.getName();
                    } else if (p instanceof DomainPrincipal) {
                        domainPrincipalName = p.getName();
                    }
                }
            }
        }

        // All three values are required; a null Subject, a direct-only ALSI or a missing channel
        // or domain principal each end in the same generic LoginException without contacting
        // FTRESS.
        if (domainPrincipalName != null && channelCodePrincipalName != null && alsi != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("OpenIDCallbackHandler.logout : ChannelCodePrincipal name =" + channelCodePrincipalName);
                logger.debug("OpenIDCallbackHandler.logout : DomainPrincipal name =" + domainPrincipalName);
            }
            logger.debug("OpenIDCallbackHandler.logout : alsi is not null");
            cc = new ChannelCode();
            cc.setCode(channelCodePrincipalName);
            cc.setAllChannels(false);

            // Here the domain is set through setCode on an empty object, whereas getSession passes
            // the code to the constructor.
            domain = new SecurityDomain();
            domain.setCode(domainPrincipalName);
        } else {
            throw new LoginException("Exception during logout");
        }

        FtressServices ftressServices;
        try {
            // FtressServices errors are rethrown as a LoginException carrying only the message;
            // the cause is logged but not attached.
            ftressServices = new FtressServices(config.communicationMode);
            logger.debug("OpenIDCallbackHandler.logout : logout to ftress");
            ftressServices.logout(alsi, cc, domain, config.authenticatorEndPoint);
        } catch (FtressServicesException e) {
            logger.error("Exception during logout: ", e);
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * The Configuration constructor reports missing options as IllegalArgumentException, which is
     * unchecked and passes out of this method as is rather than as the declared LoginException.
     */
    public void setConfig(Map<String, ?> options) throws LoginException {
        this.config = new Configuration(options);
    }

    public String getSecurityDomain() {
        return securityDomain;
    }

    /**
     * The value is kept untrimmed; getSession trims it when checking and building the domain.
     */
    public void setSecurityDomain(String securityDomain) {
        this.securityDomain = securityDomain;
    }

    public String getHidAdminGroup() {
        return hidAdminGroup;
    }

    public void setHidAdminGroup(String hidAdminGroup) {
        this.hidAdminGroup = hidAdminGroup;
    }

    public String getAllowedGroupSuffix() {
        return allowedGroupSuffix;
    }

    /**
     * A null suffix disables the suffix rule; an empty suffix makes it repeat the exact match.
     */
    public void setAllowedGroupSuffix(String allowedGroupSuffix) {
        this.allowedGroupSuffix = allowedGroupSuffix;
    }

    /**
     * Module options read once by setConfig. PrincipalMapperClass, IndirectChannelCode and
     * SecurityDomains are always required, FtressIP and AuthenticatorEndPoint only in SOAP mode,
     * and the RMI settings are read but optional.
     */
    class Configuration {

        String principalMapperClassValue;
        String indirectChannelCodeValue;
        String communicationMode;
        String serverIP;
        String authenticatorEndPoint;
        
        String initialContextFactory;
        String providerURL;
        
        /**
         * Trimmed domain codes that getSession accepts; built from the comma-separated
         * SecurityDomains option.
         */
        List<String> supportedDomains;

        /**
         * Each option is cast to String, so a non-String value fails with a ClassCastException
         * instead of the missing-parameter message.
         */
        public Configuration(Map<String, ?> options) throws IllegalArgumentException {
            logger.debug("OpenIDCallbackHandler.getConfigParameters");

            Object value = options.get("PrincipalMapperClass");
            principalMapperClassValue = (String) value;
            if (null == principalMapperClassValue) {
                throw new IllegalArgumentException(
                        "Missing JAAS module configuration: 'PrincipalMapperClass' is a required parameter for Saml2LoginModule.");
            }
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "OpenIDCallbackHandler.getConfigParameters : PrincipalMapperClass from Conf Parameters ="
                                + principalMapperClassValue);
            }

            value = options.get("IndirectChannelCode");
            indirectChannelCodeValue = (String) value;
            if (null == indirectChannelCodeValue) {
                throw new IllegalArgumentException(
                        "Missing JAAS module configuration: 'IndirectChannelCode' is a required parameter for Saml2LoginModule.");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("OpenIDCallbackHandler.getConfigParameters : IndirectChannelCode from Conf Parameters ="
                        + indirectChannelCodeValue);
            }

            value = options.get("Mode");
            communicationMode = (String) value;
            if (logger.isDebugEnabled()) {
                logger.debug("OpenIDCallbackHandler.getRemoteParameters : Mode From Conf Parameters ="
                        + communicationMode);
            }
            // Mode defaults to SOAP, and it is compared case-insensitively below. A mode that is
            // neither SOAP nor RMI reads neither block, which leaves authenticatorEndPoint null
            // for FtressServices.
            if (communicationMode == null) {
                communicationMode = "SOAP";
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "OpenIDCallbackHandler.getRemoteParameters : Mode not specified, defaulting to ===>"
                                    + communicationMode);
                }
            }

            // FtressIP and AuthenticatorEndPoint parameters are read only in SOAP mode
            if (communicationMode.equalsIgnoreCase("SOAP")) {
                // mandatory when communicationMode is SOAP
                value = options.get("FtressIP");
                serverIP = (String) value;
                if (serverIP == null) {
                    throw new IllegalArgumentException(
                            "Missing JAAS module configuration: 'FtressIP' is a required parameter for mode 'SOAP'. ");

                }
                if (logger.isDebugEnabled()) {
                    logger.debug("OpenIDCallbackHandler.getRemoteParameters : FtressIP =" + serverIP);

                }

                value = options.get("AuthenticatorEndPoint");
                authenticatorEndPoint = (String) value;
                if (authenticatorEndPoint == null) {
                    throw new IllegalArgumentException(
                            "Missing JAAS module configuration: 'AuthenticatorEndPoint' is a required parameter for mode 'SOAP'.");

                }
                // FtressIP is prepended with no separator, so for FtressIP "A" and
                // AuthenticatorEndPoint "/B" the endpoint becomes "A/B"; any slash between them
                // must already be in one of the two values.
                authenticatorEndPoint = serverIP + authenticatorEndPoint;
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "OpenIDCallbackHandler.getRemoteParameters : AuthenticatorEndPoint From Conf Parameters ="
                                    + authenticatorEndPoint);

                }
            }

            // InitialContextFactory and ProviderURL are read in RMI mode
            else if (communicationMode.equalsIgnoreCase("RMI")) {
                // In RMI mode both values may be null, because nothing checks them, and
                // authenticatorEndPoint is never set.
                value = options.get("InitialContextFactory");
                initialContextFactory = (String) value;
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "OpenIDCallbackHandler.getRemoteParameters : InitialContextFactory from Conf Parameters ="
                                    + initialContextFactory);
                }
                value = options.get("ProviderURL");
                providerURL = (String) value;
                if (logger.isDebugEnabled()) {
                    logger.debug("OpenIDCallbackHandler.getRemoteParameters : ProviderURL from Conf Parameters ="
                            + providerURL);
                }
            }

            value = options.get("SecurityDomains");
            String supportedDomainsStr = (String) value;
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "OpenIDCallbackHandler.getConfigParameters : supportedDomains From Conf Parameters = "
                                + supportedDomainsStr);
            }
            // A missing or blank list fails the configuration, since getSession would otherwise
            // reject every domain.
            if (null == supportedDomainsStr || supportedDomainsStr.trim().length() <= 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "OpenIDCallbackHandler.getConfigParameters : supportedDomains not specified in the application policy "
                                    + supportedDomainsStr);
                }
                throw new IllegalArgumentException("SupportedDomains not specified in the application policy ");
            } else {
                // For Multiple Domains
                StringTokenizer tokenizer = new StringTokenizer(supportedDomainsStr, ",");
                supportedDomains = new ArrayList<String>();
                while (tokenizer.hasMoreTokens()) {
                    supportedDomains.add(tokenizer.nextToken().trim());
                }
            }
        }

        /**
         * Returns the live list built by the constructor, not a copy.
         */
        public List<String> getDomains() {
            return supportedDomains;
        }
    }


}
