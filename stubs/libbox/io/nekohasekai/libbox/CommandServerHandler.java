// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void serviceReload() throws Exception;
    void serviceStop() throws Exception;
    void writeDebugMessage(String message);
}
