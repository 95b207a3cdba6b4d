package ru.quatetix.vpn

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.quatetix.vpn.TestHost.app
import ru.quatetix.vpn.TestHost.startService
import ru.quatetix.vpn.TestHost.waitUntil
import ru.quatetix.vpn.stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class SvoyakiVpnServiceTest {

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null) // пользователь дал согласие на VPN
        ShadowVpnServiceBuilder.last = null
        SvoyakiVpnService.lastError = null
    }

    private var service: ServiceController<SvoyakiVpnService>? = null

    @After
    fun tearDown() {
        service?.destroy()
    }

    @Test
    fun startWithActivatedKeyOpensTunFromTheConfigAndStopClosesIt() {
        Api.fetchProfile(app, TestHost.key("svc-start"))
        TestHost.install("ru.sberbankmobile")

        service = startService()

        assertTrue(SvoyakiVpnService.running)
        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(9000, tun.mtu)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"), tun.excludedRoutes)
        assertEquals(listOf("77.88.8.8"), tun.dnsServers)
        // mode "a": the app itself and the installed RU app; packages that are not installed are skipped
        assertEquals(listOf(app.packageName, "ru.sberbankmobile"), tun.disallowedApplications)
        val log = File(app.filesDir, "box.log").readText()
        assertTrue(log, log.contains("outbound/hysteria2[hy2]: vpn.test:8443"))

        service!!.withIntent(TestHost.vpnIntent(SvoyakiVpnService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(SvoyakiVpnService.running)
        assertFalse(tun.established!!.fileDescriptor.valid())
    }

    @Test
    fun startWithoutProfileFailsWithLastError() {
        Api.clearKey(app)
        service = startService()
        assertFalse(SvoyakiVpnService.running)
        assertTrue(SvoyakiVpnService.lastError!!.endsWith("Нет профиля — введите ключ"))
        assertNull(ShadowVpnServiceBuilder.last)
    }

    @Test
    fun notificationOpensMainActivity() {
        Api.fetchProfile(app, TestHost.key("svc-notif"))
        service = startService()
        val open = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun keyDisabledOnServerTurnsVpnOffAndClearsKey() {
        val key = TestHost.key("svc-revoked")
        Api.fetchProfile(app, key)
        TestHost.key(key, enabled = false)

        service = startService()
        // the watcher revalidates at once and confirms the 403 after a 5 s pause
        waitUntil { !SvoyakiVpnService.running }

        assertTrue(Api.revoked)
        assertEquals("", Api.savedKey(app))
        assertEquals("Ключ больше не действует — обратись к свояку-админу.", SvoyakiVpnService.lastError)
    }

    @Test
    fun newPasswordOnServerReconnectsWithIt() {
        val key = TestHost.key("svc-creds", password = "old")
        Api.fetchProfile(app, key)
        TestHost.key(key, password = "new")

        service = startService()
        val first = ShadowVpnServiceBuilder.last
        waitUntil { ShadowVpnServiceBuilder.last !== first && SvoyakiVpnService.running }

        assertEquals("new", Api.cachedProfile(app)!!.hy2Password)
        assertFalse(first!!.established!!.fileDescriptor.valid())
    }
}
