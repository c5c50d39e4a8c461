package net.garnolia.client.auth.ntlm;

import net.garnolia.client.util.Buf;

/**
 * The NEGOTIATE_MESSAGE (MS-NLMP 2.2.1.1): the client's flags, with no domain or workstation
 * supplied.
 */
public final class NtlmNegotiateMessage {

    /** The fixed part: signature, type, flags, two empty fields and the version. */
    private static final int LENGTH = 40;

    private final int flags;

    public NtlmNegotiateMessage(int flags) {
        this.flags = flags;
    }

    public int flags() {
        return flags;
    }

    /** The message bytes, as sent and as covered by the MIC. */
    public byte[] encode() {
        Buf b = new Buf(LENGTH).writeBytes(NtlmFlags.SIGNATURE).writeInt(1).writeInt(flags);
        // DomainNameFields and WorkstationFields: empty, pointing at the end of the message.
        b.writeShort(0).writeShort(0).writeInt(LENGTH);
        b.writeShort(0).writeShort(0).writeInt(LENGTH);
        return NtlmFlags.writeVersion(b, flags).toBytes();
    }

    @Override
    public String toString() {
        return "NEGOTIATE[flags=" + NtlmFlags.hex(flags) + "]";
    }
}
