package net.garnolia.client;

import java.util.Locale;

import javax.security.auth.Subject;

/** Who the client authenticates as, and with which mechanism. */
public final class SmbCredentials {

    /** The kind of credential; it picks the authenticator and how it proves the identity. */
    public enum Type {
        /** The null session: no user, no key. */
        ANONYMOUS,
        /** NTLM with a password. */
        PASSWORD,
        /** NTLM with the NT hash in place of the password. */
        NT_HASH,
        /** NTLM as the server's guest account. */
        GUEST,
        /** Kerberos, logging in through JAAS with a password. */
        KERBEROS_PASSWORD,
        /** Kerberos with the tickets of the current Subject or the platform's credential cache. */
        KERBEROS_SUBJECT
    }

    private final Type type;
    private final String domain;
    private final String username;
    private final char[] password;

    private SmbCredentials(Type type, String domain, String username, char[] password) {
        this.type = type;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    /**
     * NTLM credentials from a user name in one of the forms {@code DOMAIN/user} (or with a
     * backslash), {@code user@domain} or a bare {@code user} (no domain).
     */
    public static SmbCredentials of(String user, char[] password) {
        String[] du = split(user);
        return new SmbCredentials(Type.PASSWORD, du[0], du[1], password);
    }

    /** The null session. */
    public static SmbCredentials anonymous() {
        return new SmbCredentials(Type.ANONYMOUS, "", "", new char[0]);
    }

    /**
     * Kerberos credentials for a password login. The user name becomes the principal:
     * {@code CORP/alice} and {@code alice@corp} both give {@code alice@CORP}; a bare name is left to
     * the default realm.
     */
    public static SmbCredentials kerberos(String user, char[] password) {
        String[] du = split(user);
        String realm = du[0].toUpperCase(Locale.ROOT);
        String principal = realm.isEmpty() ? du[1] : du[1] + "@" + realm;
        return new SmbCredentials(Type.KERBEROS_PASSWORD, realm, principal, password);
    }

    /** Kerberos with the current Subject's tickets, or the platform credential cache. */
    public static SmbCredentials kerberosFromSubject() {
        return new SmbCredentials(Type.KERBEROS_SUBJECT, "", "", new char[0]);
    }

    /** {@code {domain, user}} from any of the accepted forms. */
    private static String[] split(String user) {
        int sep = Math.max(user.indexOf('/'), user.indexOf('\\'));
        if (sep >= 0) {
            return new String[] {user.substring(0, sep), user.substring(sep + 1)};
        }
        int at = user.lastIndexOf('@');
        if (at >= 0) {
            return new String[] {user.substring(at + 1), user.substring(0, at)};
        }
        return new String[] {"", user};
    }

    public Type type() {
        return type;
    }

    public boolean isKerberos() {
        return type == Type.KERBEROS_PASSWORD || type == Type.KERBEROS_SUBJECT;
    }

    public boolean isAnonymous() {
        return type == Type.ANONYMOUS;
    }

    /** The domain (the realm for Kerberos); empty when none was given. */
    public String domain() {
        return domain;
    }

    /** The user name (the principal for Kerberos); empty for the null session and the Subject. */
    public String username() {
        return username;
    }

    public char[] password() {
        return password;
    }

    /** The NT hash; none of the factories makes hash credentials, so {@code null}. */
    public byte[] ntHash() {
        return null;
    }

    /** The SPN the credential names; none of the factories sets one, so the host gives it. */
    public String servicePrincipalName() {
        return null;
    }

    /** The Subject to authenticate with; {@code null} means the ambient one. */
    public Subject subject() {
        return null;
    }

    @Override
    public String toString() {
        return "SmbCredentials[" + type + (username.isEmpty() ? "" : ", " + username) + "]";
    }
}
