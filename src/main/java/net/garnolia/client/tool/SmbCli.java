/*
 * Implements the smb3 command-line tool: main parses the arguments into an Options holder and a
 * list of positionals, run dispatches on the first positional to one command method, and each
 * command builds an SmbClient from configOf, opens a share or session with credentialsOf, does its
 * work and closes everything through try-with-resources. Listings and fields go to stdout, while
 * transfer rates and errors go to stderr. The password is held as a char array in Options, which
 * main zeroes after run returns or throws. The exit status is 0 on success, 1 when a command fails
 * and 2 for a usage error.
 */
package net.garnolia.client.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbConnection;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbFileInfo;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.SmbVolumeInfo;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbPaths;

/**
 * The {@code smb3} command-line client, built on {@link SmbClient}.
 *
 * <pre>
 * smb3 &lt;command&gt; [options] &lt;arguments&gt;
 * </pre>
 *
 * <h2>Commands</h2>
 * <pre>
 * ls     &lt;unc&gt; [-l]        list a directory; -l adds size, attributes and mtime
 * get    &lt;unc&gt; &lt;local&gt;     download a file ("-" writes to stdout)
 * put    &lt;local&gt; &lt;unc&gt;     upload a file
 * rm     &lt;unc&gt;             delete a file, or an empty directory
 * mkdir  &lt;unc&gt;             create a directory, including missing parents
 * mv     &lt;unc&gt; &lt;unc&gt;       rename within one share
 * stat   &lt;unc&gt;             print every field of the file information
 * shares \\&lt;server&gt;        enumerate the shares a server offers
 * info   &lt;unc&gt;             dialect, signing, encryption and volume space
 * </pre>
 *
 * <h2>Options</h2>
 * <pre>
 * -u DOMAIN/user           user name; also accepts user@domain and a bare name
 * -p PASSWORD              password on the command line (INSECURE: it is visible in the shell
 *                          history and in the process list of every user on this host)
 * -P                       prompt for the password on the terminal, with no echo
 * -k                       use Kerberos instead of NTLM
 *     --no-encrypt         do not offer SMB3 encryption
 *     --min-dialect REV    lowest dialect to accept: 2.0.2, 2.1, 3.0, 3.0.2, 3.1.1
 *     --smb1               speak SMB1 (NT LM 0.12) instead of SMB2+, for Windows XP / Server 2003 era
 *                          servers; no encryption, and the client never tries SMB2
 *     --timeout SECONDS    connect, socket and request timeout
 * -v                       print a stack trace when something fails
 * -h, --help               this text
 * </pre>
 *
 * <p>When neither {@code -p} nor {@code -P} is given, the password comes from the
 * {@value #PASSWORD_ENV} environment variable, and failing that from an interactive prompt when a
 * terminal is attached.</p>
 */
public final class SmbCli {

    /**
     * An Instant carries no time zone, so the formatter needs one to resolve the date and hour
     * fields; timestamps print in the host's local zone. The pattern is 19 characters wide, which
     * matches the mtime column in the long listing.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Read by credentialsOf as the password fallback, and named in the help text and in the error
     * for -P without a terminal.
     */
    private static final String PASSWORD_ENV = "SMB3_PASSWORD";
    /**
     * Appended as a hint to UNC parse errors by unc.
     */
    private static final String UNC_SHAPE = "\\\\server\\share";

    /**
     * All members are static; the class is only an entry point.
     */
    private SmbCli() {
    }

    public static void main(String[] args) {
        var opts = new Options();
        var positional = new ArrayList<String>();

        // Parse errors are usage errors: usageError prints the usage text and exits with status 2,
        // so the return below is never reached.
        try {
            parse(args, opts, positional);
        } catch (IllegalArgumentException e) {
            usageError(e.getMessage());
            return;
        }

        // Help wins over everything else, including a missing or unknown command, as long as
        // parsing itself succeeded.
        if (opts.help) {
            System.out.print(usageText());
            System.exit(0);
            return;
        }

        if (positional.isEmpty()) {
            usageError("no command given");
            return;
        }

        int code = 0;
        // Each failure class maps to one message on stderr and exit status 1, with the stack trace
        // only under -v. IllegalArgumentException from a command, such as a bad UNC or wrong
        // arity, is treated as a usage error instead.
        try {
            run(positional, opts);
        } catch (SmbException e) {
            System.err.println(statusLine(e));
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IOException e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IllegalArgumentException e) {
            // usageError calls System.exit, and the finally block does not run once the JVM halts,
            // so the password has to be zeroed here first.
            opts.wipe();
            usageError(e.getMessage());
            return;
        } catch (RuntimeException e) {
            System.err.println(e);
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } finally {
            opts.wipe();
        }
        // Reached only after the finally block has wiped the password.
        System.exit(code);
    }

