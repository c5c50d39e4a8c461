package com.lanmetia.nq.client;

/**
 * A share on a remote server.
 */
public final class Share {

    private Share() {
    }

    /**
     * A share as the server enumerates it.
     *
     * @param name    the share name, such as {@code IPC$}
     * @param type    the base share type: 0 disk, 1 print queue, 2 device, 3 IPC
     * @param comment the share's remark, or null when the server sent none
     */
    public record Info(String name, int type, String comment) {
    }
}
