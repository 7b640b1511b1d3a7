package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.config.RecoveryConfigValue;
import com.inet.error.ServiceUnavailableException;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.DisabledNtlmServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * The {@link LoginManager} handle which authentication methods are enabled for
 * the login.
 *
 */
public class LoginManager {

    private static final RecoveryConfigValue<Boolean> allowNewUser;

    private static final RecoveryConfigValue<HashMap<String, String>[]> authenticationSettings;

    private static List<AuthenticationDescription> applicationDescriptions;

    private static List<AuthenticationDescription> proxyApplicationDescriptions;

    private static List<AuthenticationDescription> webDescriptions;

    private static List<AuthenticationDescription> proxyWebDescriptions;

    private static List<AuthenticationProvider> providers;

    /**
     * null means no guest entry is configured.
     */
    private static String guestAccountName;

    private static RegistrationMode registrationMode;

    /**
     * Ability of a user to create a new account or change the password
     */
    private enum RegistrationMode
    {
        /** users can neither create a new account nor change the password **/
        No,
        /** changing the password is allowed, but no new accounts can be created **/
        Available,
        /** users can create a new account **/
        CreateNewUser
    }

    /**
     * The key for the web user in the session.
     */
    public static final String WEB_USER_INFO = "WebUserInfo";

    /**
     * The key for the sign up mode in the session of the current user.
     */
    private static final String ADD_SIGN_UP_STATE = "SignUp.State";

    /**
     * Marker in the session that the user logged out.
     */
    private static final String LOGOUT_INFO = "Logout.timestamp";

    /**
     * The cookie name is this prefix plus the local port.
     */
    private static final String AUTHENTICATION_DESCRIPTION_COOKIE = "AUTHENTICATION_DESCRIPTION_COOKIE";

    /**
     * Create a new Instance.
     */
    LoginManager() {
        super();
    }

    /**
     * Register the listeners that reload the {@link AuthenticationProvider} on changes.
     */
    static {
        // Every change of the registered extensions rebuilds all lists.
        DynamicExtensionManager.getInstance().registerListener(AuthenticationProvider.class, (eventType) -> loadProviders());
        // Used only for its change callback. setValue does not call super, so this object keeps no
        // value.
        new RecoveryConfigValue<String>(ConfigKey.MASTER_PASSWORD) {
            @Override
            protected void setValue(String strValue) throws IllegalArgumentException
            {
                loadProviders();
            }
        };
        allowNewUser = new RecoveryConfigValue<>(ConfigKey.AUTHENTICATION_ALLOW_NEW_USER);
        authenticationSettings = new RecoveryConfigValue<HashMap<String, String>[]>( //
                ConfigKey.AUTHENTICATION_SETTINGS) //
        {
            @Override
            protected void setValue(@Nullable String strValue) throws IllegalArgumentException
            {
                // The new value must be stored first, so that loadProviders reads it.
                super.setValue(strValue);
                loadProviders();
            }
        };
        // Until the first load nobody may register or change the password.
        registrationMode = RegistrationMode.No;
    }

