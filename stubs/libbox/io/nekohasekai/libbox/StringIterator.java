// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
    int len();
}
