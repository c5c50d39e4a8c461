package net.garnolia.client.transport;

import java.io.IOException;

/**
 * A byte pipe that carries whole SMB PDUs, with the transport's own framing removed.
 */
public interface SmbTransport {

    /** Opens the connection and starts delivering inbound PDUs to {@code listener}. */
    void connect(Listener listener) throws IOException;

    /** Sends one PDU; the transport adds its framing. */
    void send(byte[] pdu) throws IOException;

    /** Sends {@code length} bytes of {@code pdu} from {@code offset} as one PDU. */
    void send(byte[] pdu, int offset, int length) throws IOException;

    boolean isConnected();

    String host();

    int port();

    /** Closes the connection; the listener hears of it once, with a null cause. */
    void close();

    /** The kind of connection this transport runs over. */
    default SmbTransportType transportType() {
        return SmbTransportType.TCP;
    }

    /** Receives what a transport reads. */
    interface Listener {

        /** One inbound PDU, on the transport's reader thread. */
        void onPacket(byte[] pdu);

        /**
         * The connection is gone; called exactly once.
         *
         * @param causeOrNull the failure, or null after a local close
         */
        void onDisconnect(Throwable causeOrNull);
    }
}