    /**
     * Load all available {@link AuthenticationProvider}.
     */
    private static void loadProviders() {
        final DynamicExtensionManager extManager = DynamicExtensionManager.getInstance();
        // The callbacks set up in the static block can run before authenticationSettings is
        // assigned, and loading is also skipped outside the INIT state of the plugin manager. When
        // skipped, the previous lists stay in place (null before the first load), so ensureLoaded
        // tries again on the next call.
        if (authenticationSettings == null
                || ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            return;
        }

        List<AuthenticationProvider> allProviders = extManager.get(AuthenticationProvider.class);
        // Ascending priority. Lookups by name and the fallback for system take the first match, so
        // a lower value wins; the output order still follows the configuration.
        Collections.sort(allProviders, new Comparator<AuthenticationProvider>() {
            private int comparePriority(AuthenticationProvider p1, AuthenticationProvider p2)
            {
                return p1.getPriority() - p2.getPriority();
            }

            @Override
            public int compare(AuthenticationProvider p1, AuthenticationProvider p2)
            {
                return comparePriority(p1, p2);
            }
        });
        String newGuestAccountName = null;
        RegistrationMode newUserCanRegister = RegistrationMode.No;
        List<AuthenticationDescription> newDescriptions = new ArrayList<>();
        List<AuthenticationDescription> newWebDescriptions = new ArrayList<>();
        List<AuthenticationDescription> newProxyDescriptions = new ArrayList<>();
        List<AuthenticationDescription> newProxyWebDescriptions = new ArrayList<>();
        List<AuthenticationProvider> newProviders = new ArrayList<>();
        // Entries are handled in configured order, which becomes the order of providers and of all
        // four description lists.
        for (HashMap<String, String> config : authenticationSettings.get()) {
            AuthenticationProvider authProvider = null;
            String providerName = config.get("provider");
            // A system entry is matched by logintype. Failing that, the first system provider with
            // an application description is used.
            if ("system".equals(providerName)) {
                // for system we search always the correct instance,
                // thereby the system configuration will consist logintype
                String loginType = config.get("logintype");
                for (AuthenticationProvider loginProvider : allProviders) {
                    if (loginProvider instanceof SystemAuthenticationProvider && Objects.equals(loginType, loginProvider.name())) {
                        authProvider = loginProvider;
                        break;
                    }
                }
                if (authProvider == null) {
                    // fall back to first active system provider
                    for (AuthenticationProvider loginProvider : allProviders) {
                        if (loginProvider instanceof SystemAuthenticationProvider) {
                            // check if the provider support the os
                            AuthenticationDescription info = loginProvider.getAuthenticationDescription(config, true,
                                    false);
                            if (info != null) {
                                authProvider = loginProvider;
                                break;
                            }
                        }
                    }
                }
            } else if ("guest".equals(providerName)) {
                // An empty guest name falls back to "guest". Guest is not added to the providers
                // or the description lists.
                newGuestAccountName = config.get("guest.username");
                if (StringFunctions.isEmpty(newGuestAccountName)) {
                    newGuestAccountName = "guest";
                }
                // the guest is not a provider
                continue;
            } else {
                for (AuthenticationProvider loginProvider : allProviders) {
                    if (Objects.equals(providerName, loginProvider.name())) {
                        authProvider = loginProvider;
                        break;
                    }
                }
                if ("product".equals(providerName)) {
                    String canCreateUser = config.get("userCanRegister");
                    // A missing key gives CreateNewUser. Any present value other than "true"
                    // (ignoring case) gives Available, e.g. "false" or "yes". If several "product"
                    // entries exist, the last one decides.
                    newUserCanRegister = canCreateUser != null && !Boolean.parseBoolean(canCreateUser) //
                            ? RegistrationMode.Available //
                            : RegistrationMode.CreateNewUser;
                }
            }
            // An unknown provider name leaves the entry out. A found provider is listed even when
            // all four descriptions are null.
            if (authProvider != null) {
                newProviders.add(authProvider);
                // The flags are (application, proxy): the four calls fill the application, web,
                // proxy application and proxy web lists.
                AuthenticationDescription info = authProvider.getAuthenticationDescription(config, true, false);
                if (info != null) {
                    newDescriptions.add(info);
                }
                info = authProvider.getAuthenticationDescription(config, false, false);
                if (info != null) {
                    newWebDescriptions.add(info);
                }
                info = authProvider.getAuthenticationDescription(config, true, true);
                if (info != null) {
                    newProxyDescriptions.add(info);
                }
                info = authProvider.getAuthenticationDescription(config, false, true);
                if (info != null) {
                    newProxyWebDescriptions.add(info);
                }
            }
        }
        // The lists are built locally and published only after the loop, so readers never see a
        // list while it is being filled.
        guestAccountName = newGuestAccountName;
        registrationMode = newUserCanRegister;
        applicationDescriptions = Collections.unmodifiableList(newDescriptions);
        proxyApplicationDescriptions = Collections.unmodifiableList(newProxyDescriptions);
        webDescriptions = Collections.unmodifiableList(newWebDescriptions);
        proxyWebDescriptions = Collections.unmodifiableList(newProxyWebDescriptions);
        providers = Collections.unmodifiableList(newProviders);
    }

    /**
     * Make sure the providers are loaded.
     */
    private static void ensureLoaded() {
        if (providers == null) {
            loadProviders();
            // The accessor is installed on every call that finds providers null, including calls
            // where loading was skipped.
            LoginApiAccessor.setInstance(new SignUpApiAccessor());
        }
    }

    /**
     * This list contains all active providers. The ordering is the same as
     * {@link #getAuthenticationDescriptions(HttpServletRequest)}.
     *
     * @return the providers
     */
    @Nonnull
    public static List<AuthenticationProvider> getProviders() {
        ensureLoaded();
        return providers;
    }

    /**
     * Returns <code>true</code> if a guest account exists
     *
     * @return true a guest account exists
     */
    public static boolean isGuestAccount() {
        ensureLoaded();
        return guestAccountName != null;
    }