    private static String statusLine(SmbException e) {
        // A status of -1 means the exception carries no NT status, so the message text is printed
        // instead; otherwise the status is shown by its NTSTATUS name.
        return e.status() == -1
                ? String.valueOf(e.getMessage())
                : NtStatus.name(e.status());
    }

    private static String usageText() {
        // Inside the text block each backslash is written twice, so the four backslashes before
        // <server> print as two. Both %s placeholders receive the environment variable name.
        return """
                smb3 - SMB 3.1.1 client

                usage: smb3 <command> [options] <arguments>

                commands:
                  ls     <unc> [-l]        list a directory; -l adds size, attributes and mtime
                  get    <unc> <local>     download a file ("-" writes to stdout)
                  put    <local> <unc>     upload a file
                  rm     <unc>             delete a file, or an empty directory
                  mkdir  <unc>             create a directory, including missing parents
                  mv     <unc> <unc>       rename within one share
                  stat   <unc>             print every field of the file information
                  shares \\\\<server>        enumerate the shares a server offers
                  info   <unc>             dialect, signing, encryption and volume space

                options:
                  -u DOMAIN/user           user name; also accepts user@domain and a bare name
                  -p PASSWORD              password on the command line (INSECURE: it is visible in
                                           the shell history and in the process list of every user
                                           on this host -- prefer -P or %s)
                  -P                       prompt for the password on the terminal, with no echo
                  -k                       use Kerberos instead of NTLM
                      --no-encrypt         do not offer SMB3 encryption
                      --min-dialect REV    lowest dialect to accept: 2.0.2, 2.1, 3.0, 3.0.2, 3.1.1
                      --smb1               speak SMB1 (NT LM 0.12) instead, for Windows XP / Server
                                           2003 era servers; no encryption, and never tries SMB2
                      --timeout SECONDS    connect, socket and request timeout
                  -v                       print a stack trace when something fails
                  -h, --help               this text

                When neither -p nor -P is given the password is taken from the %s environment
                variable, and failing that you are prompted if a terminal is attached.

                Add -Dsmb3.trace=true to the java command line to log every PDU.

                examples:
                  smb3 ls \\\\fileserver\\projects\\2026 -l -u CORP/alice -P
                  smb3 get \\\\fileserver\\projects\\plan.xlsx ./plan.xlsx -u alice@corp -P
                  smb3 info \\\\fileserver\\projects -k
                """.formatted(PASSWORD_ENV, PASSWORD_ENV);
    }

    /**
     * Never returns normally, because it ends the JVM with status 2. A null or empty message
     * prints only the usage text.
     */
    private static void usageError(String message) {
        PrintStream err = System.err;
        if (message != null && !message.isEmpty()) {
            err.println("smb3: " + message);
        }
        err.print(usageText());
        System.exit(2);
    }

    /** Mutable option holder filled in by {@link #parse}. */
    private static final class Options {
        /**
         * Null until -u is given; a null or empty user selects anonymous or Kerberos-from-Subject
         * logins in credentialsOf.
         */
        String user;
        /**
         * Kept as a char array rather than a String so that wipe can overwrite it in place.
         */
        char[] password;
        boolean promptPassword;
        boolean kerberos;
        boolean longFormat;
        boolean verbose;
        boolean help;
        /**
         * Encryption is offered unless --no-encrypt clears this flag.
         */
        boolean encrypt = true;
        /**
         * Null means the SmbConfig default applies.
         */
        Smb2Dialect minDialect;
        boolean smb1;
        /**
         * Zero means not set; intOf only ever stores a positive value here.
         */
        int timeoutSeconds;

        /**
         * Overwrites every character with NUL before dropping the reference. A second call sees
         * null and does nothing.
         */
        void wipe() {
            if (password != null) {
                Arrays.fill(password, '\0');
                password = null;
            }
        }
    }

