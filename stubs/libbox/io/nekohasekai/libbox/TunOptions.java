// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** What the tun inbound of the config asks of the platform's TUN device. */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
    private final List<RoutePrefix> route4 = new ArrayList<>(), route6 = new ArrayList<>();
    private final List<RoutePrefix> exclude4 = new ArrayList<>();

    TunOptions(JSONObject tun) {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route", false);
        split(tun.optJSONArray("address"), inet4, inet6);
        split(tun.optJSONArray("route_address"), route4, route6);
        split(tun.optJSONArray("route_exclude_address"), exclude4, new ArrayList<>());
    }

    private static void split(JSONArray cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        for (int i = 0; cidrs != null && i < cidrs.length(); i++) {
            String cidr = cidrs.optString(i);
            (cidr.contains(":") ? v6 : v4).add(new RoutePrefix(cidr));
        }
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(route4); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(route6); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return new RoutePrefixIterator(exclude4); }
}
