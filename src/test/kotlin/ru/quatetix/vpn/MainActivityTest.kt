package ru.quatetix.vpn

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import ru.quatetix.vpn.TestHost.app
import ru.quatetix.vpn.TestHost.waitUntil
import ru.quatetix.vpn.stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null) // пользователь дал согласие на VPN
        Api.clearKey(app)
        Api.setConnectOnOpen(app, false)
        TestHost.data.toFile().listFiles { f -> f.name.startsWith("update.") }!!.forEach { it.delete() }
    }

    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun Activity.view(text: String) = TestHost.find(window.decorView, text)!!

    private fun Activity.activate(key: String) {
        (TestHost.find(window.decorView) { it is EditText } as EditText).setText(key)
        view("Активировать").performClick()
    }

    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    @Test
    fun activationShowsSuccessOrTheServersMessage() {
        val screen = open().get()
        screen.activate(TestHost.key("ui-good"))
        waitUntil { TestHost.find(screen.window.decorView, "Ключ активирован") != null }
        assertEquals("ui-good", Api.savedKey(app))

        screen.activate("ui-missing")
        waitUntil { TestHost.find(screen.window.decorView, "Ключ не найден. Проверь, правильно ли ввёл.") != null }

        val server = System.getProperty("quatetix.server")
        System.setProperty("quatetix.server", "http://127.0.0.1:1") // сервер недоступен
        try {
            screen.activate("ui-good")
            waitUntil { TestHost.find(screen.window.decorView, "Нет связи с сервером") != null }
        } finally {
            System.setProperty("quatetix.server", server)
        }
    }

    @Test
    fun connectButtonStartsTheService() {
        val screen = open().get()
        screen.view("Подключить").performClick()
        assertEquals(SvoyakiVpnService.ACTION_START, nextServiceAction())
    }

    @Test
    fun pickedModeIsStoredAndUsedAtTheNextConnect() {
        Api.fetchProfile(app, TestHost.key("ui-mode"))
        TestHost.install("ru.sberbankmobile")
        val screen = open().get()
        screen.view("Всё через VPN").performClick()
        assertEquals("c", Api.mode(app))

        val service = TestHost.startService()
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.last!!.disallowedApplications)
        service.destroy()
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutostart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        Api.setAutostart(app, false)
        BootReceiver().onReceive(app, boot)
        assertNull(nextServiceAction())

        open().get().view("Запускать VPN при включении устройства").performClick()
        BootReceiver().onReceive(app, boot)
        assertEquals(SvoyakiVpnService.ACTION_START, nextServiceAction())
    }

    @Test
    fun connectOnOpenConnectsWhenTheScreenOpens() {
        Api.fetchProfile(app, TestHost.key("ui-open"))
        open().get().view("Подключаться при открытии приложения").performClick()
        assertNull(nextServiceAction())

        open()
        assertEquals(SvoyakiVpnService.ACTION_START, nextServiceAction())
    }

    @Test
    fun onlineLineShowsTheServersCount() {
        val key = TestHost.key("ui-online")
        Api.fetchProfile(app, key)
        // another device of the same key asks first
        java.net.URL("${Api.SERVER}/api/online?key=$key&hwid=other").readText()
        val screen = open().get()
        waitUntil { TestHost.find(screen.window.decorView, "онлайн: 2") != null }
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstaller() {
        Api.fetchProfile(app, TestHost.key("ui-update"))
        Files.writeString(TestHost.data.resolve("update.properties"), "version=3.37\nchangelog=Быстрее\n")
        Files.write(TestHost.data.resolve("update.apk"), byteArrayOf(1, 2, 3))
        val screen = open().get()
        waitUntil { TestHost.find(screen.window.decorView, "Обновить до 3.37\nБыстрее") != null }

        screen.view("Обновить до").performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val install = shadowOf(screen).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content", install.data!!.scheme)
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())

        // the APK changes after the manifest gave its hash: the download is refused
        Files.write(TestHost.data.resolve("update.apk"), byteArrayOf(9))
        screen.view("Обновить до").performClick()
        waitUntil { TestHost.find(screen.window.decorView, "Обновление не удалось: Файл обновления повреждён (sha256)") != null }
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
