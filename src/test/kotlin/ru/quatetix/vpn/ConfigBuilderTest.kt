package ru.quatetix.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {

    private val hy2Only = Profile("vpn.test", 8443, "pw", "sni.test")

    private fun outbound(config: JSONObject, type: String): JSONObject? {
        val all = config.getJSONArray("outbounds")
        return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("type") == type }
    }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    @Test
    fun rules() {
        val a = JSONObject(ConfigBuilder.build(hy2Only, "/geo", "/logs/box.log", "a"))
        assertEquals("/logs/box.log", a.getJSONObject("log").getString("output"))

        val hy2 = outbound(a, "hysteria2")!!
        assertEquals("vpn.test", hy2.getString("server"))
        assertEquals(8443, hy2.getInt("server_port"))
        assertEquals("pw", hy2.getString("password"))
        assertEquals("sni.test", hy2.getJSONObject("tls").getString("server_name"))
        assertNull(outbound(a, "vless"))
        assertNull(outbound(JSONObject(ConfigBuilder.build(hy2Only.copy(realityUuid = "u"), "/geo", "/l", "a")), "vless"))

        val both = hy2Only.copy(realityUuid = "u", realityPbk = "k", realitySid = "s")
        val vless = outbound(JSONObject(ConfigBuilder.build(both, "/geo", "/l", "a")), "vless")!!
        assertEquals("u", vless.getString("uuid"))
        assertEquals("k", vless.getJSONObject("tls").getJSONObject("reality").getString("public_key"))

        // mode "a": both rule sets from geoDir, routed direct; mode "c": none
        val route = a.getJSONObject("route")
        val sets = route.getJSONArray("rule_set")
        assertEquals(listOf("/geo/geoip-ru.srs", "/geo/geosite-ru.srs"), (0 until sets.length()).map { sets.getJSONObject(it).getString("path") })
        val rules = route.getJSONArray("rules")
        val direct = (0 until rules.length()).map { rules.getJSONObject(it) }.single { it.optString("outbound") == "direct" }
        assertEquals(listOf("geoip-ru", "geosite-ru"), direct.getJSONArray("rule_set").strings())

        val c = JSONObject(ConfigBuilder.build(hy2Only, "/geo", "/l", "c")).getJSONObject("route")
        assertFalse(c.has("rule_set"))
        assertFalse(c.toString().contains("\"direct\""))
    }
}
