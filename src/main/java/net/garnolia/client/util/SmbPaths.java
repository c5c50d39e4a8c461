package net.garnolia.client.util;

/** UNC path handling. */
public final class SmbPaths {

    private SmbPaths() {}

    /**
     * Splits {@code \\server\share\dir\file} into server, share and the path within the share.
     * Forward slashes count as separators too; the path comes back with single backslashes and
     * no leading or trailing one, and is {@code ""} for the share root.
     *
     * @return {@code {server, share, pathInShare}}
     * @throws IllegalArgumentException when there is no server or no share
     */
    public static String[] parseUnc(String unc) {
        String s = unc == null ? "" : unc.replace('/', '\\');
        if (!s.startsWith("\\\\")) {
            throw new IllegalArgumentException("not a UNC path: " + unc);
        }
        String[] parts = s.substring(2).split("\\\\");
        if (parts.length < 1 || parts[0].isEmpty()) {
            throw new IllegalArgumentException("no server name in " + unc);
        }
        if (parts.length < 2 || parts[1].isEmpty()) {
            throw new IllegalArgumentException("no share name in " + unc);
        }
        StringBuilder path = new StringBuilder();
        for (int i = 2; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                path.append(path.length() == 0 ? "" : "\\").append(parts[i]);
            }
        }
        return new String[] {parts[0], parts[1], path.toString()};
    }
}
