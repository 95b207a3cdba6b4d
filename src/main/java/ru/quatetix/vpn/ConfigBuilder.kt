package ru.quatetix.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Собирает конфиг sing-box (формат 1.12) из профиля и режима перехвата.
 */
object ConfigBuilder {

    /** Режимы перехвата: код и подпись для выбора на экране. */
    val MODES = listOf(
        "a" to "РФ напрямую, остальное через VPN",
        "c" to "Всё через VPN",
    )

    /** Обновления прошивки и системных приложений Samsung — мимо туннеля (кроме режима 'c'). */
    val SAMSUNG_UPDATE_PACKAGES = listOf(
        "com.wssyncmldm",
        "com.sec.android.soagent",
        "com.sec.android.fotaprovider",
        "com.samsung.sdm",
        "com.samsung.android.app.updatecenter",
        "com.sec.android.app.samsungapps",
    )

    // DNS, который сервис выдаёт TUN-интерфейсу
    const val LOCAL_DNS = "77.88.8.8"

    fun build(profile: Profile, geoDir: String, logPath: String, mode: String): String {
        // Everything but mode 'c' sends RU sites direct, as the service does with RU apps.
        val ru = mode != "c"

        val outbounds = JSONArray().put(
            JSONObject()
                .put("type", "hysteria2").put("tag", "hy2")
                .put("server", profile.serverIp).put("server_port", profile.hy2Port)
                .put("password", profile.hy2Password)
                .put("tls", JSONObject().put("enabled", true).put("server_name", profile.hy2Sni)),
        )
        val proxies = JSONArray().put("hy2")
        // Reality is used only when the server gave its uuid and public key.
        if (profile.realityUuid.isNotEmpty() && profile.realityPbk.isNotEmpty()) {
            outbounds.put(
                JSONObject()
                    .put("type", "vless").put("tag", "reality")
                    .put("server", profile.serverIp).put("server_port", profile.realityPort)
                    .put("uuid", profile.realityUuid).put("flow", profile.realityFlow)
                    .put(
                        "tls",
                        JSONObject()
                            .put("enabled", true).put("server_name", profile.realitySni)
                            .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                            .put(
                                "reality",
                                JSONObject().put("enabled", true)
                                    .put("public_key", profile.realityPbk).put("short_id", profile.realitySid),
                            ),
                    ),
            )
            proxies.put("reality")
        }
        outbounds.put(JSONObject().put("type", "urltest").put("tag", "proxy").put("outbounds", proxies))
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))

        val dns = JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(JSONObject().put("type", "tls").put("tag", "remote").put("server", "1.1.1.1").put("detour", "proxy"))
                    .put(JSONObject().put("type", "udp").put("tag", "local").put("server", LOCAL_DNS)),
            )
            .put("final", "remote")

        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        val route = JSONObject()
        if (ru) {
            // РФ-домены резолвим локально, РФ-адреса и домены идут напрямую
            dns.put("rules", JSONArray().put(JSONObject().put("rule_set", JSONArray().put("geosite-ru")).put("server", "local")))
            route.put(
                "rule_set",
                JSONArray()
                    .put(ruleSet("geoip-ru", "$geoDir/geoip-ru.srs"))
                    .put(ruleSet("geosite-ru", "$geoDir/geosite-ru.srs")),
            )
            rules.put(JSONObject().put("rule_set", JSONArray().put("geoip-ru").put("geosite-ru")).put("outbound", "direct"))
        }
        route.put("rules", rules)
            .put("final", "proxy")
            .put("auto_detect_interface", true)
            // serverIp может быть именем хоста (Api.migrateServerIp)
            .put("default_domain_resolver", "local")

        val tun = JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 9000)
            .put("auto_route", true)
            .put("stack", "mixed")
            // локальная сеть остаётся вне туннеля
            .put("route_exclude_address", JSONArray().put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16"))

        return JSONObject()
            .put("log", JSONObject().put("level", "info").put("output", logPath).put("timestamp", true))
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", outbounds)
            .put("route", route)
            .toString()
    }

    private fun ruleSet(tag: String, path: String) =
        JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", path)
}
