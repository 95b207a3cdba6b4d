// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the config, opens the TUN through the platform and follows the default interface. Each
 * step is written as a line to the file that the config's log.output names.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private String logPath;
    private InterfaceUpdateListener monitor;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        handler.writeDebugMessage("command server started");
    }

    public void startOrReloadService(String configJson, OverrideOptions options) throws Exception {
        JSONObject config = new JSONObject(configJson);
        JSONObject log = config.optJSONObject("log");
        logPath = log == null ? null : log.optString("output", null);
        JSONObject tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if ("tun".equals(in.optString("type"))) tun = in;
        }
        if (tun == null) throw new Exception("config has no tun inbound");
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            log("INFO outbound/" + out.optString("type") + "[" + out.optString("tag") + "]: "
                + out.optString("server", "-") + ":" + out.optInt("server_port"));
        }
        log("INFO inbound/tun: " + tun.optJSONArray("address"));
        int fd = platform.openTun(new TunOptions(tun));
        log("INFO inbound/tun: started, fd " + fd);
        monitor = (name, index, expensive, constrained) ->
            log("INFO default interface: " + name + " (index " + index + ")");
        platform.startDefaultInterfaceMonitor(monitor);
        log("INFO sing-box started");
    }

    public void closeService() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        log("INFO sing-box closed");
    }

    public void close() {}

    private void log(String line) {
        if (logPath == null || logPath.isEmpty()) return;
        try (Writer w = new FileWriter(logPath, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
            // the core's log is best effort
        }
    }
}
