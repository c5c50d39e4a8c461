package net.garnolia.client;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbSocketConnector;

/**
 * Settings for an {@link SmbClient}. Mutable: each setter changes this object and returns it, so
 * calls can be chained or made one by one.
 */
public final class SmbConfig {

    private boolean encryptionEnabled = true;
    private Smb2Dialect minDialect = Smb2Dialect.SMB_2_0_2;
    private boolean smb1;
    private int port = 445;
    private int connectTimeoutMs = 30_000;
    private int socketTimeoutMs = 30_000;
    private int requestTimeoutMs = 60_000;
    private String workstationName;
    private boolean sendNtlmMic = true;
    private String servicePrincipalName;
    private SmbSocketConnector socketConnector;
    private int soRcvBuf;
    private int soSndBuf;
    private boolean tcpNoDelay = true;
    private int maxReadSize = 1 << 20;
    private int maxWriteSize = 1 << 20;
    private int transactBufferSize = 64 << 10;

    private SmbConfig() {
    }

    /** A fresh configuration with the default settings. */
    public static SmbConfig defaults() {
        return new SmbConfig();
    }

    /** Whether SMB3 encryption is offered to the server. */
    public boolean encryptionEnabled() {
        return encryptionEnabled;
    }

    public SmbConfig encryptionEnabled(boolean on) {
        this.encryptionEnabled = on;
        return this;
    }

    /** The lowest dialect offered in NEGOTIATE. */
    public Smb2Dialect minDialect() {
        return minDialect;
    }

    public SmbConfig minDialect(Smb2Dialect dialect) {
        this.minDialect = dialect;
        return this;
    }

    /** Whether the client speaks SMB1 (NT LM 0.12) instead of SMB2 and later. */
    public boolean smb1() {
        return smb1;
    }

    public SmbConfig smb1(boolean on) {
        this.smb1 = on;
        return this;
    }

    /** The server's TCP port: 445, or 139 for a NetBIOS session. */
    public int port() {
        return port;
    }

    public SmbConfig port(int port) {
        this.port = port;
        return this;
    }

    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public SmbConfig connectTimeoutMs(int ms) {
        this.connectTimeoutMs = ms;
        return this;
    }

    /** How long the rest of a PDU may take to arrive once its first byte has. */
    public int socketTimeoutMs() {
        return socketTimeoutMs;
    }

    public SmbConfig socketTimeoutMs(int ms) {
        this.socketTimeoutMs = ms;
        return this;
    }

    /** How long a request waits for its response; an interim response starts the wait again. */
    public int requestTimeoutMs() {
        return requestTimeoutMs;
    }

    public SmbConfig requestTimeoutMs(int ms) {
        this.requestTimeoutMs = ms;
        return this;
    }

    /** The name this host gives in NTLM and NetBIOS; null for none. */
    public String workstationName() {
        return workstationName;
    }

    /** Whether NTLM sends a MIC over its three messages. */
    public boolean sendNtlmMic() {
        return sendNtlmMic;
    }

    /** The server's principal name, overriding the one derived from the host; null for none. */
    public String servicePrincipalName() {
        return servicePrincipalName;
    }

    public SmbConfig servicePrincipalName(String spn) {
        this.servicePrincipalName = spn;
        return this;
    }

    /** Opens the TCP socket instead of a plain {@link java.net.Socket}; null for a plain one. */
    public SmbSocketConnector socketConnector() {
        return socketConnector;
    }

    public SmbConfig socketConnector(SmbSocketConnector connector) {
        this.socketConnector = connector;
        return this;
    }

    /** SO_RCVBUF; 0 or less keeps the system default. */
    public int soRcvBuf() {
        return soRcvBuf;
    }

    /** SO_SNDBUF; 0 or less keeps the system default. */
    public int soSndBuf() {
        return soSndBuf;
    }

    public boolean tcpNoDelay() {
        return tcpNoDelay;
    }

    /** The largest READ this client asks for; the server's limit may lower it. */
    public int maxReadSize() {
        return maxReadSize;
    }

    public SmbConfig maxReadSize(int bytes) {
        this.maxReadSize = bytes;
        return this;
    }

    /** The largest WRITE this client sends; the server's limit may lower it. */
    public int maxWriteSize() {
        return maxWriteSize;
    }

    public SmbConfig maxWriteSize(int bytes) {
        this.maxWriteSize = bytes;
        return this;
    }

    /** The output buffer asked for by directory listings, information queries and pipe calls. */
    public int transactBufferSize() {
        return transactBufferSize;
    }

    public SmbConfig transactBufferSize(int bytes) {
        this.transactBufferSize = bytes;
        return this;
    }
}
