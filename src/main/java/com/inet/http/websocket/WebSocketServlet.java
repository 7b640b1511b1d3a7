/*
 * Wraps websocket endpoints with login and locale setup, and serves an HTTP polling route for
 * clients that exchange events over plain requests. The constructor registers the servlet as
 * session and request listener. requestInitialized prepares login, locale and remote address in
 * the session for requests under the endpoint paths, and init registers the endpoints. service
 * handles "<id>/polling_sendevent" and "<id>/polling_getevents": sending reuses or creates a
 * connection whose sendEvent queues events in the session's "eventCache" map, keyed by polling ID,
 * and writeEvents drains that queue into the response. sessionDestroyed removes the handler's
 * connection for every polling ID in that map.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

/**
 * Base class for a web socket servlet. Websockets are implemented via {@link javax.websocket.Endpoint} but they
 * are open without LoginProcessor instance. To solve this a servlet is used that wrap all this with handling of
 * the LoginProcessor.
 */
@InternalApi
public abstract class WebSocketServlet implements PluginServlet, ServletRequestListener, HttpSessionListener {

    /**
     * Application logging.
     */
    static final Logger                   LOGGER = LogManager.getLogger("Webserver");

    /**
     * The registered handler add by the implementation class.
     */
    protected WebSocketEventHandler       eventHandler;

    /**
     * Create a new instance. It registers this servlet as session and request listener.
     *
     * @param eventHandler The event handler via protected implementation.
     * @param serverPlugin plugin manger
     */
    protected WebSocketServlet( WebSocketEventHandler eventHandler, ServerPluginManager serverPlugin ) {
        // The handler is assigned before the listeners are registered, so a listener callback such
        // as sessionDestroyed never sees a null eventHandler.
        this.eventHandler = eventHandler;
        registerListeners(serverPlugin);
    }

    /**
     * Register the hook the provide access to the HttpSession. The listeners must be called before the normal
     * http processing.
     *
     * @param manager the plugin manager to register at
     */
    void registerListeners( ServerPluginManager manager ) {
        // As session listener, every new session gets an empty event cache and every destroyed
        // session releases its polling connections.
        manager.register(HttpSessionListener.class, this);
        manager.register(ServletRequestListener.class, this);
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        // Endpoints are only added when the context exposes a ServerContainer under this
        // attribute; otherwise nothing is registered and nothing is logged.
        Object container = config.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
        if (container instanceof ServerContainer) {
            // Two endpoints are added: one at getPathSpec() and one at "/public" plus that path,
            // e.g. "/ws" and "/public/ws". Both calls share one try, so if the first fails the
            // second is never attempted.
            try {
                ((ServerContainer)container).addEndpoint(new WebSocketServerEndpoint(getPathSpec()));
                ((ServerContainer)container).addEndpoint(new WebSocketServerEndpoint("/public" + getPathSpec()) {

                    @Override
                    public Class<?> getEndpointClass() {
                        // The "/public" endpoint reports AnonymousWebSocketEndpoint as its
                        // endpoint class.
                        return AnonymousWebSocketEndpoint.class;
                    }
                });
            } catch (DeploymentException e) {
                // A deployment failure is only logged; init still returns normally.
                LOGGER.error(e);
            }
        }
    }

