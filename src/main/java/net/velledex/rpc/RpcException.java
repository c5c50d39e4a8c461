package net.velledex.rpc;

import java.io.IOException;

/**
 * An RPC-level failure: framing, message shape, or a non-success reply_stat.
 * Distinct from {@link java.io.IOException}, which means the connection itself
 * no longer works.
 */
public class RpcException extends IOException {
    private static final long serialVersionUID = 1L;

    /** Protocol violations, malformed messages, oversized fragments. */
    public RpcException(String message) {
        // Also thrown by RecordChannel for oversize messages. As a subclass of IOException it is
        // caught by any IOException handler, so handlers that need to tell the two apart must
        // catch this first.
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A call the server accepted but could not execute: no such program,
     * version or procedure, for example.
     */
    public static final class Accept extends RpcException {
        private static final long serialVersionUID = 1L;
        private final int acceptStat;
        private final int lowVersion;
        private final int highVersion;
        /**
         * transient, so it is not serialised and is null after deserialisation. Only the
         * three-argument constructor sets it.
         */
        private final transient OpaqueAuth replyVerifier;

        public Accept(int acceptStat, String message) {
            this(acceptStat, 0, 0, message);
        }

        /**
         * lowVersion and highVersion are filled in for PROG_MISMATCH only, and are 0 otherwise.
         */
        public Accept(int acceptStat, int lowVersion, int highVersion, String message) {
            super(message);
            this.acceptStat = acceptStat;
            this.lowVersion = lowVersion;
            this.highVersion = highVersion;
            this.replyVerifier = null;
        }

        public Accept(int acceptStat, String message, OpaqueAuth replyVerifier) {
            super(message);
            this.acceptStat = acceptStat;
            this.lowVersion = 0;
            this.highVersion = 0;
            this.replyVerifier = replyVerifier;
        }

        /**
         * The verifier of the reply, if one was given.
         *
         * @return the reply verifier, or {@code null} if there was none
         */
        public OpaqueAuth replyVerifier() {
            return replyVerifier;
        }

        /** The MSG_ACCEPTED accept_stat that the server returned. */
        public int acceptStat() {
            return acceptStat;
        }

        /**
         * The lowest protocol version that is supported for this program, or 0 if none was reported.
         */
        public int lowVersion() {
            return lowVersion;
        }

        /**
         * The highest protocol version that is supported for this program, or 0 if none was reported.
         */
        public int highVersion() {
            return highVersion;
        }
    }

    /**
     * The server rejected the call, for an RPC version mismatch or an
     * authentication error, or a replacement context could not be made after it.
     */
    public static final class Denied extends RpcException {
        private static final long serialVersionUID = 1L;
        private final int rejectStat;
        private final int authStat;

        /**
         * authStat is 0 unless rejectStat is AUTH_ERROR, so isContextProblem is false for
         * RPC_MISMATCH and unknown reject_stat.
         */
        public Denied(int rejectStat, int authStat, String message) {
            super(message);
            this.rejectStat = rejectStat;
            this.authStat = authStat;
        }

        public int rejectStat() {
            return rejectStat;
        }

        public int authStat() {
            return authStat;
        }

        /** Whether the server has just told us that our cached context is no longer valid. */
        public boolean isContextProblem() {
            // RPCSEC_GSS_CREDPROBLEM and RPCSEC_GSS_CTXPROBLEM
            return authStat == 13 || authStat == 14;
        }
    }

    /**
     * The reply could not be verified. Not answered with a new context.
     */
    public static final class Unverified extends RpcException {
        private static final long serialVersionUID = 1L;

        /**
         * call() retries only Spent and Denied, so this reaches the caller the first time it
         * occurs.
         */
        public Unverified(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * No reply arrived inside the timeout.
     */
    public static final class Timeout extends RpcException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown from three waits: room for a call, a turn on the numbering or wire lock, and the
         * reply. Only the last means the call was written and may still run on the server.
         */
        public Timeout(String message) {
            super(message);
        }
    }
}
