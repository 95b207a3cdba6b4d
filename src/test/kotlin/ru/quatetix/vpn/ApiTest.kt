package ru.quatetix.vpn

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.quatetix.vpn.TestHost.app

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun rules() {
        assertEquals(Api.SERVER_HOST, Api.migrateServerIp("203.0.113.10"))
        assertEquals("198.51.100.7", Api.migrateServerIp("198.51.100.7"))

        val old = JSONObject("""{"server_ip":"1.1.1.1","hysteria2":{"password":"a"}}""")
        assertFalse(Api.endpointChanged(old, JSONObject("""{"server_ip":"1.1.1.1","hysteria2":{"password":"b"}}""")))
        assertTrue(Api.endpointChanged(old, JSONObject("""{"server_ip":"1.1.1.1","server_host":"h"}""")))

        app.getSharedPreferences("aurora", Context.MODE_PRIVATE).edit().putString("profile", "{broken").commit()
        assertNull(Api.cachedProfile(app))
    }

    @Test
    fun activationRefusalsCarryTheServersMessagesAndKeepTheSavedKey() {
        Api.fetchProfile(app, TestHost.key("api-kept"))
        fun refusal(key: String) = runCatching { Api.fetchProfile(app, key) }.exceptionOrNull() as Api.ApiError

        val disabled = refusal(TestHost.key("api-off", enabled = false))
        assertEquals(403, disabled.code)
        assertEquals("Ключ выключен свояком-админом.", disabled.message)

        val full = TestHost.key("api-full")
        java.nio.file.Files.writeString(TestHost.data.resolve("$full.devices"), "d1\nd2\nd3\nd4\nd5\n")
        assertEquals(409, refusal(full).code)

        assertEquals("api-kept", Api.savedKey(app))
    }
}
