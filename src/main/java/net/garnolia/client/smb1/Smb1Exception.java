package net.garnolia.client.smb1;

import net.garnolia.client.smb2.Smb2DecodeException;

/**
 * Thrown when an SMB1 message is malformed or cannot be interpreted — a short
 * buffer, a wrong protocol ID, a parameter block that runs past the frame, a
 * data block whose contents do not add up.
 */
public class Smb1Exception extends Smb2DecodeException
{
    /**
     * Subclassing the SMB2 decode exception means a handler for that type also catches malformed
     * SMB1 messages.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create an exception with the given message.
     *
     * @param message description of the malformed or invalid SMB1 message
     */
    public Smb1Exception(String message)
    {
        super(message);
    }
}
