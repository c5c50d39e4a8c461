package net.garnolia.client;

/**
 * One share a server offers, as its srvsvc enumeration reports it (MS-SRVS SHARE_INFO_1).
 *
 * @param name    the share name, such as {@code IPC$}
 * @param type    the base share type: 0 disk, 1 print queue, 2 device, 3 IPC; the special and
 *                temporary flags are left out
 * @param comment the share's remark, or null when the server sent none
 */
public record SmbShareInfo(String name, int type, String comment) {
}