    /**
     * Options and positionals may appear in any order, so "ls \\srv\share -l" and "ls -l
     * \\srv\share" are equivalent. An option that takes a value consumes the next argument by
     * advancing i inside argOf's call, which makes the loop skip that argument.
     */
    private static void parse(String[] args, Options opts, List<String> positional) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "-u" -> opts.user = argOf(args, ++i, "-u");
                case "-p" -> opts.password = argOf(args, ++i, "-p").toCharArray();
                case "-P" -> opts.promptPassword = true;
                case "-k" -> opts.kerberos = true;
                case "-l" -> opts.longFormat = true;
                case "-v" -> opts.verbose = true;
                case "-h", "--help" -> opts.help = true;
                case "--no-encrypt" -> opts.encrypt = false;
                case "--min-dialect" -> opts.minDialect = dialectOf(argOf(args, ++i, "--min-dialect"));
                case "--smb1" -> opts.smb1 = true;
                case "--timeout" -> opts.timeoutSeconds = intOf(argOf(args, ++i, "--timeout"), "--timeout");
                default -> {
                    // A lone "-" is not treated as an option, so it reaches the positional list
                    // and get can use it to mean stdout.
                    if (arg.length() > 1 && arg.charAt(0) == '-') {
                        throw new IllegalArgumentException("unknown option " + arg);
                    }
                    positional.add(arg);
                }
            }
        }
    }

    private static String argOf(String[] args, int i, String option) {
        // Triggered when a value option is the last argument, such as a trailing -u.
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[i];
    }

    private static int intOf(String s, String option) {
        try {
            int v = Integer.parseInt(s);
            // Zero and negative values are rethrown as NumberFormatException so they reach the
            // same catch as non-numeric input; "--timeout 0" yields "--timeout needs a positive
            // number, not 0".
            if (v <= 0) {
                throw new NumberFormatException(s);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(option + " needs a positive number, not " + s);
        }
    }

    private static Smb2Dialect dialectOf(String s) {
        for (Smb2Dialect d : Smb2Dialect.values()) {
            // The wildcard and SMB1 entries cannot be chosen as a minimum dialect; SMB1 is reached
            // through --smb1 instead.
            if (d == Smb2Dialect.SMB_2_WILDCARD || d == Smb2Dialect.SMB_1) {
                continue;
            }
            // Either the dialect's label or its enum constant name is accepted, ignoring case.
            if (d.label().equalsIgnoreCase(s) || d.name().equalsIgnoreCase(s)) {
                return d;
            }
        }
        throw new IllegalArgumentException("unknown dialect " + s
                + "; try 2.0.2, 2.1, 3.0, 3.0.2 or 3.1.1");
    }

    private static SmbConfig configOf(Options opts) {
        // Starts from the defaults and only overrides the settings the user gave on the command
        // line.
        SmbConfig config = SmbConfig.defaults();
        if (!opts.encrypt) {
            config.encryptionEnabled(false);
        }
        if (opts.minDialect != null) {
            config.minDialect(opts.minDialect);
        }
        if (opts.smb1) {
            config.smb1(true);
        }
        if (opts.timeoutSeconds > 0) {
            // The multiplication is done in long so that large second counts cannot overflow int;
            // 30 seconds gives 30000 ms, while 3000000 seconds gives 3000000000, which is clamped
            // to 2147483647. The same value feeds all three timeouts.
            int ms = (int) Math.min(Integer.MAX_VALUE, opts.timeoutSeconds * 1000L);
            config.connectTimeoutMs(ms).socketTimeoutMs(ms).requestTimeoutMs(ms);
        }
        return config;
    }

    private static SmbCredentials credentialsOf(Options opts) {
        // -P takes priority over -p: any password given with -p is zeroed and replaced by the one
        // typed at the prompt.
        if (opts.promptPassword) {
            Console console = System.console();
            if (console == null) {
                // Thrown as IllegalArgumentException, so main reports it as a usage error with
                // status 2.
                throw new IllegalArgumentException(
                        "-P needs a terminal; use " + PASSWORD_ENV + " instead");
            }
            opts.wipe();
            opts.password = console.readPassword("Password: ");
        }
        // The environment variable is consulted only when neither -p nor -P supplied a password.
        if (opts.password == null) {
            String fromEnv = System.getenv(PASSWORD_ENV);
            if (fromEnv != null) {
                opts.password = fromEnv.toCharArray();
            }
        }

        if (opts.kerberos) {
            // With no explicit name, take the principal of the current Subject.
            if (opts.user == null || opts.user.isEmpty()) {
                return SmbCredentials.kerberosFromSubject();
            }
            // A Kerberos login with a name but no password passes an empty array rather than null.
            return SmbCredentials.kerberos(opts.user, opts.password == null ? new char[0] : opts.password);
        }

        // Without a user name an NTLM login is anonymous, and any password that was found is not
        // passed on.
        if (opts.user == null || opts.user.isEmpty()) {
            return SmbCredentials.anonymous();
        }
        // A named user still without a password is prompted for one when a terminal is attached;
        // with no terminal an empty password is sent.
        if (opts.password == null) {
            Console console = System.console();
            opts.password = console != null ? console.readPassword("Password for %s: ", opts.user)
                    : new char[0];
        }
        return SmbCredentials.of(opts.user, opts.password);
    }

    private static void run(List<String> positional, Options opts) throws IOException {
        // The command is lowercased with the root locale, so "LS" and "ls" pick the same branch on
        // any default locale. rest is a view over positional that holds the command's own
        // arguments.
        String command = positional.get(0).toLowerCase(Locale.ROOT);
        List<String> rest = positional.subList(1, positional.size());
        switch (command) {
            case "ls" -> list(one(rest, "ls"), opts);
            case "get" -> {
                String[] a = two(rest, "get");
                get(a[0], a[1], opts);
            }
            case "put" -> {
                String[] a = two(rest, "put");
                put(a[0], a[1], opts);
            }
            case "rm" -> remove(one(rest, "rm"), opts);
            case "mkdir" -> makeDirectory(one(rest, "mkdir"), opts);
            case "mv" -> {
                String[] a = two(rest, "mv");
                move(a[0], a[1], opts);
            }
            case "stat" -> stat(one(rest, "stat"), opts);
            case "shares" -> shares(one(rest, "shares"), opts);
            case "info" -> info(one(rest, "info"), opts);
            // Unknown commands end as a usage error with status 2 via main's
            // IllegalArgumentException handler.
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static String one(List<String> args, String command) {
        // Arity is exact, so a stray extra argument is rejected instead of ignored.
        if (args.size() != 1) {
            throw new IllegalArgumentException(command + " takes exactly one argument");
        }
        return args.get(0);
    }

    private static String[] two(List<String> args, String command) {
        if (args.size() != 2) {
            throw new IllegalArgumentException(command + " takes exactly two arguments");
        }
        return new String[] {args.get(0), args.get(1)};
    }

    /** Parses a UNC, pointing an {@code IllegalArgumentException} at the expected shape on failure. */
    private static String[] unc(String s) {
        try {
            // Every caller reads the result as server, share and path within the share, the path
            // being empty when the UNC names a share root.
            return SmbPaths.parseUnc(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " (expected a path of the form " + UNC_SHAPE + ")");
        }
    }

    // --- commands -----------------------------------------------------------

    private static void list(String uncPath, Options opts) throws IOException {
        // The client is opened before the share and closed after it, since try-with-resources
        // closes in reverse order; credentialsOf runs while the share is being opened, after the
        // client exists.
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {

            for (SmbFileInfo f : share.list(parts[2])) {
                // The long format prints attributes in 8 columns, size right-aligned in 14, the
                // 19-character timestamp, then the name; the short format only marks directories
                // with a trailing backslash.
                if (opts.longFormat) {
                    System.out.printf(Locale.ROOT, "%-8s %14d  %-19s  %s%n",
                            NtCreate.describeAttributes(f.attributes()),
                            f.size(),
                            timestamp(f.lastWriteTime()),
                            f.name());
                } else {
                    System.out.println(f.isDirectory() ? f.name() + "\\" : f.name());
                }
            }
        }
    }

    private static void get(String uncPath, String local, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        // "-" sends the file to stdout instead of creating a local file of that name.
        boolean toStdout = "-".equals(local);

        // The clock starts before connecting, so the reported time includes connection setup and
        // authentication as well as the transfer.
        long start = System.nanoTime();
        long bytes;
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {

            if (toStdout) {
                // Status goes to stderr; stdout carries the file and must stay clean.
                bytes = share.download(parts[2], System.out);
                // Flushes stdout so the downloaded bytes appear before the rate line is written to
                // stderr.
                System.out.flush();
            } else {
                // This inner stream is closed before the share and client, so the local file is
                // complete on disk before the connection shuts down.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
                    bytes = share.download(parts[2], out);
                }
            }
        }
        // Printed only after every resource has closed; if the download throws, no rate line
        // appears.
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void put(String local, String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);

        long start = System.nanoTime();
        long bytes;
        // Three resources close in reverse order: the local file, then the share, then the client.
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts));
                InputStream in = new BufferedInputStream(new FileInputStream(local))) {
            bytes = share.upload(parts[2], in);
        }
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void remove(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        // An empty path would aim the delete at the share root itself.
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("refusing to delete a share root");
        }
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {

            // The path is examined first because files and directories need different calls.
            SmbFileInfo info = share.stat(parts[2]);
            if (info.isDirectory()) {
                share.rmdir(parts[2], false);
            } else {
                share.delete(parts[2]);
            }
        }
    }

    private static void makeDirectory(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("no directory named in " + uncPath);
        }
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            share.mkdirs(parts[2]);
        }
    }

    private static void move(String fromUnc, String toUnc, Options opts) throws IOException {
        String[] from = unc(fromUnc);
        String[] to = unc(toUnc);
        // Server and share names are compared ignoring case, so \\FS\Data and \\fs\data count as
        // the same share.
        if (!from[0].equalsIgnoreCase(to[0]) || !from[1].equalsIgnoreCase(to[1])) {
            throw new IllegalArgumentException("mv cannot cross shares; copy with get and put instead");
        }
        if (from[2].isEmpty() || to[2].isEmpty()) {
            throw new IllegalArgumentException("mv needs a file or directory on both sides");
        }
        // The share is opened from the source UNC; the target only contributes its path within
        // that share.
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(from[0], from[1], credentialsOf(opts))) {
            share.rename(from[2], to[2], false);
        }
    }

    private static void stat(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {

            SmbFileInfo f = share.stat(parts[2]);
            field("name", f.name());
            field("path", f.path());
            field("size", f.size() + " bytes");
            field("allocation", f.allocationSize() + " bytes");
            // The raw attribute word is shown as eight hex digits next to its decoded names.
            field("attributes", String.format(Locale.ROOT, "0x%08X %s",
                    f.attributes(), NtCreate.describeAttributes(f.attributes())));
            field("directory", f.isDirectory());
            field("hidden", f.isHidden());
            field("system", f.isSystem());
            field("readonly", f.isReadOnly());
            field("archive", f.isArchive());
            field("symlink", f.isSymlink());
            field("compressed", f.isCompressed());
            field("encrypted", f.isEncrypted());
            field("created", timestamp(f.createTime()));
            field("accessed", timestamp(f.lastAccessTime()));
            field("modified", timestamp(f.lastWriteTime()));
            field("changed", timestamp(f.changeTime()));
            // The file ID appears both in decimal and as 16 hex digits.
            field("fileId", String.format(Locale.ROOT, "%d (0x%016X)", f.fileId(), f.fileId()));
            // A null or empty short name prints as "-".
            field("shortName", f.shortName() == null || f.shortName().isEmpty() ? "-" : f.shortName());
        }
    }

    private static void shares(String server, Options opts) throws IOException {
        // Accepts a bare host or a UNC; hostOf reduces either to the host name.
        String host = hostOf(server);
        // No share is opened: listing shares needs only a connection and an authenticated session,
        // which close before the client.
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbConnection connection = client.connect(host);
                SmbSession session = connection.authenticate(credentialsOf(opts))) {

            for (SmbShareInfo s : session.listShares()) {
                System.out.printf(Locale.ROOT, "%-24s %-8s %s%n",
                        s.name(), shareType(s.type()), s.comment() == null ? "" : s.comment());
            }
        }
    }

    private static void info(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {

            // The session and connection come from the open share and are not opened here, so they
            // are not among the resources this try block closes.
            SmbSession session = share.session();
            SmbConnection connection = session.connection();

            field("server", connection.host() + ":" + connection.port());
            field("dialect", connection.dialect().toString());
            field("serverGuid", Hex.guid(connection.serverGuid()));
            field("signing", connection.serverSigningRequired() ? "required by server" : "optional");
            field("encryption", encryptionState(connection, session, share));
            // Three outcomes: no server DFS support, server support only, or server support with
            // this share being a DFS namespace.
            field("dfs", connection.serverSupportsDfs()
                    ? (share.isDfs() ? "server capable, share is a DFS namespace" : "server capable")
                    : "not supported");
            field("maxRead", connection.maxReadSize() + " bytes");
            field("maxWrite", connection.maxWriteSize() + " bytes");
            field("maxTransact", connection.maxTransactSize() + " bytes");
            field("guest", session.isGuest() ? "yes" : "no");
            field("share", "\\\\" + parts[0] + "\\" + share.shareName());

            SmbVolumeInfo v = share.volumeInfo();
            field("label", v.label() == null || v.label().isEmpty() ? "-" : v.label());
            field("filesystem", v.fileSystemName());
            field("serial", String.format(Locale.ROOT, "0x%08X", v.serialNumber()));
            field("caseSensitive", v.isCaseSensitive());
            field("blockSize", v.blockSize() + " bytes");
            field("total", bytes(v.totalBytes()));
            field("free", bytes(v.freeBytes()));
            field("available", bytes(v.availableBytes()));
        }
    }

    private static String encryptionState(SmbConnection connection, SmbSession session, SmbDiskShare share) {
        // Checked from the narrowest scope outward, so a share that is encrypted reports that even
        // when the session is encrypted too.
        if (share.isEncrypted()) {
            return "in force on this share";
        }
        if (session.isEncrypted()) {
            return "in force on this session";
        }
        return connection.serverSupportsEncryption() ? "supported but not in use" : "not supported";
    }

    // --- formatting ---------------------------------------------------------

    private static void field(String name, Object value) {
        // The name is left-aligned in 14 columns so values line up in one column.
        System.out.printf(Locale.ROOT, "%-14s %s%n", name, value);
    }

    /** A bare host name, whether given as {@code fileserver} or {@code \\fileserver\IPC$}. */
    private static String hostOf(String server) {
        // Forward slashes are treated as backslashes, so "//fs/IPC$" and "\\fs\IPC$" are handled
        // alike.
        String s = server.replace('/', '\\');
        int i = 0;
        // Skips any number of leading separators; "\\fs\IPC$" becomes "fs\IPC$", and cutting at
        // the next separator leaves "fs".
        while (i < s.length() && s.charAt(i) == '\\') {
            i++;
        }
        s = s.substring(i);
        int cut = s.indexOf('\\');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        // Input made only of separators, such as "\\", leaves nothing after stripping.
        if (s.isEmpty()) {
            throw new IllegalArgumentException("no server name in " + server);
        }
        return s;
    }

    private static String shareType(int type) {
        // Codes outside the four named ones print as "type" followed by the number, so 7 shows as
        // "type7".
        return switch (type) {
            case 0 -> "disk";
            case 1 -> "printer";
            case 2 -> "device";
            case 3 -> "ipc";
            default -> "type" + type;
        };
    }

    private static String timestamp(long epochMillis) {
        // Zero and -1 are shown as "-" instead of being formatted as real instants.
        if (epochMillis == 0L || epochMillis == -1L) {
            return "-";
        }
        return TIMESTAMP.format(Instant.ofEpochMilli(epochMillis));
    }

    private static String throughput(long transferred, long elapsedNanos) {
        // Below half a millisecond no rate is reported, which keeps the division from producing
        // huge or infinite values. As an example, 10485760 bytes in 2.5 seconds gives 4194304
        // bytes per second, printed as "10.00 MiB in 2.50s (4.00 MiB/s)".
        double seconds = elapsedNanos / 1_000_000_000d;
        if (seconds <= 0.0005) {
            return bytes(transferred) + " transferred";
        }
        return String.format(Locale.ROOT, "%s in %.2fs (%s/s)",
                bytes(transferred), seconds, bytes((long) (transferred / seconds)));
    }

    private static String bytes(long n) {
        // Values under 1024, negatives included, are printed as whole bytes.
        if (n < 1024) {
            return n + " B";
        }
        String[] units = {"KiB", "MiB", "GiB", "TiB", "PiB"};
        double v = n;
        // Starting at -1 is safe because n is at least 1024 here, so the loop divides at least
        // once. For 1536 it divides once to 1.5 at index 0, giving "1.50 KiB".
        int u = -1;
        // The loop stops at PiB, so larger values are shown as a PiB count above 1024 instead of
        // overrunning the units array.
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%.2f %s", v, units[u]);
    }
}
