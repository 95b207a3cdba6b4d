// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index, mtu, flags, type;
    private StringIterator addresses;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    public void setMTU(int v) { mtu = v; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public void setFlags(int v) { flags = v; }
    public int getType() { return type; }
    public void setType(int v) { type = v; }
}