    @Override
    public void requestInitialized( ServletRequestEvent sre ) {
        final HttpServletRequest request = (HttpServletRequest)sre.getServletRequest();
        // The prefixes match the two endpoint paths registered in init; all other requests pass
        // through untouched.
        if (request.getServletPath().startsWith(getPathSpec())
            || request.getServletPath().startsWith("/public" + getPathSpec())) {
            // Login state is only initialized when no LoginProcessor is current, and a
            // NopHttpServletResponse is passed in place of a real response.
            if (LoginProcessor.getCurrent() == null) {
                LoginManager.initHttpRequest(request, new NopHttpServletResponse());
            }

            // init the locale
            final HttpSession session = request.getSession();
            final String localeStr = request.getParameter("currentlocale");
            Locale locale = null;
            // A non-empty "currentlocale" parameter wins; when it is missing, empty, or
            // LocaleUtils.valueOf yields null, the locale is taken from the request.
            if (localeStr != null && !localeStr.isEmpty()) {
                locale = LocaleUtils.valueOf(localeStr);
            }
            if (locale != null) {
                ClientLocale.setThreadLocale(locale);
            } else {
                ClientLocale.setThreadLocale(request);
            }
            // Stored under the key "java.util.Locale" so code that only holds the session can read
            // the client locale.
            session.setAttribute(Locale.class.getName(), ClientLocale.getThreadLocale());

            // store the remote address in the session, which is available in all websockets
            String remoteAddr = request.getHeader("X-Forwarded-For");
            // The X-Forwarded-For header is used only when the direct peer is localhost; otherwise
            // the direct address is kept. The header value is stored as-is, so a comma-separated
            // list stays a list.
            if (remoteAddr == null || !URLPermissionChecker.isLocalHost(request.getRemoteAddr())) {
                remoteAddr = request.getRemoteAddr();
            }
            session.setAttribute("RemoteAddr", remoteAddr);
        }
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre ) {
        // nothing to do
    }

    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        initEventCache(se.getSession());
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        // remove the open connections of this session
        @SuppressWarnings("unchecked")
        HashMap<String, ArrayList<WebSocketEventData>> eventCache =
            (HashMap<String, ArrayList<WebSocketEventData>>)se.getSession().getAttribute("eventCache");
        // The keys are polling IDs added by sendEvent of polling connections; the null check
        // covers sessions that never got a cache.
        if (eventCache != null) {
            for (String key : eventCache.keySet()) {
                eventHandler.removeConnection(key);
            }
        }
    }

    /**
     * Get path spec for this websocket servlet. This path should be a virtual path that is not used for a normal HTTP
     * servlet.
     *
     * @return the return the name/path of the filter
     */
    @Override
    @Nonnull
    public abstract String getPathSpec();

    @Override
    public void destroy() {
        // do nothing
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // When forceLogin returns false, the request is not processed further and nothing is
        // written here.
        if (!LoginManager.forceLogin(req, resp)) {
            return;
        }
        // Unlike requestInitialized, polling ignores "currentlocale" and uses only the request
        // locale.
        ClientLocale.setThreadLocale(req);
        req.getSession().setAttribute(Locale.class.getName(), ClientLocale.getThreadLocale());

        String pathInfo = req.getPathInfo();
        if (pathInfo != null) {
            // E.g. "/abc/polling_getevents" becomes "abc/polling_getevents", splitting into
            // ["abc", "polling_getevents"]. Any other segment count is ignored and yields an empty
            // response; trailing empty segments are dropped by split, so "abc/x/" still counts as
            // two.
            if (pathInfo.indexOf('/') == 0) {
                pathInfo = pathInfo.substring(1);
            }
            String[] paramls = pathInfo.split("/");
            if (paramls.length == 2) {
                String pollingID = paramls[0];
                String event = paramls[1];
                switch (event) {
                    case "polling_sendevent":
                        // A connection is created only on the first send for this ID; later sends
                        // reuse the one stored in the handler.
                        WebsocketConnection connection = eventHandler.getConnection(pollingID);
                        if (connection == null) {
                            // This connection never writes directly: sendEvent appends to the ID's
                            // list in the session cache, which the next writeEvents call for this
                            // ID drains.
                            connection = new WebsocketConnection(req.getSession(true), pollingID) {

                                @Override
                                public void sendEvent( String eventName, Object value ) {
                                    HashMap<String, ArrayList<WebSocketEventData>> eventCache =
                                        getEventCache(getHttpSession());
                                    // getEventCache returns null when the attribute is missing or
                                    // the session is no longer valid, so the cache is initialized
                                    // again before use.
                                    if (eventCache == null) {
                                        initEventCache(getHttpSession());
                                        eventCache = getEventCache(getHttpSession());
                                    }
                                    ArrayList<WebSocketEventData> list = eventCache.get(pollingID);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        eventCache.put(pollingID, list);
                                    }
                                    // Locked on the list because writeEvents copies and clears the
                                    // same list, possibly from another request thread.
                                    synchronized (list) {
                                        list.add(new WebSocketEventData(eventName, value));
                                    }
                                }
                            };
                            eventHandler.setConnection(pollingID, connection);
                        }
                        // Events the handler sends while processing the request body are queued
                        // and returned in this same response by writeEvents.
                        eventHandler.handleEvent(new UTF8StreamReader(req.getInputStream()), connection);
                        writeEvents(req, resp, pollingID);
                        break;
                    case "polling_getevents":
                        writeEvents(req, resp, pollingID);
                        break;
                    default :
                        // The event name is HTML-encoded before it is echoed into the error page.
                        String error = "<html><head><title>No handler for event '" + StringFunctions.encodeHTML(event) + "'</title></head>\n"
                            + "<body><h1>500 No handler for event '" + StringFunctions.encodeHTML(event) + "'</h1></body></html>";
                        // Setting type or status fails with IllegalStateException once the
                        // response is committed; that is ignored and the body is still written.
                        try {
                            resp.setContentType("text/html");
                            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        } catch (IllegalStateException ise) {
                            // do nothing
                        }
                        resp.getOutputStream().write(error.getBytes(StringFunctions.UTF8));
                }
            }
        }
    }

    private void initEventCache( HttpSession session ) {
        // Check and set run under the session's lock, so concurrent callers locking that same
        // object cannot replace a map another has already put.
        synchronized (session) {
            if (session.getAttribute("eventCache") == null) {
                session.setAttribute("eventCache", new HashMap<String, ArrayList<WebSocketEventData>>());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, ArrayList<WebSocketEventData>> getEventCache( HttpSession session ) {
        // A session that has been invalidated makes getAttribute throw; that case is reported to
        // callers as null.
        try {
            return (HashMap<String, ArrayList<WebSocketEventData>>)session.getAttribute("eventCache");
        } catch (IllegalStateException ise) {
            // the session may no longer be valid
            return null;
        }

    }

    /**
     * Write all elements in the event queue for the waiting polling call.
     *
     * @param req  the current request
     * @param resp the current response
     * @param id   the ID of the receiver
     * @throws IOException if writing to the stream failed
     */
    private void writeEvents( HttpServletRequest req, HttpServletResponse resp, String id ) throws IOException {
        // The content type is set before anything is written to the output stream.
        resp.setContentType("application/binary-json");

        ArrayList<WebSocketEventData> eventList = new ArrayList<>();

        HttpSession session = req.getSession(true);
        HashMap<String, ArrayList<WebSocketEventData>> eventCache = getEventCache(session);
        if (eventCache == null) {
            initEventCache(session);
            eventCache = getEventCache(session);
        }

        // Copying and clearing happen under the list lock, so each queued event lands in exactly
        // one response: this one or a later one.
        ArrayList<WebSocketEventData> list = eventCache.get(id);
        if (list != null) {
            synchronized (list) {
                eventList.addAll(list);
                list.clear();
            }
        }

        // Always writes a WebSocketEventDataList, empty when no events were queued for this ID.
        EncodedWriter writer = new EncodedWriter(resp.getOutputStream());
        Json json = new Json();
        json.toJson(new WebSocketEventDataList(eventList), writer);
    }
}
