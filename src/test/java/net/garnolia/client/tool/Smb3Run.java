package net.garnolia.client.tool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** One run of smb3 in a JVM of its own, as a user runs it: its exit code and what it printed. */
public record Smb3Run(int code, byte[] stdout, String out, String err) {

    /**
     * Runs smb3 with {@code args} in a JVM given {@code jvmOptions}, with no standard input; the
     * environment loses SMB3_PASSWORD and then gains {@code env}.
     */
    public static Smb3Run of(List<String> jvmOptions, Map<String, String> env, List<String> args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), SmbCli.class.getName()));
        command.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().remove("SMB3_PASSWORD");
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().close();
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
            try {
                return p.getErrorStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        byte[] out = p.getInputStream().readAllBytes();
        int code = p.waitFor();
        return new Smb3Run(code, out, new String(out, StandardCharsets.UTF_8), new String(err.get(), StandardCharsets.UTF_8));
    }
}
