package net.garnolia.client.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the socket a {@link Transport} runs over, for instance through a proxy.
 */
@FunctionalInterface
public interface SmbSocketConnector {

    /**
     * @param timeoutMs the connect timeout, 0 for none
     * @return a connected socket
     */
    Socket connect(String host, int port, int timeoutMs) throws IOException;
}
