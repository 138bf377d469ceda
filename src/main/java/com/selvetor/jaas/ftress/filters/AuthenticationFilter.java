/*
 * Guards web requests. init reads the filter's settings, loads the URL mapping into a static
 * Properties shared by every instance, and installs an FtressCompositePolicy as the JVM-wide
 * Policy. doFilter turns each request into an HTTP-method-plus-path key and passes listed URLs
 * straight through. For any other URL it gets a Subject in one of two ways: it runs a JAAS login
 * when an Authorization header is present, or it reads the Subject stored in an existing session.
 * It then runs the authorisation check on that Subject. init must complete before doFilter runs,
 * because doFilter relies on the fields and the mapping that init sets.
 */
package com.selvetor.jaas.ftress.filters;

import com.acti.jaas.authutil.AuthCAndAuthZUtil;
import com.acti.jaas.authutil.LoginExceptionUtil;
import com.acti.jaas.authutil.exceptions.AuthCAndAuthZException;
import com.acti.jaas.exceptions.JaasModuleException;
import com.acti.jaas.filters.exceptions.AuthServletFilterException;
import com.acti.jaas.ftress.authorisation.FtressCompositePolicy;
import com.acti.jaas.ftress.authorisation.FtressPolicy;
import com.selvetor.jaas.ftress.callbacks.OpenIDCallbackHandler;

