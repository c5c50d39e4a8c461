package net.garnolia.client.transport;

/** The connection an {@link SmbTransport} runs over. */
public enum SmbTransportType {
    /** TCP, directly on port 445 or through a NetBIOS session on port 139. */
    TCP,
    /** SMB over QUIC. */
    QUIC
}
