package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.SessionId;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.gss.RpcSecGss;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;

/**
 * One live NFSv4.1 connection: an RPC transport, an established clientid and
 * session, a pool of replay slots, and the lease-renewal thread.
 *
 * <p>Every operation after the session exists is a {@link Compound} sent through
 * {@link #compound(String, List)}, which owns the sequencing, retry and session
 * rebuilding that the NFSv4.1 session model requires.
 */
public final class Nfs4Connection implements Closeable
{
	/** NFSv4 program and version. */
	private static final int PROGRAM = 100003;
	private static final int VERSION = 4;

	/** Lease seconds assumed until the server says otherwise. */
	private static final int DEFAULT_LEASE_SECONDS = 90;

	private final String host;
	private final Nfs4Config config;
	private final Nfs4Credentials credentials;
	private final ClientOwner clientOwner;
	private final RpcSecurity security;
	private final RpcClient rpc;

	private final ScheduledExecutorService leaseTimer;
	private final AtomicBoolean closed = new AtomicBoolean();

	private volatile SessionId sessionId;
	private volatile SlotTable slots;
	private volatile ChannelAttrs foreChannel;
	/**
	 * 0 until EXCHANGE_ID succeeds; close() skips DESTROY_CLIENTID while it is 0.
	 */
	private volatile long clientId;

	/** The sequence id to stamp on the next CREATE_SESSION, for this clientid. */
	private volatile long createSessionSequence = 1;

	/** Negotiated lease duration in seconds. */
	private volatile int leaseSeconds = DEFAULT_LEASE_SECONDS;

	private volatile ScheduledFuture<?> renewTask;

	/** When the most recent reply arrived — to anything, not only RENEW. */
	private volatile long lastContactMillis = System.currentTimeMillis();


