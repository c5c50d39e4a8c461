package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Iterator;
import java.util.List;

/**
 * The <code>Srvsvc</code> class contains the server service (<code>srvsvc</code>) methods that
 * the library supports.
 *
 * <p>The share enumeration is also available through the
 * {@link #getSharesList getSharesList} method.
 *
 */
@Corporate
@Standalone
@Keep
public class Srvsvc extends SrvsvcInternal {
    /**
     * A value of -1 means no end limit. Math.min with a list size, which is never negative, leaves
     * -1 unchanged, so the range method can still recognise it.
     */
    private static final int MAX_NUM_OF_SHARES = -1; // return all shares

    /**
     * Constructor for the <code>Srvsvc</code> class.
     * @param sharePath - The remote server
     * @throws NqException - on failure.
     */
    public Srvsvc(String sharePath) throws NqException {
        super(sharePath);
    }

    /**
     * Constructor for the <code>Srvsvc</code> class.
     * @param sharePath -  The remote server
     * @param cred - the credentials to be used for establishing the connection
     * @throws NqException - on failure.
     */
    public Srvsvc(String sharePath, Credentials cred) throws NqException {
        super(sharePath, cred);
    }

    /**
     * Constructor for the <code>Srvsvc</code> class.
     *
     * @param sharePath   the remote server
     * @param cred        the credentials to be used for establishing the connection
     * @param mountParams the mounting parameters
     * @throws NqException on failure
     */
    public Srvsvc(String sharePath, Credentials cred, MountParams mountParams) throws NqException {
        super(sharePath, cred, mountParams);
    }

    /**
     * Constructor for the <code>Srvsvc</code> class.
     *
     * @param sharePath                the remote server
     * @param cred                     the credentials to be used for establishing the connection
     * @param mountParams              the mounting parameters
     * @param maxReceiveFragmentLength the maximal length of receive fragment, bytes
     * @throws NqException on failure
     */
    public Srvsvc(String sharePath, Credentials cred, MountParams mountParams, int maxReceiveFragmentLength) throws NqException {
        super(sharePath, cred, mountParams, maxReceiveFragmentLength);
    }
    /**
     * @param sharePath                the remote server
     * @param cred                     the credentials to be used for establishing the connection
     * @param mountParams              the mounting parameters
     * @param maxReceiveFragmentLength the maximal length of receive fragment, bytes
     * @param maxBufferLength          the maximal length for the buffer for info from server
     * @throws NqException on failure
     */
    public Srvsvc(String sharePath, Credentials cred, MountParams mountParams, int maxReceiveFragmentLength, long maxBufferLength) throws NqException {
        super(sharePath, cred, mountParams, maxReceiveFragmentLength, maxBufferLength);
    }

    /**
     * Gets an iterator for running through information about every file
     * share on the remote server.
     * <p>
     * This method duplicates the functionality available through the
     * {@link #getSharesList getSharesList} method.
     *
     * @return an iterator for running through the list of shares.
     * @throws NqException thrown if enumerating the shares for the host failed
     */
    @Override
    public Iterator<Share.Info> shareEnum() throws NqException {
        return super.shareEnum();
    }

    /**
     * Returns a list containing information about every file share on the
     * remote server.
     *
     * <p>
     * This method duplicates the functionality available through the
     * {@link #shareEnum shareEnum} method.
     *
     * @return a list containing information about every share on the remote server.
     * @throws NqException on failure
     */
    public List<Share.Info> getSharesList() throws NqException {
        TraceLog.get().enter(200);
        List<Share.Info> shares = getInternalShareList();
        TraceLog.get().exit("Number of shares returned: ", shares.size(), 200);
        return shares;
    }

    /**
     * Returns a list containing information about every file share on the
     * remote server, starting from the given index.
     *
     * <p>
     * This method duplicates the functionality available through the
     * {@link #shareEnum shareEnum} method.
     *
     * @param startShare the start share to return. Indicated by numbered index in raw list. '0' a first share, '1' a second share and so on.
     * @return a list containing information about every share on the remote server starting from specified 'startIndex'.
     * @throws NqException in case the specified share index is invalid (according to found number of shares)
     */
    public List<Share.Info> getSharesList(int startShare) throws NqException {
        // Passing MAX_NUM_OF_SHARES returns every share from startShare to the end of the list.
        return getSharesList(startShare, MAX_NUM_OF_SHARES);
    }

    /**
     * Returns a list containing information about the file shares on the
     * remote server within the given index range.
     *
     * <p>
     * This method duplicates the functionality available through the
     * {@link #shareEnum shareEnum} method.
     *
     * @param startShareIndex the start share index to return. '0' returns a first share, stored at server, '1' a second share and so on.
     * @param endShareIndex   the end share index (exclusive). '-1' returns all shares from the start index. A value greater than the number of shares is limited to that number.
     * @return a list containing information about every share on the remote server starting from specified 'startIndex'
     * and ending with specified 'endIndex'.
     * @throws NqException in case the specified share index is invalid (according to found number of shares)
     */
    public List<Share.Info> getSharesList(int startShareIndex, int endShareIndex) throws NqException {
        // This trace shows the end index as passed by the caller, before it is clamped to the list
        // size.
        TraceLog.get().enter("startIndex = " + startShareIndex + ", endIndex = " + endShareIndex, 200);
        List<Share.Info> shares = getInternalShareList();
        // An end index past the list is cut down to the size. For example, with 5 shares, 10
        // becomes 5, and start 2 then returns shares 2 to 4. A value of -1 stays -1. Any other
        // negative value also stays negative and makes subList throw.
        endShareIndex = Math.min(shares.size(), endShareIndex);
        try {
            // With no shares, min(0, -1) still gives -1. A start of 0 then returns an empty list,
            // and any larger start fails.
            if (endShareIndex == MAX_NUM_OF_SHARES) {
                // subList returns a view backed by the list from getInternalShareList, not a
                // separate copy.
                shares = shares.subList(startShareIndex, shares.size());
            } else {
                shares = shares.subList(startShareIndex, endShareIndex);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new NqException(e.getMessage(), e, BAD_ARGUMENT);
        }
        TraceLog.get().exit("Number of shares returned: ", shares.size(), 200);
        return shares;
    }

    /**
     * Returns a list containing information about the next file shares the remote
     * server enumerates on every call of this method.
     *
     * @return a list containing information about file shares on the remote server, or null.
     * @throws NqException on failure
     */
    public List<Share.Info> getNextShares() throws NqException {
        TraceLog.get().enter(200);
        List<Share.Info> shares = getInternalNextShares();
        // getInternalNextShares can return null, so the size is read only when a list came back.
        // Calling size() on null would throw inside the trace call.
        TraceLog.get().exit("Number of shares returned: " + (null == shares ? "null" : shares.size()), 200);
        return shares;
    }

    /**
     * Sets maximal size of bytes for the internal buffer for server answers.
     * If the initial buffer is too small for reply, the bigger buffer will be allocated,
     * but maximum value shall be not greater than specified here.
     *
     * @param maxBufferLength a new maximum buffer for server reply, bytes
     * @throws NqException on failure
     */
    public void setMaxEnumBufferLength(long maxBufferLength) throws NqException {
        TraceLog.get().enter("maxEnumBufferLength = " + maxBufferLength, 200);
        // No range check is made here, and the value is passed on unchanged.
        setInternalMaxEnumBufferLength(maxBufferLength);
        TraceLog.get().exit(200);
    }
}
