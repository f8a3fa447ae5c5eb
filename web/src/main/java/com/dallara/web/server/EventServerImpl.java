package com.dallara.web.server;

import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The websocket through which a logged in browser receives directory events. The connection
 * must come from a logged in HTTP session. Each text message from the client is a directory name
 * (for example /workflow:) whose changes are then sent to it as json, see
 * SituateLoginServiceImpl.SitDirectoryListener.
 */
@ServerEndpoint(value = "/situate/events", configurator = EventServerImpl.SessionConfigurator.class)
public class EventServerImpl {
    private static final Log log = LogFactory.getLog(EventServerImpl.class);
    private static final String HTTP_SESSION_ID = "httpSessionId";

    private Session websockSession;
    private String httpSessionId;

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) throws IOException {
        websockSession = session;
        httpSessionId = (String) config.getUserProperties().get(HTTP_SESSION_ID);
        if (httpSessionId == null || ServerMain.situateLoginService.getDirectory(httpSessionId) == null) {
            log.debug("Websock: refused, the HTTP session is not logged in");
            session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not logged in"));
            return;
        }
        ServerMain.situateLoginService.addWebsock(httpSessionId, this);
    }

    /**
     * Subscribes this websocket to the changes under a directory name.
     */
    @OnMessage
    public void onMessage(String message) {
        try {
            DirName dn = DirName.createFromString(message.trim());
            ServerMain.situateLoginService.subscribe(httpSessionId, dn, this);
        } catch (DirectoryException e) {
            log.warn("Websock: not a directory name: " + message);
        }
    }

    @OnClose
    public void onClose(CloseReason reason) {
        if (httpSessionId != null) {
            ServerMain.situateLoginService.removeWebsock(httpSessionId, this);
        }
    }

    @OnError
    public void onError(Throwable t) {
        log.debug("Websock: error", t);
    }

    public String getHttpSessionId() {
        return httpSessionId;
    }

    public Session getWebsockSession() {
        return websockSession;
    }

    /**
     * Sends a text message to the client; a failure is logged.
     */
    public synchronized void send(String data) {
        try {
            websockSession.getBasicRemote().sendText(data);
        } catch (IOException | IllegalStateException e) {
            log.warn("Websock: unable to send to " + websockSession.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Hands the id of the HTTP session that opens the websocket to the endpoint.
     */
    public static class SessionConfigurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request,
                HandshakeResponse response) {
            HttpSession session = (HttpSession) request.getHttpSession();
            if (session != null) {
                config.getUserProperties().put(HTTP_SESSION_ID, session.getId());
            } else {
                config.getUserProperties().remove(HTTP_SESSION_ID);
            }
        }
    }
}
