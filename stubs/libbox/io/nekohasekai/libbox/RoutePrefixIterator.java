// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

import java.util.List;

public final class RoutePrefixIterator {
    private final List<RoutePrefix> list;
    private int i;

    RoutePrefixIterator(List<RoutePrefix> list) { this.list = list; }

    public boolean hasNext() { return i < list.size(); }
    public RoutePrefix next() { return list.get(i++); }
}
