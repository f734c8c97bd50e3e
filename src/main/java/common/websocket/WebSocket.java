package common.websocket;

/**
 * One web-socket client of parameter.websocketClients. Stand-in: the web-socket server that
 * creates these is not part of this source.
 */
public class WebSocket {
}