    /**
     * Returns the name of the guest account
     *
     * @return name of the guest account or <code>null</code> if no guest
     *         account exists
     */
    public static String getGuestAccountName() {
        ensureLoaded();
        return guestAccountName;
    }

    /**
     * Determine if a user can create a new account
     *
     * @return true, if the user can create a new account
     */
    public static boolean isUserCanRegister() {
        ensureLoaded();
        // A disabled setting overrides every provider.
        if (!allowNewUser.get().booleanValue()) {
            // explicit disabled
            return false;
        }
        int applicationActive = 0;
        // master and guest never count. product is skipped unless the mode is CreateNewUser, and
        // in that mode the method returns true anyway. So the counter only counts the other web
        // providers.
        for (AuthenticationDescription info : webDescriptions) {
            // there are more authentication providers than the default ones
            if ("master".equalsIgnoreCase(info.getName()) || "guest".equalsIgnoreCase(info.getName())
                    || "product".equalsIgnoreCase(info.getName())
                            && registrationMode != RegistrationMode.CreateNewUser) {
                // this are no user based providers
                continue;
            }
            applicationActive++;
        }

        // A user can create it's account if we have a provider to create a user account
        if (registrationMode == RegistrationMode.CreateNewUser) {
            return true;
        }
        return applicationActive > 0;
    }

    /**
     * Determine if a user can edit the profil
     *
     * @return true, if the user can edit the profil
     */
    public static boolean isUserCanChangePassword() {
        ensureLoaded();
        // Both Available and CreateNewUser allow a password change.
        return registrationMode != RegistrationMode.No;
    }

