package net.velledex.rpc;

import java.util.concurrent.ThreadFactory;

/**
 * Settings of an {@link RpcClient} connection.
 *
 * <p>Instances are immutable; each setter returns a changed copy.
 */
public final class RpcConfig {
    /**
     * Largest message in either direction: a 4 MiB READ or WRITE with room to spare for the
     * RPC, RPCSEC_GSS and NFS headers around it.
     */
    private int maxMessageBytes = 4 * 1024 * 1024 + 64 * 1024;

    /** Makes the reader thread of each connection. */
    private final ThreadFactory threadFactory = Thread.ofPlatform().name("rpc-client-reader-", 1).daemon().factory();

    /** Whether to bind a reserved local port (below 1024) before connecting. */
    private final boolean privilegedPort = false;

    private final boolean tcpNoDelay = true;
    private final boolean keepAlive = true;

    /** Socket buffer sizes; 0 or less leaves the system's default. */
    private final int receiveBufferSize = 0;
    private final int sendBufferSize = 0;

    private int connectTimeoutMs = 10_000;

    /** How long a call waits for its reply, and for its turn to be sent. */
    private int callTimeoutMs = 60_000;

    private RpcConfig() {
    }

    public static RpcConfig defaults() {
        return new RpcConfig();
    }

    /**
     * Every field that has a setter must be listed here. A field left out falls back to its
     * default in the result of every setter.
     */
    private RpcConfig copy() {
        RpcConfig c = new RpcConfig();
        c.maxMessageBytes = this.maxMessageBytes;
        c.connectTimeoutMs = this.connectTimeoutMs;
        c.callTimeoutMs = this.callTimeoutMs;
        return c;
    }

    public int maxMessageBytes() {
        return maxMessageBytes;
    }

    public RpcConfig maxMessageBytes(int value) {
        RpcConfig c = copy();
        c.maxMessageBytes = value;
        return c;
    }

    public ThreadFactory threadFactory() {
        return threadFactory;
    }

    public boolean privilegedPort() {
        return privilegedPort;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    public boolean keepAlive() {
        return keepAlive;
    }

    public int receiveBufferSize() {
        return receiveBufferSize;
    }

    public int sendBufferSize() {
        return sendBufferSize;
    }

    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public RpcConfig connectTimeoutMs(int value) {
        RpcConfig c = copy();
        c.connectTimeoutMs = value;
        return c;
    }

    public int callTimeoutMs() {
        return callTimeoutMs;
    }

    public RpcConfig callTimeoutMs(int value) {
        RpcConfig c = copy();
        c.callTimeoutMs = value;
        return c;
    }
}
