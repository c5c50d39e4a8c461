package net.velledex.client;

import net.velledex.proto.NfsImplId;
import net.velledex.rpc.RpcConfig;

/**
 * Knobs for a client connection and the filesystem objects that come from it.
 *
 * <p>The defaults suit a connection to a server on the same network. For a server a
 * long way away, {@link #wideArea()} uses larger transfers, deeper read-ahead and
 * write-behind, and longer timeouts.
 *
 * <p>Around a kilobyte of what the server grants a session is left for protocol
 * overhead when a transfer is sized, and a transfer size is never taken below 4 KiB.
 *
 * <p>Instances are immutable; each setter returns a changed copy.
 */
public final class Nfs4Config
{
	/**
	 * Set in the constructor and shared by reference between copies; it is replaced only through
	 * rpc(RpcConfig).
	 */
	private RpcConfig rpc;
	/**
	 * 2049 is the standard NFS port.
	 */
	private int port = 2049;

	/**
	 * These sizes are upper bounds. The connection adds 4096 bytes to each when it proposes
	 * channel sizes, then caps each by what the server grants less 1024, with a floor of 4096.
	 */
	private int maxReadSize  = 1024 * 1024;
	private int maxWriteSize = 1024 * 1024;
	/**
	 * Counted in chunks; the setters raise anything below 1 to 1.
	 */
	private int readAhead    = 4;
	private int writeBehind  = 4;

	/** Slots requested at CREATE_SESSION — the number of calls that may be outstanding at once. */
	private int slotCount = 64;

	/** How long a failed call is retried before giving up, in milliseconds. */
	private int retryTimeoutMs = 120_000;

	/** Lease-renewal interval in ms; {@code 0} derives it from the server's lease time. */
	private int leaseRenewIntervalMs = 0;

	/** The identity domain. */
	private String idDomain;

	/**
	 * The client owner string, normally left to the connection to build. {@code null}
	 * derives one from the local host name, the client's identity and the server.
	 */
	private String clientOwnerId;

	private int readDirCount    = 32 * 1024;
	private int readDirMaxCount = 128 * 1024;

	/** Whether writes are sent as UNSTABLE and committed in bulk. */
	private boolean unstableWrites = true;

	/** Identity reported to the server at EXCHANGE_ID. */
	private NfsImplId implId = NfsImplId.of("nfs-client.example", "nfs4-client 1.0");


	/**
	 * Only defaults() and copy() create instances, so every instance starts from
	 * RpcConfig.defaults().
	 */
	private Nfs4Config()
	{
		this.rpc = RpcConfig.defaults();
	}


	public static Nfs4Config defaults()
	{
		return new Nfs4Config();
	}


	/**
	 * Settings tuned for a server far from the client: large transfers, deep read-ahead
	 * and write-behind, and generous timeouts.
	 */
	public static Nfs4Config wideArea()
	{
		// The RPC call timeout is raised to the same 180 s as the retry timeout.
		return defaults()
			.maxReadSize(4 * 1024 * 1024)
			.maxWriteSize(4 * 1024 * 1024)
			.readAhead(8)
			.writeBehind(8)
			.retryTimeoutMs(180_000)
			.rpc(RpcConfig.defaults().callTimeoutMs(180_000));
	}


	/**
	 * Every field must be listed here. A field left out falls back to its default in the result of
	 * every setter.
	 */
	private Nfs4Config copy()
	{
		Nfs4Config c = new Nfs4Config();
		c.rpc = this.rpc;
		c.port = this.port;
		c.maxReadSize = this.maxReadSize;
		c.maxWriteSize = this.maxWriteSize;
		c.readAhead = this.readAhead;
		c.writeBehind = this.writeBehind;
		c.slotCount = this.slotCount;
		c.retryTimeoutMs = this.retryTimeoutMs;
		c.leaseRenewIntervalMs = this.leaseRenewIntervalMs;
		c.idDomain = this.idDomain;
		c.clientOwnerId = this.clientOwnerId;
		c.readDirCount = this.readDirCount;
		c.readDirMaxCount = this.readDirMaxCount;
		c.unstableWrites = this.unstableWrites;
		c.implId = this.implId;
		return c;
	}


