/*
 * Stand-in for net.quic.conn.QuicServer of a QUIC library that no registry serves: an
 * in-process event loop with no UDP, TLS or QUIC wire format, for tests and examples only.
 */
package net.quic.conn;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server's event loop: one thread runs submitted tasks in order and, after each batch,
 * hands every connection's pending events to its {@link QuicConnection.Handler}.
 */
public final class QuicServer implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(QuicServer.class.getName());

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<QuicConnection> connections = new CopyOnWriteArrayList<>();
    private final Thread loopThread;
    private volatile boolean running = true;

    /** Starts the loop thread {@code quic-loop-<name>}. */
    public QuicServer(final String name) {
        loopThread = new Thread(this::run, "quic-loop-" + name);
        loopThread.setDaemon(true);
        loopThread.start();
    }

    /** Accepts an in-process connection from {@code peerAddress} that negotiated {@code alpn}. */
    public QuicConnection accept(final InetSocketAddress peerAddress, final String alpn) {
        final QuicConnection c = new QuicConnection(this, peerAddress, alpn);
        connections.add(c);
        return c;
    }

    /** Queues {@code task} for the loop thread, from any thread; dropped once the server is closed. */
    public void execute(final Runnable task) {
        if (running) {
            tasks.add(task);
        }
    }

    public boolean inEventLoop() {
        return Thread.currentThread() == loopThread;
    }

    /** Closes every connection cleanly, then stops the loop. */
    @Override
    public void close() {
        execute(() -> {
            connections.forEach(QuicConnection::close);
            running = false;
        });
        if (!inEventLoop()) {
            try {
                loopThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        try {
            while (running) {
                Runnable task = tasks.take();
                do {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        LOG.log(System.Logger.Level.WARNING, "event-loop task failed", e);
                    }
                } while ((task = tasks.poll()) != null);
                for (QuicConnection c : connections) {
                    try {
                        if (!c.dispatch()) {
                            connections.remove(c);
                        }
                    } catch (RuntimeException e) {
                        LOG.log(System.Logger.Level.WARNING, "connection handler failed", e);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
