/*
 * Stand-in for io.nekohasekai.libbox, the Java binding of the sing-box core, which is Go and native
 * code and is not served by any registry. It holds only the members the app calls. It reads the
 * config it is given and calls the platform interface back (TUN, default-interface monitor); it
 * routes no traffic.
 */
package io.nekohasekai.libbox;

public final class Libbox {
    private Libbox() {}

    static volatile String stderrPath;
    static volatile SetupOptions setupOptions;

    public static void redirectStderr(String path) { stderrPath = path; }

    public static void setup(SetupOptions options) { setupOptions = options; }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
