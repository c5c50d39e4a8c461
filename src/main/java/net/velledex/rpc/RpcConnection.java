package net.velledex.rpc;

import java.io.Closeable;
import java.net.SocketAddress;

/**
 * One client connection of an {@link RpcServer}, as a program sees it: its
 * addresses, and a slot where the program may keep per-connection state. An
 * attachment that is {@link AutoCloseable} is closed with the connection.
 */
public interface RpcConnection extends Closeable {
    /** Unique within the server, starting at 1. */
    long id();

    SocketAddress remoteAddress();

    SocketAddress localAddress();

    Object attachment();

    void attach(Object state);

    boolean isOpen();

    @Override
    void close();
}
