package com.lanmetia.nq.auth;

/**
 * A user name and password for signing on to a server. An empty user name stands for an
 * anonymous logon.
 */
public class Credentials {

    private final String user;
    private final char[] password;

    /**
     * @param user     the user name: a bare name, {@code DOMAIN/user} or {@code user@domain}
     * @param password the password; the array is kept, not copied
     */
    public Credentials(String user, char[] password) {
        this.user = user;
        this.password = password;
    }

    /** @return the user name */
    public String getUser() {
        return user;
    }

    /** @return the password */
    public char[] getPassword() {
        return password;
    }
}
