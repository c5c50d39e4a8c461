package net.garnolia.client.smb2;

/**
 * The SMB dialects, with the revision codes of MS-SMB2 2.2.3.
 */
public enum Smb2Dialect {
    /** NT LM 0.12; it has no SMB2 revision code, and 0x0100 only orders it below SMB 2. */
    SMB_1(0x0100, "1"),
    SMB_2_0_2(0x0202, "2.0.2"),
    SMB_2_1(0x0210, "2.1"),
    SMB_3_0(0x0300, "3.0"),
    SMB_3_0_2(0x0302, "3.0.2"),
    SMB_3_1_1(0x0311, "3.1.1"),
    /** The revision a server answers an SMB1 multi-protocol negotiate with; never negotiated itself. */
    SMB_2_WILDCARD(0x02FF, "2.???");

    private final int code;
    private final String label;

    Smb2Dialect(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /** The DialectRevision value on the wire. */
    public int code() {
        return code;
    }

    /** The dotted revision, such as "3.1.1". */
    public String label() {
        return label;
    }

    /** Whether this is SMB 3.0 or later, which derives its keys with the SP 800-108 KDF. */
    public boolean isSmb3() {
        return this != SMB_2_WILDCARD && code >= 0x0300;
    }

    /**
     * The dialect with this revision code.
     *
     * @throws Smb2DecodeException for a code that names no dialect
     */
    public static Smb2Dialect of(int code) {
        for (Smb2Dialect d : values()) {
            if (d.code == code) {
                return d;
            }
        }
        throw new Smb2DecodeException(String.format("unknown dialect revision 0x%04X", code));
    }

    @Override
    public String toString() {
        return "SMB " + label;
    }
}
