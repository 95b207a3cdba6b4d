// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    void autoDetectInterfaceControl(int fd) throws Exception;
    ConnectionOwner findConnectionOwner(int ipProto, String srcIp, int srcPort, String destIp, int destPort) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    boolean useProcFS();
    StringIterator systemCertificates();
    void clearDNSCache();
    void sendNotification(Notification notification) throws Exception;
    LocalDNSTransport localDNSTransport();
    WIFIState readWIFIState();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    boolean usePlatformAutoDetectInterfaceControl();
}