	public RpcConfig rpc()
	{
		return rpc;
	}


	public Nfs4Config rpc(RpcConfig value)
	{
		Nfs4Config c = copy();
		c.rpc = value;
		return c;
	}


	public int port()
	{
		return port;
	}


	public Nfs4Config port(int value)
	{
		Nfs4Config c = copy();
		c.port = value;
		return c;
	}


	public int maxReadSize()
	{
		return maxReadSize;
	}


	public Nfs4Config maxReadSize(int value)
	{
		Nfs4Config c = copy();
		c.maxReadSize = value;
		return c;
	}


	public int maxWriteSize()
	{
		return maxWriteSize;
	}


	public Nfs4Config maxWriteSize(int value)
	{
		Nfs4Config c = copy();
		c.maxWriteSize = value;
		return c;
	}


	public int readAhead()
	{
		return readAhead;
	}


	public Nfs4Config readAhead(int chunks)
	{
		Nfs4Config c = copy();
		c.readAhead = Math.max(1, chunks);
		return c;
	}


	public int writeBehind()
	{
		return writeBehind;
	}


	public Nfs4Config writeBehind(int chunks)
	{
		Nfs4Config c = copy();
		c.writeBehind = Math.max(1, chunks);
		return c;
	}


	public int slotCount()
	{
		return slotCount;
	}


	public Nfs4Config slotCount(int value)
	{
		Nfs4Config c = copy();
		// The connection lowers this further to what the server grants, never below 1.
		c.slotCount = Math.max(1, value);
		return c;
	}


	public int retryTimeoutMs()
	{
		return retryTimeoutMs;
	}


	public Nfs4Config retryTimeoutMs(int value)
	{
		Nfs4Config c = copy();
		// Not clamped. A value of 0 or less puts the deadline at or before the first attempt, so
		// retryable errors are returned without a retry.
		c.retryTimeoutMs = value;
		return c;
	}


	public int leaseRenewIntervalMs()
	{
		return leaseRenewIntervalMs;
	}


	public Nfs4Config leaseRenewIntervalMs(int value)
	{
		Nfs4Config c = copy();
		// Any value of 0 or less makes the connection derive the interval from the lease.
		c.leaseRenewIntervalMs = value;
		return c;
	}


	public String idDomain()
	{
		return idDomain;
	}


	public Nfs4Config idDomain(String value)
	{
		Nfs4Config c = copy();
		c.idDomain = value;
		return c;
	}


	/**
	 * The string this client introduces itself by, or {@code null} to have the connection
	 * derive one. Any value the caller supplies is used as given.
	 */
	public String clientOwnerId()
	{
		return clientOwnerId;
	}


	/** Gives the client owner string; see {@link #clientOwnerId()}. */
	public Nfs4Config clientOwnerId(String value)
	{
		Nfs4Config c = copy();
		c.clientOwnerId = value;
		return c;
	}


	public int readDirCount()
	{
		return readDirCount;
	}


	/** A hint, in bytes, of how much directory data to ask for per READDIR. */
	public Nfs4Config readDirCount(int value)
	{
		Nfs4Config c = copy();
		c.readDirCount = value;
		return c;
	}


	public int readDirMaxCount()
	{
		return readDirMaxCount;
	}


	/** The most directory data to accept in a single READDIR reply. */
	public Nfs4Config readDirMaxCount(int value)
	{
		Nfs4Config c = copy();
		c.readDirMaxCount = value;
		return c;
	}


	public boolean unstableWrites()
	{
		return unstableWrites;
	}


	/** @see #unstableWrites() */
	public Nfs4Config unstableWrites(boolean value)
	{
		Nfs4Config c = copy();
		c.unstableWrites = value;
		return c;
	}


	public NfsImplId implId()
	{
		return implId;
	}


	public Nfs4Config implId(NfsImplId value)
	{
		Nfs4Config c = copy();
		c.implId = value;
		return c;
	}
}