	/**
	 * Connects to {@code host} and opens a session, from which {@link #mount(String)} mounts exports.
	 * If the session cannot be set up, closeQuietly() stops the timer and transport without
	 * sending any DESTROY operations, and the failure is rethrown.
	 */
	public Nfs4Connection(String host, Nfs4Credentials credentials, Nfs4Config config) throws IOException
	{
		this.host = host;
		this.config = config;
		this.credentials = credentials;
		this.security = credentials.newSecurity(host);
		this.rpc = new RpcClient(host, config.port(), security, config.rpc());
		this.clientOwner = buildClientOwner(host, credentials, config, security);

		// A daemon thread, so an unclosed connection does not keep the JVM running.
		this.leaseTimer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "nfs4-lease-" + host);
			t.setDaemon(true);
			return t;
		});

		try
		{
			establishSession();
			scheduleRenewal();
		}
		catch (IOException | RuntimeException e)
		{
			closeQuietly();
			throw e;
		}
	}


	// ---------------------------------------------------------------------------
	// Connection introductions
	//
	// The client owner string identifies the client rather than the connection, so
	// several connections of one client to one server share it. The lock table below
	// keeps two introductions (EXCHANGE_ID and CREATE_SESSION) of one identity to one
	// server from being in flight together.
	// ---------------------------------------------------------------------------

	/**
	 * Uses the configured client owner string, or derives one from the local host name,
	 * the credentials' identity (the Kerberos principal under GSS) and the server.
	 */
	private static ClientOwner buildClientOwner(String host, Nfs4Credentials creds, Nfs4Config cfg, RpcSecurity security)
	{
		String id = cfg.clientOwnerId();
		if (id == null)
		{
			String who = creds.identityHint();
			// Under GSS the Kerberos client name replaces the credentials' hint.
			if (security instanceof RpcSecGss gss && gss.clientName() != null)
				who = "krb5:" + gss.clientName();
			id = "nfs4-client/" + localHostName() + "/" + who + "/" + host;
		}
		// The verifier is static, so every connection in this JVM presents the same client
		// instance to the server.
		return ClientOwner.of(id, CLIENT_INSTANCE_VERIFIER);
	}


	/** The verifier this client announces on every introduction, random once per instance of the client. */
	private static final Verifier CLIENT_INSTANCE_VERIFIER = Verifier.random();


	private static String localHostName()
	{
		try
		{
			String h = InetAddress.getLocalHost().getHostName();
			return h != null && !h.isEmpty() ? h : "java";
		}
		catch (UnknownHostException e)
		{
			return "java";
		}
	}


	/**
	 * One lock per client owner and server, taken for the duration of an introduction.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock>
		INTRODUCTIONS = new ConcurrentHashMap<>();


	/**
	 * The most times a repeatable compound whose reply could not be verified is sent
	 * again before the failure is thrown.
	 */
	private static final int MAX_UNVERIFIED_REPEATS = 4;


	/** The turn this connection takes to announce itself to its server. */
	private ReentrantLock turn()
	{
		// The key is server, port and owner string, for example "srv:2049/nfs4-client/h/u/srv".
		// Connections that share all three also share the lock.
		return INTRODUCTIONS.computeIfAbsent(
			host + ":" + config.port() + "/" + new String(
				clientOwner.ownerId(), StandardCharsets.UTF_8),
			k -> new ReentrantLock());
	}


	/**
	 * Runs the EXCHANGE_ID and CREATE_SESSION introduction under the connection's turn,
	 * then RECLAIM_COMPLETE and the lease time read outside it.
	 */
	private synchronized void establishSession() throws IOException
	{
		// The turn is reentrant, and this method is synchronized, so a rebuild from inside
		// compound() cannot overlap another rebuild on this connection.
		ReentrantLock turn = turn();
		turn.lock();
		try
		{
			exchangeId();
			createSession();
		}
		finally
		{
			turn.unlock();
		}

		// Both calls go through compound(), which needs the sessionId and slots that
		// createSession() has just set, so they must come after it.
		reclaimComplete();
		readLeaseTime();

		NfsLog.info("NFSv4.1 session %s established with %s (clientid %x, %d slots, lease %ds)",
			sessionId, host, this.clientId, slots.size(), leaseSeconds);
	}


	/** Introduces the client with EXCHANGE_ID and records the clientid it is given. */
	private void exchangeId() throws IOException
	{
		// EXCHGID4_FLAG_USE_NON_PNFS | EXCHGID4_FLAG_SUPP_MOVED_REFER
		NfsOpArg.ExchangeId arg = new NfsOpArg.ExchangeId(clientOwner,
			0x00010001, config.implId());

		Compound.Res res = compoundNoSequence("exchange_id", List.of(arg));
		require(res, "EXCHANGE_ID");

		NfsOpRes.ExchangeId out = (NfsOpRes.ExchangeId) res.at(0);
		this.clientId = out.clientId();
		// CREATE_SESSION must carry the sequence id that EXCHANGE_ID returned.
		this.createSessionSequence = out.sequenceId();

		NfsLog.debug("EXCHANGE_ID: clientid=%x sequence=%d flags=%08x server=%s",
			out.clientId(), out.sequenceId(), out.flags(), out.serverOwner());
	}


	private void createSession() throws IOException
	{
		// Leave 4 KiB above the transfer sizes for the rest of each request and reply.
		long maxRequest  = config.maxWriteSize() + 4096L;
		long maxResponse = config.maxReadSize()  + 4096L;

		ChannelAttrs proposal = ChannelAttrs.of(maxRequest, maxResponse, 4096, 4096, config.slotCount());
		ChannelAttrs noBackChannel = ChannelAttrs.of(4096, 4096, 0, 2, 1);

		NfsOpArg.CreateSession arg = new NfsOpArg.CreateSession(clientId, createSessionSequence,
			0, proposal, noBackChannel, 0);

		Compound.Res res = compoundNoSequence("create_session", List.of(arg));
		require(res, "CREATE_SESSION");

		NfsOpRes.CreateSession out = (NfsOpRes.CreateSession) res.at(0);
		this.sessionId = out.sessionId();
		this.foreChannel = out.foreChannel();

		// Never use more slots than the server will index (0..maxRequests-1).
		int granted = (int) Math.min(Integer.MAX_VALUE, out.foreChannel().maxRequests());
		int size = Math.max(1, Math.min(config.slotCount(), granted));
		this.slots = new SlotTable(size);

		NfsLog.debug("CREATE_SESSION: %s, fore channel %s", sessionId, foreChannel);
	}


	/** Tells the server that this client has no state to reclaim. */
	private void reclaimComplete() throws IOException
	{
		Compound.Res res = compound("reclaim_complete",
			List.of(new NfsOpArg.ReclaimComplete(false)));

		// COMPLETE_ALREADY counts as success; other failures are only logged.
		if (!res.isOk() && res.status() != Nfs4Errors.NFS4ERR_COMPLETE_ALREADY)
		{
			// Not fatal for basic operation, but worth recording.
			NfsLog.warn("RECLAIM_COMPLETE returned %s; continuing", Nfs4Errors.name(res.status()));
		}
	}


	/** Reads the server's lease period so renewals can be scheduled sensibly. */
	private void readLeaseTime()
	{
		// Any failure keeps the 90 s default. Only leases from 1 s up to just under a day are
		// accepted.
		try
		{
			// attribute 10 is lease_time
			Compound.Res res = compound("lease_time", List.of(
				NfsOpArg.PutRootFh.INSTANCE,
				new NfsOpArg.GetAttr(Bitmap4.of(10))));

			if (res.isOk() && res.at(1) instanceof NfsOpRes.GetAttr ga)
			{
				long lease = ga.attrs().uint(10, DEFAULT_LEASE_SECONDS);
				if (lease > 0 && lease < TimeUnit.DAYS.toSeconds(1))
					leaseSeconds = (int) lease;
			}
		}
		catch (IOException e)
		{
			NfsLog.debug("could not read lease_time, keeping the %ds default: %s",
				DEFAULT_LEASE_SECONDS, e.getMessage());
		}
	}


	/** Renews every third of the lease, at least 5 s apart, unless an interval is configured. */
	private void scheduleRenewal()
	{
		// For example, a 90 s lease gives 30,000 ms, and a 12 s lease gives 4,000 ms, which is
		// raised to 5,000.
		int interval = config.leaseRenewIntervalMs() > 0
			? config.leaseRenewIntervalMs()
			: Math.max(5_000, (int) (leaseSeconds * 1000L / 3));

		renewTask = leaseTimer.scheduleWithFixedDelay(this::renewLease,
			interval, interval, TimeUnit.MILLISECONDS);
	}


	private void renewLease()
	{
		if (closed.get())
			return;
		try
		{
			// Time since the server last answered this client, measured before the renewal is sent.
			long since = System.currentTimeMillis() - lastContactMillis;
			long leaseMillis = leaseSeconds * 1000L;
			// An empty compound still carries a SEQUENCE, and that is what renews the lease.
			Compound.Res res = compound("renew", List.of());

			if (!res.isOk())
			{
				NfsLog.warn("lease renewal returned %s", Nfs4Errors.name(res.status()));
			}
			else if (since > (leaseMillis * 2) / 3)
			{
				// The renewal went through, but after a silence long enough to put the lease at risk.
				NfsLog.warn("the server had not heard from this client for %d ms of a %d ms lease before "
					+ "this renewal; a transfer on this connection may be delaying the renewal behind its own "
					+ "writes, which ends in NFS4ERR_EXPIRED", since, leaseMillis);
			}
			else
				NfsLog.debug("lease renewed, %d ms since the last contact (lease %d ms)", since, leaseMillis);
		}
		catch (IOException e)
		{
			NfsLog.warn("lease renewal against %s failed: %s", host, e.getMessage());
		}
		catch (RuntimeException e)
		{
			// A task run by scheduleWithFixedDelay that throws is never run again, so no exception
			// may escape.
			NfsLog.error(e, "lease renewal against %s threw", host);
		}
	}


	// ---------------------------------------------------------------------------
	// Sending compounds
	//
	// Every compound is led by a SEQUENCE on a slot of the session. Retryable errors are
	// retried with backoff until the retry timeout, and a dead session is rebuilt once.
	// ---------------------------------------------------------------------------

	public Compound.Res compound(String tag, List<NfsOpArg> ops) throws IOException
	{
		// The deadline limits only retries of retryable statuses. Unverified repeats and the one
		// session rebuild are counted separately.
		long deadline = System.currentTimeMillis() + config.retryTimeoutMs();
		long backoff = 100;

		boolean rebuilt = false;
		int unverified = 0;
		while (true)
		{
			checkOpen();

			Compound.Res res;
			RpcException.Unverified doubted = null;
			SessionId sent;

			// The lock is fair, so a repeat waits until the compounds already in flight finish.
			// Holding it for writing keeps new ones out until the repeat is done.
			Lock turn = unverified > 0 ? turns.writeLock() : turns.readLock();
			turn.lock();
			try
			{
				// A rebuild holds the lock for writing, so the session and its table belong together.
				sent = this.sessionId;
				SlotTable table = this.slots;
				SlotTable.Slot slot = table.acquire(config.rpc().callTimeoutMs());
				try
				{
					res = executeWithSlot(tag, ops, table, slot);
				}
				catch (RpcException.Unverified e)
				{
					doubted = e;
					res = null;
				}
				finally
				{
					// A verified reply moves the slot's sequence on in executeWithSlot, only when its
					// SEQUENCE succeeded; an unverified one may have been consumed, so it moves on too.
					if (doubted != null)
						slot.advance();
					table.release(slot);
				}
			}
			finally
			{
				turn.unlock();
			}

			if (doubted != null)
			{
				// The reply could not be verified. A compound that is safe to repeat is sent
				// again, alone, a limited number of times; anything else fails.
				if (++unverified <= MAX_UNVERIFIED_REPEATS && isRepeatable(ops))
				{
					NfsLog.warn("%s: %s; sending it again, alone (%d of %d)",
						tag, doubted.getMessage(), unverified, MAX_UNVERIFIED_REPEATS);
					continue;
				}
				throw doubted;
			}

			int status = res.status();
			if (status == Nfs4Errors.NFS4_OK)
				return res;

			// The waits run 100, 200, 400, 800 ms and so on, capped at 5,000 ms.
			if (Nfs4Errors.isRetryable(status) && System.currentTimeMillis() < deadline)
			{
				NfsLog.debug("%s returned %s, retrying in %d ms", tag, Nfs4Errors.name(status), backoff);
				sleep(backoff);
				backoff = Math.min(backoff * 2, 5_000);
				continue;
			}

			// This is checked only after the retryable test, and allowed once per call. A rebuild
			// sends reclaimComplete() through a nested compound() that has its own allowance.
			if (Nfs4Errors.isSessionDead(status) && !rebuilt)
			{
				// The server lost our session (e.g. it rebooted). Establish a new one and
				// send the compound again.
				NfsLog.info("session with %s reported %s; rebuilding it", host, Nfs4Errors.name(status));
				rebuilt = true;
				// No compound holds a slot while the session is replaced, and a session that
				// another thread has already rebuilt is kept.
				turns.writeLock().lock();
				try
				{
					if (sent.equals(sessionId))
						establishSession();
				}
				finally
				{
					turns.writeLock().unlock();
				}
				continue;
			}

			// Other failures are returned, not thrown; callers use require() to turn them into
			// exceptions.
			return res;
		}
	}


	/**
	 * Held for reading by every compound, and for writing while a compound whose reply
	 * could not be verified is sent again, so that it goes alone, and while a dead session
	 * is rebuilt.
	 */
	private final ReentrantReadWriteLock turns =
		new ReentrantReadWriteLock(true);


	/**
	 * Whether every operation of the compound is safe to send again: filehandle
	 * operations, lookups, attribute reads, access checks, link and directory reads,
	 * reads, writes, commits and lock tests.
	 */
	static boolean isRepeatable(List<NfsOpArg> ops)
	{
		// An empty list counts as repeatable, so a bare renewal may be sent again.
		for (NfsOpArg op : ops)
		{
			boolean again =
				op instanceof NfsOpArg.PutFh || op instanceof NfsOpArg.PutRootFh
					|| op instanceof NfsOpArg.GetFh || op instanceof NfsOpArg.SaveFh
					|| op instanceof NfsOpArg.RestoreFh
					|| op instanceof NfsOpArg.Lookup || op instanceof NfsOpArg.LookupParent
					|| op instanceof NfsOpArg.GetAttr || op instanceof NfsOpArg.Access
					|| op instanceof NfsOpArg.ReadLink || op instanceof NfsOpArg.ReadDir
					|| op instanceof NfsOpArg.Read || op instanceof NfsOpArg.Write
					|| op instanceof NfsOpArg.Commit
					|| op instanceof NfsOpArg.LockTest;
			if (!again)
				return false;
		}
		return true;
	}


	private Compound.Res executeWithSlot(String tag, List<NfsOpArg> ops,
		SlotTable table, SlotTable.Slot slot) throws IOException
	{
		List<NfsOpArg> full = new ArrayList<>(ops.size() + 1);
		full.add(new NfsOpArg.Sequence(sessionId, slot.sequenceId(), slot.id(),
			table.highestSlotId(), false));
		full.addAll(ops);

		Compound.Res raw = send(tag, full);

		// A reply with no results is handed back as it is. Otherwise the first result must be
		// the SEQUENCE that was sent; anything else is a protocol violation.
		if (raw.results().isEmpty())
			return raw;

		NfsOpRes first = raw.results().get(0);
		if (first.opcode() != Nfs4Const.OP_SEQUENCE)
			throw new Nfs4ProtocolException("the first result of a COMPOUND is "
				+ Nfs4Const.opName(first.opcode()) + ", not the SEQUENCE that was sent");

		// The slot's sequence, slot limits and status flags move only on a successful SEQUENCE;
		// one the server refused (delay, bad slot) did not consume the slot.
		if (first instanceof NfsOpRes.Sequence seq && seq.isOk())
		{
			slot.advance();
			applySequenceResult(seq, table);
		}

		// Strip SEQUENCE from the results handed back to callers.
		return new Compound.Res(raw.status(), raw.tag(),
			raw.results().subList(1, raw.results().size()));
	}


	private void applySequenceResult(NfsOpRes.Sequence seq, SlotTable table)
	{
		if (!seq.sessionId().equals(sessionId))
			NfsLog.warn("SEQUENCE reply names a different session than the one in use");

		table.applyTargetHighest(seq.targetHighestSlotId());

		if (seq.hasRevokedState())
			NfsLog.warn("server reports revoked state on %s (sr_status_flags %08x); open files and locks held by this client may no longer be valid",
				host, seq.statusFlags());

		if (seq.needsReclaim())
			NfsLog.warn("server %s restarted and is asking for state reclaim; this client does not reclaim, so any open state must be re-established by reopening",
				host);
	}


	/**
	 * Runs a compound that deliberately carries no SEQUENCE. Used before the session
	 * exists (EXCHANGE_ID, CREATE_SESSION) and for DESTROY_SESSION and DESTROY_CLIENTID.
	 */
	public Compound.Res compoundNoSequence(String tag, List<NfsOpArg> ops) throws IOException
	{
		return send(tag, ops);
	}


	private Compound.Res send(String tag, List<NfsOpArg> ops) throws IOException
	{
		Compound.Args args = Compound.Args.of(tag, ops);
		Xdr encoded = new Xdr(512);
		args.encode(encoded);

		try
		{
			// procedure 1 is COMPOUND
			Xdr reply = rpc.call(PROGRAM, VERSION, 1, encoded);
			// Any reply counts as contact, including one that then fails to decode.
			lastContactMillis = System.currentTimeMillis();
			return Compound.Res.decode(reply);
		}
		catch (RpcException.Denied d)
		{
			if (d.isContextProblem())
			{
				// The GSS context was rejected. Surface it as a session problem.
				throw new Nfs4SessionExpiredException(Nfs4Errors.NFS4ERR_BADSESSION, 0,
					"the RPCSEC_GSS context was rejected: " + d.getMessage());
			}
			throw d;
		}
	}


	/**
	 * Throws the appropriate NFS4 exception if the compound did not succeed.
	 */
	public void require(Compound.Res res, String context) throws IOException
	{
		if (res.isOk())
			return;

		NfsOpRes failed = res.failedOp();
		// The opcode is 0 when no failed operation is found.
		int op = failed == null ? 0 : failed.opcode();

		// A lock denial carries the conflicting lock, so it gets its own exception type.
		if (failed instanceof NfsOpRes.Lock lk && lk.denied() != null)
			throw new Nfs4LockedException(res.status(), op, context + ": " + Nfs4Errors.name(res.status()), lk.denied());
		if (failed instanceof NfsOpRes.LockTest lt && lt.denied() != null)
			throw new Nfs4LockedException(res.status(), op, context + ": " + Nfs4Errors.name(res.status()), lt.denied());

		throw Nfs4Exception.of(res.status(), op, context);
	}


	// Accessors

	public String host() { return host; }

	public Nfs4Config config() { return config; }

	public Nfs4Credentials credentials() { return credentials; }

	public SessionId sessionId() { return sessionId; }

	public long clientId() { return clientId; }

	public int leaseSeconds() { return leaseSeconds; }

	public ChannelAttrs foreChannel() { return foreChannel; }

	/**
	 * The read size to actually use — the smaller of the configured size and what the
	 * server granted the session less 1 KiB of overhead, the latter floored at 4 KiB.
	 */
	public int maxRead()
	{
		// For example, a grant of 1,052,672 leaves 1,051,648, and the configured 1,048,576 is
		// used. A grant of 2,048 is raised to the 4,096 floor.
		long granted = foreChannel.maxResponseSize();
		long usable = Math.max(4096, granted - 1024);
		return (int) Math.min(config.maxReadSize(), usable);
	}

	/** The write size to actually use, preserving the accounting {@link #maxRead()} does. */
	public int maxWrite()
	{
		long granted = foreChannel.maxRequestSize();
		long usable = Math.max(4096, granted - 1024);
		return (int) Math.min(config.maxWriteSize(), usable);
	}

	public boolean isOpen()
	{
		// An expired security context also counts as closed.
		return !closed.get() && rpc.isOpen() && !security.isExpired();
	}

	/** Opens a mount of the given export. */
	public Nfs4Mount mount(String exportPath) throws IOException
	{
		return new Nfs4Mount(this, exportPath);
	}


	private void checkOpen() throws IOException
	{
		if (closed.get())
			throw new IOException("connection to " + host + " is closed");
	}


	private static void sleep(long ms) throws IOException
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while backing off");
		}
	}


	// ---------------------------------------------------------------------------
	// Teardown
	// ---------------------------------------------------------------------------

	/**
	 * Destroys the session and clientid (best effort) and closes the transport.
	 */
	@Override
	public void close()
	{
		// The compare-and-set lets only the first caller tear down.
		if (!closed.compareAndSet(false, true))
			return;

		ScheduledFuture<?> task = renewTask;
		if (task != null)
			task.cancel(false);

		// shutdownNow() interrupts a renewal that is already running.
		leaseTimer.shutdownNow();

		// A clean DESTROY_SESSION then DESTROY_CLIENTID lets the server release state
		// immediately instead of waiting for the lease to lapse.
		try
		{
			if (sessionId != null && !security.isExpired())
				compoundNoSequence("destroy_session",
					List.of(new NfsOpArg.DestroySession(sessionId)));

			// DESTROY_CLIENTID waits up to three seconds for the introduction turn, so it does
			// not run while another connection of the same client is introducing itself.
			if (clientId != 0 && !security.isExpired())
			{
				ReentrantLock t = turn();
				boolean mine = false;
				try
				{
					// If the turn is not obtained within 3 s, no DESTROY_CLIENTID is sent and the
					// clientid is left to lapse with its lease.
					mine = t.tryLock(3, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				if (mine)
					try
					{
						compoundNoSequence("destroy_clientid", List.of(new NfsOpArg.DestroyClientId(clientId)));
					}
					finally
					{
						t.unlock();
					}
			}
		}
		catch (IOException e)
		{
			NfsLog.debug("could not tear the session down cleanly: %s", e.getMessage());
		}

		rpc.close();
		NfsLog.debug("connection to %s closed", host);
	}


	private void closeQuietly()
	{
		// Unlike close(), this sends nothing to the server.
		closed.set(true);
		leaseTimer.shutdownNow();
		rpc.close();
	}


	@Override
	public String toString()
	{
		return "Nfs4Connection[" + host + ":" + config.port() + " " + sessionId + "]";
	}
}