    /**
     * Check if a request is a request do not need a session cookie to match the shown content. Usual a header field
     * called Accept is in that case set.
     *
     * @param request the request
     * @return true, if is a request that can handle a pure request
     */
    public static boolean isApplicationRequest(@Nonnull HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        if (accept == null) {
            // no accept type is not handled as HTML page
            return true;
        }
        if (accept.contains("application/json")) {
            // an api request
            return true;
        }
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null && userAgent.startsWith("Java/")) {
            // a request from a Java client
            return true;
        }
        if (accept.contains("text/html")) {
            return false;
        }
        if (accept.endsWith("*/*") && userAgent != null && userAgent.contains("MSIE")
                && userAgent.contains("Trident")) {
            // a page request from Internet Explorer
            return false;
        }
        return true;
    }

    /**
     * Remove a login. The user remains on the session.
     *
     * @param request request If null the session will be handled as session is
     *            handle in thread not attached to a request
     * @param response response the servlet response, if null no cookie will be reset
     */
    public static void userLoggedOut(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) {
        SecurityEventLog.UserLogout.log();
        final HttpSession session;
        // Without a request the session comes from SessionStore.
        if (request != null) {
            session = request.getSession(false);
        } else {
            session = SessionStore.getHttpSession();
        }
        if (session == null) {
            return;
        }
        session.removeAttribute(LoginManager.WEB_USER_INFO);
        session.removeAttribute(LoginManager.ADD_SIGN_UP_STATE);
        // With this marker and no stored login, initHttpRequest only handles a new NTLM handshake
        // and does not create a login on its own. forceLoginWithProcessor removes it.
        session.setAttribute(LOGOUT_INFO, Boolean.TRUE);
        if (response != null) {
            // An empty name deletes the authentication description cookie.
            setAuthenticationDescriptionCookie("", request, response);
        }
    }

    /**
     * Makes sure that the user is logged in correctly.
     *
     * @param req the current request
     * @param res the current response
     * @return if the processing can be continued with the filter chain
     */
    public static boolean initHttpRequest(HttpServletRequest req, HttpServletResponse res) {
        try {
            // on ajax calls no HTTP Session creation is allowed but not have to
            HttpSession session = req.getSession(false);
            boolean force = false;
            LoginProcessor loginProcessor = null;
            if (session != null) {
                Object webinfo = getSessionLoginObject(session);
                if (webinfo instanceof LoginProcessor) {
                    loginProcessor = (LoginProcessor) webinfo;
                    // A guest login is not activated on the thread for URIs without "/public".
                    if (loginProcessor.getUserAccountType() == UserAccountType.Guest && !req.getRequestURI().contains("/public")) {
                        // area where the Guest account is possible without redirecting the user to the login
                        return true;
                    }
                    if (loginProcessor instanceof ServletLoginProcessor) {
                        ((ServletLoginProcessor) loginProcessor).setRequest(req);
                    }
                    // True when the stored login has an account. The request is then activated and
                    // handles only a possible NTLM handshake.
                    force = activateLogin(loginProcessor);
                } else if (session.getAttribute(LOGOUT_INFO) != null) {
                    // user may logged out, check if the current request transfer a valid login again
                    return transferNtlmLogin(req.getHeader("Authorization"), req, res);
                }
            }
            // A running sign-up replaces any stored login and clears force. Its processor then
            // takes the login transfer without becoming the session user.
            SignUpState signUpState = getSignUpState(req);
            if (signUpState != null) {
                loginProcessor = signUpState.processor;
                force = false;
            }

            String authorizationHeader = req.getHeader("Authorization");
            if (force) {
                // the user is already logged in, only a new NTLM handshake must be handled
                return transferNtlmLogin(authorizationHeader, req, res);
            }

            // The user is not logged in => initialize the current user account
            if (loginProcessor == null) {
                loginProcessor = createLoginProcessor(authorizationHeader, req, res, isApplicationRequest(req));
            }
            if (loginProcessor instanceof RemoteLoginProcessor) {
                // Data is transferred while the client sends credentials, or while no login exists
                // yet.
                if (authorizationHeader != null || loginProcessor.getLoginID() == null) {
                    // we are in a login process => transfer login
                    RemoteLoginProcessor remoteLoginProcessor = (RemoteLoginProcessor) loginProcessor;
                    // Creates the session if missing, so the processor can be stored after the
                    // transfer.
                    req.getSession(); // make sure the session is not expired
                    if (shouldDisableNtlm(req, getAuthenticationDescriptions(req).size())) {
                        res = new DisabledNtlmServletResponse(res);
                    }
                    // On false the handshake needs another round trip. The processor is stored so
                    // the next request continues it, and the filter chain stops.
                    if (!remoteLoginProcessor.transferClientLoginData(req, res)) {
                        storeLoginProcessor(req, loginProcessor);
                        // we need an extra login call
                        return false;
                    }
                    // The method is remembered only after a successful login.
                    if (loginProcessor.getLoginID() != null) {
                        // successful login
                        AuthenticationDescription authDesc = loginProcessor.getAuthenticationDescription();
                        if (authDesc != null) {
                            setAuthenticationDescriptionCookie(authDesc.getName(), req, res);
                        }
                    }
                }
            }
            if (loginProcessor == null) {
                return true;
            }

            if (signUpState != null) {
                // we are in sign up mode, this don't means a login attempt
                return true;
            }

            try {
                activateLogin(loginProcessor);
                return true;
            } catch (ClientMessageException e) {
                if (!"/login/windows".equals(req.getServletPath())) {
                    // we don't like to fire a login dialog
                    throw e;
                }
                // avoid sending a login page, that has no chance to get use
                HttpServletResponse response = res;
                // 401 is set on the innermost response. The error page gets a wrapper whose
                // setStatus does nothing, so the error handler cannot replace the 401.
                while (response instanceof HttpServletResponseWrapper) {
                    response = (HttpServletResponse) ((HttpServletResponseWrapper) response).getResponse();
                }
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ServletErrorHandler.sendErrorPage(req, new HttpServletResponseWrapper(response) {
                    @Override
                    public void setStatus(int sc)
                    {
                        // keep the status set before
                    }
                }, e);
            }
        } catch (Exception e) {
            // Any other failure is logged, and the request still continues down the filter chain.
            LoginProcessor.LOGGER.error(e);
            return true;
        }
        // Reached only after the error page for /login/windows has been sent.
        return false;
    }

    /**
     * This method should only be called by filter. This method transfer the Ntlm authentication to the client without
     * storing the transfer as session data in the session. This method don't activate the user.
     *
     * @param authorizationHeader the complete authorization header
     * @param req servlet request
     * @param res servlet response
     * @return true if the processing can be continued with filter chain.
     */
    private static boolean transferNtlmLogin(String authorizationHeader, @Nonnull HttpServletRequest req,
            @Nonnull HttpServletResponse res) {
        if (authorizationHeader != null && authorizationHeader.startsWith("NTLM ")) {
            // Only an NTLM header on a POST with an empty body is transferred; every other request
            // continues unchanged.
            if ("POST".equals(req.getMethod()) && req.getContentLength() == 0) {
                for (AuthenticationDescription authDesc : getAuthenticationDescriptions(req)) {
                    try {
                        LoginProcessor loginProcessor = authDesc.getProvider()
                                .createLoginProcessor(authDesc, authorizationHeader, req, true);
                        if (loginProcessor instanceof RemoteLoginProcessor) {
                            RemoteLoginProcessor remoteLoginProcessor = (RemoteLoginProcessor) loginProcessor;
                            // The first description that yields a RemoteLoginProcessor decides the
                            // result. A provider that throws a RuntimeException is skipped.
                            return remoteLoginProcessor.transferClientLoginData(req, res);
                        }
                    } catch (RuntimeException e) {
                        // ignored, try the next authentication
                    }
                }
            }
        }
        return true;
    }

    /**
     * Activate the user account of the login stored in the session.
     *
     * @param currentSession the session
     */
    public static void initUserAccount(@Nonnull HttpSession currentSession) {
        Object webinfo = getSessionLoginObject(currentSession);
        if (webinfo instanceof LoginProcessor) {
            activateLogin((LoginProcessor) webinfo);
        }
    }

    private static Object getSessionLoginObject(@Nonnull HttpSession currentSession) {
        return currentSession.getAttribute(WEB_USER_INFO);
    }

    /**
     * Initialize a thread with the permissions of the login.
     *
     * @param loginProcessor the login
     * @return true, if we are in a valid account
     */
    private static boolean activateLogin(@Nonnull LoginProcessor loginProcessor) {
        GUID userAccountID = loginProcessor.getUserAccountID();
        if (userAccountID != null) {
            // Wrapped once; an already wrapped processor is not wrapped again.
            if (loginProcessor instanceof RemoteLoginProcessor && !(loginProcessor instanceof WrappedRemoteLoginProcessor)) {
                loginProcessor = new WrappedRemoteLoginProcessor((RemoteLoginProcessor) loginProcessor);
            }
            LoginProcessor.setCurrent(loginProcessor);
            UserManager.getInstance().setCurrentUserAccountID(userAccountID);
            return true;
        }
        return false;
    }

    /**
     * Force to create a new login and store it into web session.
     *
     * @param authInfo authentication information the authorization header from the request. Set to null for logout
     * @param req servlet request
     * @param res response response
     * @param isApplicationCall true if the request is not expect a browser as host
     * @return the new {@link LoginProcessor} or null
     */
    public static LoginProcessor createLoginProcessor(@Nullable String authInfo, @Nonnull HttpServletRequest req, HttpServletResponse res, boolean isApplicationCall) {
        // Descriptions are tried in configured order. The first processor with an account is
        // stored and returned. Without an account, a non-Basic request returns the first non-null
        // processor unstored. A Basic request keeps the first such processor and goes on, so that
        // a later provider can still accept the credentials.
        boolean basic = authInfo != null && authInfo.startsWith("Basic ");
        LoginProcessor basicProcessor = null;
        RuntimeException exc = null;
        for (AuthenticationDescription authDesc : getAuthenticationDescriptions(req)) {
            try {
                LoginProcessor loginProcessor = authDesc.getProvider().createLoginProcessor(authDesc, authInfo, req, isApplicationCall);
                if (loginProcessor != null) {
                    if (loginProcessor.getUserAccountID() != null) {
                        storeLoginProcessor(req, loginProcessor);
                        setAuthenticationDescriptionCookie(authDesc.getName(), req, res);
                        return loginProcessor;
                    }
                    // if no login, we handle basic logins special to avoid login windows
                    if (basic) {
                        if (basicProcessor == null) {
                            basicProcessor = loginProcessor;
                        }
                        continue;
                    }
                    return loginProcessor;
                }
            } catch (ClientMessageException e) {
                // Messages meant for the client stop the search at once instead of trying the
                // remaining providers.
                throw e;
            } catch (RuntimeException e) {
                exc = e;
            }
        }
        // Any other RuntimeException is thrown only when no Basic processor with a login ID is
        // left; the last one caught wins. When that exception is thrown, the failed login is not
        // logged.
        if (basicProcessor == null || basicProcessor.getLoginID() == null) {
            if (exc != null) {
                throw exc;
            }
            if (basic) {
                String[] userAndPassword = BasicLoginProcessor.parseCredentials(authInfo);
                SecurityEventLog.LoginFailed.log(userAndPassword == null ? null : userAndPassword[0]);
            }
        }
        return basicProcessor;
    }

    /**
     * Store the name of an AuthenticationProvider in a cookie that should be used for the next login try.
     *
     * @param name name of the authentication description, empty to remove the cookie
     * @param request servlet request
     * @param response servlet response
     */
    public static void setAuthenticationDescriptionCookie(@Nonnull String name, @Nonnull HttpServletRequest request,
                                                          @Nonnull HttpServletResponse response) {
        // Cookies do not separate ports, so the local port is added to the name. This keeps
        // servers on different ports of one host apart.
        Cookie cookie = new Cookie(AUTHENTICATION_DESCRIPTION_COOKIE + request.getLocalPort(), name);
        cookie.setHttpOnly(true);
        cookie.setPath("/"); //$NON-NLS-1$
        // Max age 0 makes the browser delete the cookie; -1 keeps it for the browser session.
        cookie.setMaxAge(StringFunctions.isEmpty(name) ? 0 : -1);
        response.addCookie(cookie);
    }

    /**
     * Get the available authentication methods for the given request.
     *
     * @param request the request to define how the login will be send back.
     * @return the authentication methods.
     */
    public static List<AuthenticationDescription> getAuthenticationDescriptions(@Nonnull HttpServletRequest request) {
        ensureLoaded();
        boolean application = isApplicationRequest(request);
        boolean proxy = ProxyHttpServletRequest.isProxyRequest(request);
        // Application and proxy flags pick one of the four lists built by loadProviders.
        return application ? (proxy ? proxyApplicationDescriptions : applicationDescriptions) : (proxy ? proxyWebDescriptions : webDescriptions);
    }

    /**
     * Gets a representation of all active {@link AuthenticationProvider} this method don't consider if the current
     * url could open this method.
     *
     * @return all active {@link AuthenticationProvider}
     */
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions() {
        ensureLoaded();
        // Only the direct web list, whatever the current request is.
        return webDescriptions;
    }

    /**
     * Method to force creating and activating a login in the given request.
     *
     * @param request the request
     * @param response the response
     * @return true if the user was activated
     */
    public static boolean forceLogin(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) {
        // First if there is a logged in user then reuse this login
        LoginProcessor current = LoginProcessor.getCurrent();
        // A login already bound to this thread is reused before any method is chosen.
        if (current != null) {
            return forceLoginWithProcessor(current, request, response);
        }

        // in a new session force the user to login,
        // so we need to know how the user want to login
        List<AuthenticationDescription> authList = getAuthenticationDescriptions(request);
        // No login method for this kind of request: 403.
        if (authList.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        // reuse the authentication of the last login that is stored in the cookie
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            String cookieName = AUTHENTICATION_DESCRIPTION_COOKIE + request.getLocalPort();
            // A cookie naming a method that is not offered for this request gives 401, without
            // falling back to the other methods.
            for (Cookie cookie : cookies) {
                if (Objects.equals(cookieName, cookie.getName())) {
                    String descriptionName = cookie.getValue();
                    for (AuthenticationDescription authDesc : authList) {
                        if (Objects.equals(descriptionName, authDesc.getName())) {
                            return forceLogin(authDesc, request, response);
                        }
                    }
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            }
        }

        // The dialog is shown only to browser requests when the remotegui plugin is loaded, and
        // when there is a choice or the single method supports only Basic.
        if (!isApplicationRequest(request) //
                && ServerPluginManager.getInstance().isPluginLoaded("remotegui") //
                && (authList.size() > 1 //
                        || authList.get(0).getBasicSupport() == AuthenticationDescription.BasicSupport.Only //
        )) {
            // show the login dialog
            try {
                PluginDispatcherServlet.forward("/login/", request, response);
            } catch (Exception exc) {
                if (!ServletErrorHandler.isClientAbort(exc)) {
                    LoginProcessor.LOGGER.debug(exc);
                }
            }
            // login needs to do more stuff
            return false;
        }

        // We have not multiple possible login methods or application requests
        // => use the first method.
        AuthenticationDescription desc = authList.get(0);
        if (shouldDisableNtlm(request, authList.size())) {
            response = new DisabledNtlmServletResponse(response);
        }
        return forceLogin(desc, request, response);
    }

    /**
     * Check to ignore NTLM login.
     *
     * @param request request
     * @param authListSize number of available logins
     * @return true to disable NTLM login
     */
    private static boolean shouldDisableNtlm(HttpServletRequest request, int authListSize) {
        // login=windows keeps NTLM, and login=true or an empty login= disables it. Any other value
        // or no parameter falls through. With more than one method NTLM is disabled unless the
        // client already sent an NTLM header; with one method it stays.
        String loginMode = request.getParameter("login");
        if (loginMode != null) {
            switch (loginMode) {
                case "windows":
                    // client want explicit Windows login do it now
                    return false;

                case "true":
                    // do explicit ignore windows
                    return true;

                case "": // an empty value is handled as true
                    return true;

                default:
                    // other values are decided by the available logins
            }
        }
        if (authListSize > 1) {
            String authorizationHeader = request.getHeader("Authorization");
            if (authorizationHeader != null && authorizationHeader.startsWith("NTLM")) {
                // the client has started a NTLM handshake - Try Windows Login
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Force the user to reuse the given login processor.
     *
     * @param loginProcessor the processor that will be activated
     * @param request servlet request
     * @param response servlet response
     * @return true if the user was activated
     */
    private static boolean forceLoginWithProcessor(LoginProcessor loginProcessor, @Nonnull HttpServletRequest request,
                                                   @Nonnull HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(LOGOUT_INFO);
        }
        activateLogin(loginProcessor);
        // An active veto reported by the veto power ends the request with
        // ServiceUnavailableException instead of asking for credentials.
        if (loginProcessor.getLoginID() == null) {
            // no valid login => ask for client login data
            if ("master" != loginProcessor.getLoginSource() //
                    && VetoManager.getInstance().isCurrentlyVetoed() //
                    && UserManager.getVetoPower().checkForVeto() != null) {
                throw new ServiceUnavailableException();
            }
            // Remote logins ask the client for credentials. Every other processor without a login
            // ends in a 403 error page naming its class.
            if (loginProcessor instanceof RemoteLoginProcessor) {
                RemoteLoginProcessor remoteLoginProcessor = (RemoteLoginProcessor) loginProcessor;
                // we need an extra login call
                remoteLoginProcessor.requestLoginData(request, response);
                return false;
            }
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            ServletErrorHandler.sendErrorPage(
                    request,
                    response,
                    new HttpFailedException(HttpServletResponse.SC_FORBIDDEN, "Authentication unsuccessful. There seems to be an error in the login settings: "
                            + loginProcessor.getClass().getName()));
            return false;
        }
        // Stored only after a successful activation.
        storeLoginProcessor(request, loginProcessor);
        return true;
    }

    /**
     * Force the user to reuse the given login. This is usual only after
     * opened by the url /login/...
     *
     * @param authDesc this description describes which type of login will be handled.
     * @param request servlet request
     * @param response servlet response
     * @return true if the user was activated
     */
    public static boolean forceLogin(@Nonnull AuthenticationDescription authDesc, @Nonnull HttpServletRequest request,
                                     @Nonnull HttpServletResponse response) {
        LoginProcessor loginProcessor = authDesc.getProvider().create(authDesc);
        AuthenticationDescription.BasicSupport basicSupport = authDesc.getBasicSupport();
        // Parsed as (not Only and the response is not exactly DisabledNtlmServletResponse) or No.
        // Only is never stored here, No is always stored, and other values are stored unless NTLM
        // was switched off. The class test is exact, so a subclass of the NTLM wrapper still leads
        // to storing. Storing before the attempt lets the next request of a handshake find this
        // processor in the session.
        if (basicSupport != AuthenticationDescription.BasicSupport.Only && response.getClass() != DisabledNtlmServletResponse.class || basicSupport == AuthenticationDescription.BasicSupport.No) {
            // we can't support basic, then we have to force in the session the login
            storeLoginProcessor(request, loginProcessor);
        }
        boolean loaded = forceLoginWithProcessor(loginProcessor, request, response);
        if (loaded) {
            // The cookie is set only on success, so a failed method is not reused by the next
            // forceLogin.
            setAuthenticationDescriptionCookie(authDesc.getName(), request, response);
        }
        return loaded;
    }

    /**
     * Replaces `\\` by `/`
     *
     * @param str the string to normalize, can be null
     * @return the normalized string or null
     */
    public static String normalizeSlashes(String str) {
        if (str != null) {
            // Regex for a single backslash: "a\b\c" becomes "a/b/c".
            return str.replaceAll("\\\\", "/");
        }
        return str;
    }

    /**
     * If sign-up mode is active, the login goes into the sign-up state, and initUserAccount then
     * activates whatever login the session already held.
     */
    public static void setCurrentLoginProcessor(@Nonnull HttpServletRequest request, @Nonnull LoginProcessor login) {
        storeLoginProcessor(request, login);
        initUserAccount(request.getSession());
    }

    private static void storeLoginProcessor(@Nonnull HttpServletRequest request, @Nonnull LoginProcessor loginProcessor) {
        // Creates the session if needed. During sign-up the processor goes into the sign-up state,
        // so the login already in WEB_USER_INFO is unchanged.
        HttpSession session = request.getSession();
        SignUpState signUpState = (SignUpState) session.getAttribute(ADD_SIGN_UP_STATE);
        if (signUpState != null) {
            signUpState.processor = loginProcessor;
        } else {
            session.setAttribute(WEB_USER_INFO, loginProcessor);
        }
    }

    @Nullable
    private static SignUpState getSignUpState(@Nonnull HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            return (SignUpState) session.getAttribute(ADD_SIGN_UP_STATE);
        }
        return null;
    }

    /**
     * Start sign up mode.
     *
     * @param request servlet request
     * @param authDesc the login method used to identify the user
     * @param accountID the account to change the login data
     */
    public static void startAddSignUpMode(@Nonnull HttpServletRequest request, @Nullable AuthenticationDescription authDesc, GUID accountID) {
        SignUpState signUpState = getSignUpState(request);
        // A new state is made when none exists, or when a non-null account differs from the stored
        // one. A null account keeps the running state and its processor.
        if (signUpState == null || accountID != null && !accountID.equals(signUpState.accountID)) {
            // we are not in add sign up mode
            signUpState = new SignUpState();
            signUpState.accountID = accountID;
            if (authDesc != null) {
                signUpState.processor = authDesc.getProvider().create(authDesc);
            }
            request.getSession().setAttribute(ADD_SIGN_UP_STATE, signUpState);
        }
    }

    /**
     * Get if we are in add signup mode.
     *
     * @param request servlet request
     * @return true, if we are in add signup mode
     * @see LoginApiAccessor#isAddSignUpMode()
     */
    public static boolean isAddSignUpMode(@Nonnull HttpServletRequest request) {
        SignUpState signUpState = getSignUpState(request);
        if (signUpState == null) {
            // there is no sign up mode
            return false;
        }
        // Sign-up mode ends from the caller's view as soon as SignUpApiAccessor has captured the
        // settings.
        return signUpState.settings == null;
    }

    /**
     * Gets login settings from a sign up process.
     *
     * @param request servlet request
     * @return the login settings or null if a Listener has handled the signup
     * @throws ClientMessageException if a Listener has decided to deny this login
     */
    @Nullable
    public static LoginSettings getAddSignUpModeResult(HttpServletRequest request) throws ClientMessageException {
        SignUpState signUpState = getSignUpState(request);
        if (signUpState == null) {
            return null;
        }
        // The finally block ends sign-up mode on every return and on the exception, so a result
        // can be fetched only once.
        try {
            if (signUpState.settings != null) {
                return signUpState.settings;
            }
            LoginProcessor loginProcessor = signUpState.processor;
            if (loginProcessor == null) {
                return null;
            }
            GUID userAccountID = loginProcessor.getUserAccountID();
            if (userAccountID != null && signUpState.settings == null) {
                LoginSettings result = loginProcessor.createLoginSettings(loginProcessor.getLoginID());
                // The credentials must belong to the account the sign-up was started for. A
                // processor bound to any other account fails with the display name of that login.
                if (userAccountID.equals(signUpState.accountID)) {
                    return result;
                }
                // do not allow to engage the same credentials for two different users
                throw new ClientMessageException(LoginApiAccessor.I18N.getMsg("login.already.use", result.getDisplayName()));
            }
            if (signUpState.settings == null) {
                // here you reach if another plugin/connector handle the signup
                return null;
            }
            return signUpState.settings;
        } finally {
            // we can't use this processor again
            request.getSession().removeAttribute(ADD_SIGN_UP_STATE);
        }
    }

    /**
     * Internal container to store data for sign up / change profile mode
     *
     */
    private static class SignUpState {
        /**
         * The account whose login data should be changed, or null.
         */
        private GUID        accountID;

        /**
         * The processor that is storing the data.
         */
        private LoginProcessor processor;

        /**
         * The settings that where stored, but not store into database
         */
        private LoginSettings  settings;
    }

    /**
     * Accessor that stores created accounts into the sign up state while the sign up mode is active.
     *
     */
    private static class SignUpApiAccessor extends LoginApiAccessor {

        /**
         * {@inheritDoc}
         */
        @Override
        @Nullable
        public UserAccount createUserAccount(@Nonnull UserAccountType loginType,
                @Nonnull LoginSettings accountSettings)
                throws IllegalArgumentException {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if (request != null) {
                SignUpState signUp = getSignUpState(request);
                if (signUp != null) {
                    // store the sign up result
                    signUp.settings = accountSettings;
                    return null;
                }
            }
            return super.createUserAccount(loginType, accountSettings);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAddSignUpMode()
        {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if (request != null) {
                return LoginManager.isAddSignUpMode(request);
            }
            return super.isAddSignUpMode();
        }

    }

}