import java.io.IOException;
import java.security.Policy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AuthenticationFilter implements Filter {

    private static Logger logger = Logger.getLogger("JLM");

    private static final String AUTHORIZATION_HEADER_VAR="Authorization";
    /**
     * Name of the session attribute that holds the authenticated Subject; doFilter writes it at
     * login and reads it back on later requests that carry no header.
     */
    private String sessionSubject;
    /**
     * Copied into the callback handler of every header login, together with the two group settings
     * below.
     */
    private String securityDomain = null;
    private String hidAdminGroup = null;
    private String allowedGroupSuffix = null;
    /**
     * Static, so all instances of this filter share one mapping, and each init call replaces it.
     */
    static Properties urlMappingProps = null;
    

    public AuthenticationFilter() {
        logger.debug("AuthenticationFilter");
    }

    public void destroy() {
        logger.debug("AuthenticationFilter.destroy");
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        
        logger.debug("AuthenticationFilter.init : Loading init parameters...");
        String fileName = filterConfig.getInitParameter("URLMappingFile");

        // Read from the servlet context's init parameters, not the filter's own, unlike the other
        // settings.
        sessionSubject = filterConfig.getServletContext().getInitParameter("SessionSubject");
        securityDomain = filterConfig.getInitParameter("SecurityDomain");
        hidAdminGroup = filterConfig.getInitParameter("HIDAdminGroup");
        allowedGroupSuffix = filterConfig.getInitParameter("AllowedGroupSuffix");

        if(logger.isDebugEnabled()) {
        logger.debug("AuthenticationFilter.init : sessionSubject ");
        logger.debug("AuthenticationFilter.init : urlMappingFile = " + fileName);
        logger.debug("AuthenticationFilter.init : securityDomain = " + securityDomain);
        logger.debug("AuthenticationFilter.init : HIDAdminGroup = " + hidAdminGroup);
        logger.debug("AuthenticationFilter.init : AllowedGroupSuffix = " + allowedGroupSuffix);
        }

        // Checks run in the order SessionSubject, SecurityDomain, URLMappingFile, and the first
        // missing value fails init. HIDAdminGroup and AllowedGroupSuffix are not checked, so they
        // may be null when passed on.
        if(sessionSubject == null || sessionSubject.equalsIgnoreCase("")){
            logger.error("AuthenticationFilter.init : SessionSubject : The Filter initialization parameter is not configured in web.xml");
            throw new ServletException("SessionSubject : The Filter initialization parameter is not configured in web.xml");
        }

        if(securityDomain == null || securityDomain.isEmpty()){
            logger.error("AuthenticationFilter.init : SecurityDomain : The Filter initialization parameter is not configured in web.xml");
            throw new ServletException("SecurityDomain : The Filter initialization parameter is not configured in web.xml");
        }

        if(fileName == null || fileName.equalsIgnoreCase("")){
            logger.error("AuthenticationFilter.init : URLMappingFile : The Filter initialization parameter is not configured in web.xml");
            throw new ServletException("URLMappingFile : The Filter initialization parameter is not configured in web.xml");
        }

        try{    
            logger.debug("AuthenticationFilter.init : Loading properties file for URL Mapping...");
            // A load failure is rethrown as a ServletException, so the filter does not start with
            // an empty mapping.
            urlMappingProps = AuthCAndAuthZUtil.loadMappingProperties(fileName);
        }catch(AuthCAndAuthZException ex){
            logger.error("AuthenticationFilter.init : AuthCAndAuthZException");
            logger.error("AuthenticationFilter.init : Stack trace : ", ex);
            throw new ServletException(ex);
        }

        // Policy.getPolicy returns the single Policy for the whole JVM, so this setup affects
        // every application in the process.
        Policy defaultPolicy = Policy.getPolicy();

        //CHECK IF A COMPOSITE POLICY IS ALREADY CONFIGURED
        if(!(defaultPolicy instanceof FtressCompositePolicy)) {
            // The installed policy is not this class loader's composite type, so a new composite
            // must be built around it.
            logger.debug("defaultPolicy instanceof FtressCompositePolicy = false");
            // A composite policy from another class loader: destroy it before replacing it
            if(defaultPolicy.getClass().getName().contains("FtressCompositePolicy")) {
                logger.info("Default policy contain FtressCompositePolicy --> replace policy");
                try{
                    logger.debug("invoke method destroy");
                    // Called by reflection because an instance loaded by another class loader
                    // cannot be cast to this loader's FtressCompositePolicy. A failure here is
                    // only logged, and setup continues.
                    defaultPolicy.getClass().getMethod("destroy").invoke(defaultPolicy);
                }catch (Exception e) {
                    logger.error("Error when destroy old policy: " + e);
                }
                // Re-reads the installed policy after destroy, so whatever is current at that
                // point becomes the fallback wrapped below.
                defaultPolicy = Policy.getPolicy();
                logger.info("defaultPolicy = " + defaultPolicy);
            }
            logger.debug("FtressPermission.permitted : Default policy doesn't contain FtressCompositePolicy");            
            FtressPolicy targetPolicy = null;
            try {
                // A failure here becomes an ExceptionInInitializerError, which is an Error and not
                // a ServletException.
                targetPolicy = new FtressPolicy();
            } catch (JaasModuleException ex) {
               throw new ExceptionInInitializerError(ex);
            }
            
            // The list order puts the Ftress policy ahead of the policy that was installed before.
            List<Policy> policies = new ArrayList<>(2);
            policies.add(targetPolicy);
            policies.add(defaultPolicy);

            FtressCompositePolicy compositePolicy = new FtressCompositePolicy(policies);
            logger.debug("FtressPermission.permitted : Setting FtressCompositePolicy as policy for VM");
            // Later init calls in the same class loader then pass the instanceof test and leave
            // this policy in place.
            Policy.setPolicy(compositePolicy);
        }else{
            // Nothing to install, because the composite is already this loader's own type.
            logger.debug("defaultPolicy is instanceof FtressCompositePolicy");
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        logger.debug("AuthenticationFilter.doFilter");
        // The casts assume HTTP traffic, so a non-HTTP request fails here with a
        // ClassCastException.
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;        

        OpenIDCallbackHandler callbackHandler = null;
        HttpSession httpSession = null;
        Subject subject = null;

        // Builds the lookup key from the method and the path after the context. Example: context
        // "/app", URI "/app/api/users", GET gives indexCtxt 0+4=4, contextlessUrl "/api/users" and
        // the key "GET/api/users". With an empty context path, indexOf returns 0 and the whole URI
        // is kept.
        String fullUrl = req.getRequestURI();
        int ctxtLength = req.getContextPath().length();
        int indexCtxt = fullUrl.indexOf(req.getContextPath()) + ctxtLength;
        String contextlessUrl = fullUrl.substring(indexCtxt);          
        String httpMethod = req.getMethod();
        String urlToVerify = httpMethod + contextlessUrl;

        // Listed URLs skip both authentication and authorisation.
        if(AuthCAndAuthZUtil.isAllowed(urlMappingProps, urlToVerify)){
            logger.debug("AuthenticationFilter.doFilter: ALLOW " + urlToVerify);
            chain.doFilter(request, response);
            return;
        }

        // The realm is the first path segment after the context. Example: with "/app/api/users",
        // indexCtxt is 4, the next slash after index 5 is at 8, and realm becomes "api". For
        // "/app/api", which has no later slash, realm stays "".
        String realm = "";
        if((indexCtxt + 1) < fullUrl.length()) {
            int nextSlash = fullUrl.indexOf('/', indexCtxt + 1);
            if (nextSlash != -1) {
                realm = fullUrl.substring(indexCtxt + 1, nextSlash);
            }
        }

        if(logger.isDebugEnabled()) {
        logger.debug("AuthenticationFilter.doFilter : The requested URL = " + contextlessUrl);
        logger.debug("AuthenticationFilter.doFilter : Http Method is  " + req.getMethod());
        }               
       // Only the presence of the header is tested here; its value is read, if at all, by the
       // callback handler.
       boolean isAuthorizationHeaderPresent = false;
       
       if(req.getHeader(AUTHORIZATION_HEADER_VAR) != null )
       {
           isAuthorizationHeaderPresent = true;
       }

        if(isAuthorizationHeaderPresent) {
            /*
            If an OpenID Bearer Token is passed in the Header, the callback handler performs 
            the Bearer Token validation
            */
            logger.debug("AuthenticationFilter.doFilter : The HttpServletRequest contains an OpenID Bearer Token");
            logger.debug("AuthenticationFilter.doFilter : Passing HttpServletRequest to OpenIDCallbackHandler");
            // Every request with a header logs in again from a fresh Subject, even when its
            // session already holds one.
            subject = new Subject();

            try{
                logger.debug("AuthenticationFilter.doFilter : Calling AuthCAndAuthZUtil.authenticationCheck...");
                // The handler receives the whole request, the security domain and the group
                // settings.
                callbackHandler = new OpenIDCallbackHandler(req);
                // add security domain name to callback handler
                callbackHandler.setSecurityDomain(securityDomain);
                callbackHandler.setHidAdminGroup(hidAdminGroup);
                callbackHandler.setAllowedGroupSuffix(allowedGroupSuffix);
                // Runs the JAAS login under the configuration name "SamlLoginModule". A failed
                // login surfaces as the LoginException handled below.
                AuthCAndAuthZUtil.authenticationCheck("SamlLoginModule", subject, callbackHandler);
                // A login that returns without principals still counts as failure: it throws code
                // 20015, which the first catch below reports.
                if(subject.getPrincipals().isEmpty()){
                    JaasModuleException ex =  new JaasModuleException();
                    ex.setReason("Authentication failed as Principals are not associated with the subject");
                    ex.setErrorCode(20015);
                    ex.setAction("Contact Administator");
                    throw ex;
                }
                logger.debug("AuthenticationFilter.doFilter : Initalizing client session ");
                // A session is created only after authentication succeeds, and its id is renewed so
                // that an id the client brought in is not the one authenticated; the Subject then goes
                // through the authorisation check below.
                httpSession = req.getSession(true);
                req.changeSessionId();

                logger.debug("AuthenticationFilter.doFilter : Setting subject in client session");
                // Storing the Subject under the configured name lets later requests without a
                // header find it in the session branch below.
                httpSession.setAttribute(sessionSubject, subject);
            
            }catch (JaasModuleException ex) {
                // The response is 401 with the error code and a fixed "Internal server error"
                // description, and the filter chain is never called.
                AuthServletFilterException filterEx = new AuthServletFilterException(ex);
                filterEx.setReason(ex.getReason());
                filterEx.setAction(ex.getAction());
                filterEx.setErrorCode(ex.getErrorCode()); 
                logger.error("AuthenticationFilter.doFilter : Reason = " + ex.getReason());
                logger.error("AuthenticationFilter.doFilter : ErrorCode = " + ex.getErrorCode());
                logger.error("AuthenticationFilter.doFilter : Stack trace : ", filterEx);
                res.setHeader("WWW-Authenticate", "Bearer realm=\"" + realm + "\",error=\""
                            + ex.getErrorCode() + "\",error_description=\"Internal server error\"");
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            } catch (LoginException ex) {
                AuthServletFilterException filterEx = new AuthServletFilterException(ex);
                // 10000 stays the code whenever the extracted code is not numeric; that includes
                // null, because Integer.parseInt also throws NumberFormatException on null.
                int errorCode = 10000;
                try{
                    errorCode = Integer.parseInt(LoginExceptionUtil.getLoginExceptionErrorCode(ex));
                }catch(NumberFormatException ex1){
                }
                // This message is placed directly in the WWW-Authenticate header below.
                String errorMsg = LoginExceptionUtil.getLoginExceptionErrorMsg(ex);
                filterEx.setReason(errorMsg);
                filterEx.setAction(null);
                filterEx.setErrorCode(errorCode);
                // The reason itself is logged only at debug level; the code and stack trace are
                // logged at error.
                logger.error("AuthenticationFilter.doFilter : Error in JAAS login - enable debug for detailed message");
                logger.debug("AuthenticationFilter.doFilter : Reason = " + filterEx.getReason());
                logger.error("AuthenticationFilter.doFilter : ErrorCode = " + filterEx.getErrorCode());
                logger.error("AuthenticationFilter.doFilter : Stack trace : ", filterEx);
                res.setHeader("WWW-Authenticate", "Bearer realm=\"" + realm + "\",error=\""
                            + errorCode + "\",error_description=\"" + errorMsg + "\""); 
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;              
            }                  
        }else {
            /*
             If the HttpServletRequest does not contain an OpenID Bearer Token, the Filter looks for an
             existing session. If a session exists and a subject is already present in the session, do the
             JAAS authorization check.
             */
            logger.debug("AuthenticationFilter.doFilter : Retrieving already existing session...");            
            // Passing false means a session is never created here; a missing session leaves
            // httpSession null.
            httpSession = req.getSession(false);
            if(httpSession != null ){
                logger.debug("AuthenticationFilter.doFilter : Valid session exist. Retrieving subject from session");
                // If the attribute is absent the Subject is null, and the request falls through to
                // the 401 branch.
                subject = (Subject)httpSession.getAttribute(sessionSubject);
            }
        }        
        // Reached after a fresh login and also when a session Subject is reused, so both paths
        // meet the same authorisation rule.
        if(httpSession != null && subject != null) {
            if(logger.isDebugEnabled()) {
            logger.debug("AuthenticationFilter.doFilter : Subject already in session");
            }
            try{
                //call authorisation module
                logger.debug("AuthenticationFilter.doFilter : Check if user authorized to access URL...");
                // Checks the same method-plus-path key against the mapping for this Subject, and
                // signals a denial by throwing AuthCAndAuthZException.
                AuthCAndAuthZUtil.authorisationCheck(urlMappingProps, urlToVerify, subject,null, false);
                if(logger.isDebugEnabled()) {
                logger.debug("AuthenticationFilter.doFilter : Granted Access");
                logger.debug("AuthenticationFilter.doFilter : forward URL = " + contextlessUrl);
                }
                //context will continue.
                chain.doFilter(request, response);
            }catch(AuthCAndAuthZException ex){
                // A denied but authenticated user gets 403 with no WWW-Authenticate header, unlike
                // the 401 responses.
                AuthServletFilterException filterEx = new AuthServletFilterException(ex);
                filterEx.setReason(ex.getReason());
                filterEx.setAction(ex.getAction());
                filterEx.setErrorCode(ex.getErrorCode());
                logger.error("AuthenticationFilter.doFilter : Reason = " + ex.getReason());
                logger.error("AuthenticationFilter.doFilter : ErrorCode = " + ex.getErrorCode());
                logger.error("AuthenticationFilter.doFilter : Stack trace : ", filterEx);
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } else {
            // Neither a header nor a session Subject exists, so the request is refused with 401
            // and the realm found from the path.
            res.setHeader("WWW-Authenticate", "Bearer realm=\"" + realm + "\",error_description=" +
                        "\"Access token not provided\"");
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
    	}
    }
}
