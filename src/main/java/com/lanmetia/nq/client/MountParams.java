package com.lanmetia.nq.client;

/**
 * How to connect to a server. A new instance holds the client's defaults: SMB 2/3 with
 * encryption when the server offers it, and the client's own timeouts.
 */
public class MountParams {

    private boolean encryption = true;
    private boolean smb1;
    private int timeout;

    /** @return whether SMB 3 encryption may be negotiated */
    public boolean isEncryption() {
        return encryption;
    }

    /** @param encryption whether SMB 3 encryption may be negotiated */
    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    /** @return whether the connection speaks SMB1 (NT LM 0.12) instead of SMB 2/3 */
    public boolean isSmb1() {
        return smb1;
    }

    /** @param smb1 whether the connection speaks SMB1 (NT LM 0.12) instead of SMB 2/3 */
    public void setSmb1(boolean smb1) {
        this.smb1 = smb1;
    }

    /** @return the connect, socket and request timeout in milliseconds; 0 for the client's defaults */
    public int getTimeout() {
        return timeout;
    }

    /** @param timeout the connect, socket and request timeout in milliseconds; 0 for the client's defaults */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
