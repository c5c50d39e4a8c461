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

    private int backlog = 50;

    /** Makes the accept, connection reader and worker threads; the server names them. */
    private ThreadFactory threadFactory = Thread.ofPlatform().daemon().factory();

    /** Calls run at once, across all connections. */
    private int workerThreads = 16;

    /** Calls waiting for a worker before a reader runs them itself. */
    private int workerQueueDepth = 256;

    private int maxConnections = 1024;

    /** Whether a client must connect from a port below 1024. */
    private boolean requirePrivilegedPort = false;

    private boolean tcpNoDelay = true;

    /** How long a connection may send nothing before it is dropped; 0 means never. */
    private int idleTimeoutMs = 0;

    /** Largest message in either direction. */
    private int maxMessageBytes = 4 * 1024 * 1024 + 64 * 1024;

    /** Accepts AUTH_NONE and AUTH_SYS unless another policy is set. */
    private ServerAuth auth = new SysServerAuth();

    private RpcServerConfig() {
    }

    public static RpcServerConfig defaults() {
        return new RpcServerConfig();
    }

    /**
     * Every field must be listed here. A field left out falls back to its default in the result of
     * every setter.
     */
    private RpcServerConfig copy() {
        RpcServerConfig c = new RpcServerConfig();
        c.bindAddress = this.bindAddress;
        c.port = this.port;
        c.backlog = this.backlog;
        c.threadFactory = this.threadFactory;
        c.workerThreads = this.workerThreads;
        c.workerQueueDepth = this.workerQueueDepth;
        c.maxConnections = this.maxConnections;
        c.requirePrivilegedPort = this.requirePrivilegedPort;
        c.tcpNoDelay = this.tcpNoDelay;
        c.idleTimeoutMs = this.idleTimeoutMs;
        c.maxMessageBytes = this.maxMessageBytes;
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

    public RpcServerConfig backlog(int value) {
        RpcServerConfig c = copy();
        c.backlog = value;
        return c;
    }

    public ThreadFactory threadFactory() {
        return threadFactory;
    }

    public RpcServerConfig threadFactory(ThreadFactory value) {
        RpcServerConfig c = copy();
        c.threadFactory = value;
        return c;
    }

    public int workerThreads() {
        return workerThreads;
    }

    public RpcServerConfig workerThreads(int value) {
        RpcServerConfig c = copy();
        c.workerThreads = value;
        return c;
    }

    public int workerQueueDepth() {
        return workerQueueDepth;
    }

    public RpcServerConfig workerQueueDepth(int value) {
        RpcServerConfig c = copy();
        c.workerQueueDepth = value;
        return c;
    }

    public int maxConnections() {
        return maxConnections;
    }

    public RpcServerConfig maxConnections(int value) {
        RpcServerConfig c = copy();
        c.maxConnections = value;
        return c;
    }

    public boolean requirePrivilegedPort() {
        return requirePrivilegedPort;
    }

    public RpcServerConfig requirePrivilegedPort(boolean value) {
        RpcServerConfig c = copy();
        c.requirePrivilegedPort = value;
        return c;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public RpcServerConfig tcpNoDelay(boolean value) {
        RpcServerConfig c = copy();
        c.tcpNoDelay = value;
        return c;
    }

    public int idleTimeoutMs() {
        return idleTimeoutMs;
    }

    public RpcServerConfig idleTimeoutMs(int value) {
        RpcServerConfig c = copy();
        c.idleTimeoutMs = value;
        return c;
    }

    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    public RpcServerConfig maxMessageBytes(int value) {
        RpcServerConfig c = copy();
        c.maxMessageBytes = value;
        return c;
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
