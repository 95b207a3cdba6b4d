package ru.quatetix.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.quatetix.vpn.stubs.VpnBackend

/** stubs/server for the tests: one per JVM, on a free port of 127.0.0.1, and Api pointed at it. */
object TestHost {
    val data: Path = System.getProperty("quatetix.data")?.let { Paths.get(it) } ?: run {
        val dir = Files.createTempDirectory("backend")
        val server = VpnBackend.start(0, dir)
        System.setProperty("quatetix.server", "http://127.0.0.1:${server.address.port}")
        System.setProperty("quatetix.data", dir.toString())
        dir
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Writes the key's file on the server; the server reads it on every request. */
    fun key(name: String, password: String = "pw1", enabled: Boolean = true): String {
        Files.writeString(
            data.resolve("$name.properties"),
            "enabled=$enabled\nserver_host=vpn.test\nhy2_port=8443\nhy2_password=$password\nhy2_sni=sni.test\n",
        )
        return name
    }

    fun install(pkg: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    }

    fun vpnIntent(action: String) = Intent(app, SvoyakiVpnService::class.java).setAction(action)

    /** Creates the service and hands it the start action, as Android does. */
    fun startService(): ServiceController<SvoyakiVpnService> =
        Robolectric.buildService(SvoyakiVpnService::class.java, vpnIntent(SvoyakiVpnService.ACTION_START))
            .create().startCommand(0, 1)

    /** Runs the main looper until the condition holds, for work done on background threads. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    /** The first view under root that matches. */
    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The view under root whose text starts with the given text. */
    fun find(root: View, text: String) = find(root) { it is TextView && it.text.startsWith(text) } as TextView?
}
