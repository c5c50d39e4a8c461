package net.velledex.rpc;

import java.net.InetAddress;
import java.util.concurrent.ThreadFactory;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;

/**
 * Settings of an {@link RpcServer}.
 *
 * <p>Instances are immutable; each setter returns a changed copy.
 */
public final class RpcServerConfig {
    /** The local address to listen on; {@code null} listens on every interface. */
    private InetAddress bindAddress;

    /** 0 lets the system pick a free port; {@link RpcServer#boundPort()} tells which. */
    private int port = 0;

    private final int backlog = 50;

    /** Makes the accept, connection reader and worker threads; the server names them. */
    private final ThreadFactory threadFactory = Thread.ofPlatform().daemon().factory();

    /** Calls run at once, across all connections. */
    private final int workerThreads = 16;

    /** Calls waiting for a worker before a reader runs them itself. */
    private final int workerQueueDepth = 256;

    private final int maxConnections = 1024;

    /** Whether a client must connect from a port below 1024. */
    private final boolean requirePrivilegedPort = false;

    private final boolean tcpNoDelay = true;

    /** How long a connection may send nothing before it is dropped; 0 means never. */
    private final int idleTimeoutMs = 0;

    /** Largest message in either direction. */
    private final int maxMessageBytes = 4 * 1024 * 1024 + 64 * 1024;

    /** Accepts AUTH_NONE and AUTH_SYS unless another policy is set. */
    private ServerAuth auth = new SysServerAuth();

    private RpcServerConfig() {
    }

    public static RpcServerConfig defaults() {
        return new RpcServerConfig();
    }

    /**
     * Every field that has a setter must be listed here. A field left out falls back to its
     * default in the result of every setter.
     */
    private RpcServerConfig copy() {
        RpcServerConfig c = new RpcServerConfig();
        c.bindAddress = this.bindAddress;
        c.port = this.port;
        c.auth = this.auth;
        return c;
    }

    public InetAddress bindAddress() {
        return bindAddress;
    }

    public RpcServerConfig bindAddress(InetAddress value) {
        RpcServerConfig c = copy();
        c.bindAddress = value;
        return c;
    }

    public int port() {
        return port;
    }

    public RpcServerConfig port(int value) {
        RpcServerConfig c = copy();
        c.port = value;
        return c;
    }

    public int backlog() {
        return backlog;
    }

    public ThreadFactory threadFactory() {
        return threadFactory;
    }

    public int workerThreads() {
        return workerThreads;
    }

    public int workerQueueDepth() {
        return workerQueueDepth;
    }

    public int maxConnections() {
        return maxConnections;
    }

    public boolean requirePrivilegedPort() {
        return requirePrivilegedPort;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public int idleTimeoutMs() {
        return idleTimeoutMs;
    }

    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    /** The authentication policy; the server closes it when it closes. */
    public ServerAuth auth() {
        return auth;
    }

    public RpcServerConfig auth(ServerAuth value) {
        RpcServerConfig c = copy();
        c.auth = value;
        return c;
    }
}
