package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;

import net.garnolia.client.ShareEnum;
import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbConnection;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShareInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The share enumeration behind {@link Srvsvc}. Every call signs on to the server afresh and
 * runs NetrShareEnum over its srvsvc pipe through the client's {@link ShareEnum}; nothing stays
 * open between calls.
 */
public class SrvsvcInternal {

    /** The error code for an argument out of range. */
    static final int BAD_ARGUMENT = -20;
    private static final int DEFAULT_RECEIVE_FRAGMENT = 4280;

    private final String host;
    private final Credentials cred;
    private final MountParams mountParams;
    private final int maxReceiveFragmentLength;
    private long maxBufferLength;
    private long resumeHandle;
    private boolean lastPageSent;

    /**
     * Enumerates anonymously.
     *
     * @param sharePath the server: {@code server}, {@code \\server} or any path below it, with
     *                  either kind of slash
     * @throws NqException when it names no server
     */
    public SrvsvcInternal(String sharePath) throws NqException {
        this(sharePath, null);
    }

    /**
     * @param sharePath the server
     * @param cred      the credentials; null or an empty user name for an anonymous logon
     * @throws NqException when {@code sharePath} names no server
     */
    public SrvsvcInternal(String sharePath, Credentials cred) throws NqException {
        this(sharePath, cred, null);
    }

    /**
     * @param sharePath   the server
     * @param cred        the credentials
     * @param mountParams how to connect; null for the defaults
     * @throws NqException when {@code sharePath} names no server
     */
    public SrvsvcInternal(String sharePath, Credentials cred, MountParams mountParams) throws NqException {
        this(sharePath, cred, mountParams, DEFAULT_RECEIVE_FRAGMENT);
    }

    /**
     * @param sharePath                the server
     * @param cred                     the credentials
     * @param mountParams              how to connect
     * @param maxReceiveFragmentLength the largest reply fragment the DCE/RPC bind offers to
     *                                 receive, 1432 to 65535 (checked when a call binds)
     * @throws NqException when {@code sharePath} names no server
     */
    public SrvsvcInternal(String sharePath, Credentials cred, MountParams mountParams, int maxReceiveFragmentLength)
            throws NqException {
        this(sharePath, cred, mountParams, maxReceiveFragmentLength, ShareEnum.MAX_PREFERRED_LENGTH);
    }

    /**
     * @param sharePath                the server
     * @param cred                     the credentials
     * @param mountParams              how to connect
     * @param maxReceiveFragmentLength the largest reply fragment the DCE/RPC bind offers to receive
     * @param maxBufferLength          NetrShareEnum's preferred maximum length for each page
     * @throws NqException when {@code sharePath} names no server or a length is out of range
     */
    public SrvsvcInternal(String sharePath, Credentials cred, MountParams mountParams, int maxReceiveFragmentLength,
            long maxBufferLength) throws NqException {
        String s = sharePath.replace('/', '\\').replaceFirst("^\\\\+", "");
        int cut = s.indexOf('\\');
        host = cut < 0 ? s : s.substring(0, cut);
        if (host.isEmpty()) {
            throw new NqException("no server name in " + sharePath, null, BAD_ARGUMENT);
        }
        this.cred = cred;
        this.mountParams = mountParams;
        this.maxReceiveFragmentLength = maxReceiveFragmentLength;
        this.maxBufferLength = bufferLength(maxBufferLength);
    }

    /**
     * @return an iterator over every share on the server, in server order
     * @throws NqException when the enumeration fails
     */
    public Iterator<Share.Info> shareEnum() throws NqException {
        return getInternalShareList().iterator();
    }

    /**
     * @return every share on the server, in server order, in a new list
     * @throws NqException when the enumeration fails
     */
    protected List<Share.Info> getInternalShareList() throws NqException {
        return infos(enumerate(ShareEnum::all));
    }

    /**
     * One page of the enumeration, as the server cuts it for the preferred maximum length; each
     * call continues with the server's resume handle.
     *
     * @return the next page, or null once the server's last page has been returned, after which
     *         the next call starts over
     * @throws NqException when the enumeration fails
     */
    protected List<Share.Info> getInternalNextShares() throws NqException {
        if (lastPageSent) {
            lastPageSent = false;
            resumeHandle = 0;
            return null;
        }
        ShareEnum.Page page = enumerate(e -> e.page(maxBufferLength, resumeHandle));
        resumeHandle = page.resumeHandle();
        lastPageSent = !page.more();
        return infos(page.shares());
    }

    /**
     * @param maxBufferLength NetrShareEnum's preferred maximum length for the pages to come, 0 to
     *                        0xFFFFFFFF; the latter asks for every share at once
     * @throws NqException when it is out of that range
     */
    protected void setInternalMaxEnumBufferLength(long maxBufferLength) throws NqException {
        this.maxBufferLength = bufferLength(maxBufferLength);
    }

    private static long bufferLength(long length) throws NqException {
        if (length < 0 || length > ShareEnum.MAX_PREFERRED_LENGTH) {
            throw new NqException("buffer length " + length + " is outside 0..0xFFFFFFFF", null, BAD_ARGUMENT);
        }
        return length;
    }

    private interface Call<T> {
        T on(ShareEnum shareEnum) throws IOException;
    }

    private <T> T enumerate(Call<T> call) throws NqException {
        try (SmbClient client = new SmbClient(config());
                SmbConnection connection = client.connect(host);
                SmbSession session = connection.authenticate(credentials());
                ShareEnum shareEnum = session.shareEnum()) {
            shareEnum.maxReceiveFragment(maxReceiveFragmentLength);
            return call.on(shareEnum);
        } catch (IllegalArgumentException e) {
            throw new NqException(e.getMessage(), e, BAD_ARGUMENT);
        } catch (IOException e) {
            throw new NqException("share enumeration on " + host + " failed: " + e, e,
                    e instanceof SmbException s ? s.status() : -1);
        }
    }

    private SmbConfig config() {
        SmbConfig config = SmbConfig.defaults();
        if (mountParams != null) {
            config.encryptionEnabled(mountParams.isEncryption());
            config.smb1(mountParams.isSmb1());
            int ms = mountParams.getTimeout();
            if (ms > 0) {
                config.connectTimeoutMs(ms).socketTimeoutMs(ms).requestTimeoutMs(ms);
            }
        }
        return config;
    }

    private SmbCredentials credentials() {
        return cred == null || cred.getUser() == null || cred.getUser().isEmpty()
                ? SmbCredentials.anonymous()
                : SmbCredentials.of(cred.getUser(), cred.getPassword());
    }

    private static List<Share.Info> infos(List<SmbShareInfo> shares) {
        List<Share.Info> infos = new ArrayList<>(shares.size());
        for (SmbShareInfo s : shares) {
            infos.add(new Share.Info(s.name(), s.type(), s.comment()));
        }
        return infos;
    }
}
