/*
 * Runs a foreground Android VPN service that drives the libbox core. On a start intent it shows
 * the ongoing notification, builds a config from the cached profile and mode, sets up the libbox
 * paths and starts a command server that loads the config. The core calls back through the
 * platform-interface methods to open the TUN device, protect its own sockets, list interfaces and
 * follow the default network. Two daemon threads run beside the core: one forwards the core log
 * file to logcat, and the other periodically revalidates the key, then restarts or shuts down the
 * VPN. Shared state lives in volatile companion fields, and stopVpn can be called repeatedly from
 * stop intents, revocation, destruction, the core or the watcher thread.
 */
package ru.quatetix.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Фоновый VPN-сервис.
 *
 * Связка с ядром libbox:
 *   - PlatformInterface — то, что ядро требует от ОС (TUN, сеть, уведомления);
 *   - CommandServerHandler — приём событий от ядра.
 * Конфиг собирается локально из сохранённого профиля и режима.
 */
class SvoyakiVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Assigned as soon as the server has started, so a start that fails while loading the config
     * still closes it through stopVpn.
     */
    private var commandServer: CommandServer? = null
    /**
     * The service owns this descriptor: openTun closes any previous one before replacing it, and
     * stopVpn closes it.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Kept so that a restart or a stop can interrupt the previous thread before a new one replaces
     * it.
     */
    private var logTail: Thread? = null
    private var licWatch: Thread? = null
    /**
     * Both stopVpn and closeDefaultInterfaceMonitor unregister and clear this field, so whichever
     * runs first does the work.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Any intent other than the stop action starts the VPN, including the null intent a sticky
     * restart delivers; a second start is absorbed by the guard in startVpn.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Returning not-sticky keeps the system from recreating the service after an explicit
            // stop.
            ACTION_STOP -> { stopVpn(); stopSelf(); return START_NOT_STICKY }
            else -> startVpn()
        }
        return START_STICKY
    }

    override fun onDestroy() { stopVpn(); super.onDestroy() }

    /**
     * Called when VPN consent is withdrawn; the core and the TUN descriptor are torn down as in
     * any other stop.
     */
    override fun onRevoke() { stopVpn(); super.onRevoke() }

    /**
     * Order matters here. The notification comes first so the service is in the foreground before
     * the slow work, and running turns true only after the core accepts the config. Any throwable
     * closes what was opened, resets to not running, leaves the reason in lastError for the UI,
     * drops the notification and stops the service. Start and stop are synchronized, as the watcher
     * thread calls them too.
     */
    @Synchronized
    private fun startVpn() {
        // Prevents a second start intent from creating a second command server while one is live.
        if (running) return
        try {
            showNotification()
            // Without a cached profile nothing can be built; the exception lands in the catch
            // block and becomes lastError.
            val profile = Api.cachedProfile(this)
                ?: throw Exception("Нет профиля — введите ключ")
            val geoDir = prepareGeoFiles()

            // Лог ядра в файл + тейлим в logcat (AuroraBox).
            // Стираем на каждый старт.
            val logFile = File(filesDir, "box.log").apply { delete() }
            // The log path is passed into the config so the core writes to the same file that
            // startLogTail reads.
            val configJson = ConfigBuilder.build(
                profile, geoDir, logFile.absolutePath, Api.mode(this),
            )

            val basePath = filesDir.absolutePath
            // stderr ядра — в файл, чтобы видеть причину падения.
            runCatching { Libbox.redirectStderr(File(filesDir, "stderr.log").absolutePath) }
            // The work and temp directories are created if missing; the result of mkdirs is not
            // checked.
            val opts = SetupOptions().apply {
                setBasePath(basePath)
                val work = File(filesDir, "work").apply { mkdirs() }
                setWorkingPath(work.absolutePath)
                val tmp = File(cacheDir, "tmp").apply { mkdirs() }
                setTempPath(tmp.absolutePath)
                setFixAndroidStack(true)
            }
            // Setup runs before the command server is created, so the server sees these paths.
            Libbox.setup(opts)

            // The service passes itself in both roles, as the platform interface and as the
            // command handler.
            val server = Libbox.newCommandServer(this, this)
            server.start()
            commandServer = server
            // A failure to start or load the config throws into the catch block before running is
            // set.
            server.startOrReloadService(configJson, OverrideOptions())
            // The setter is private to the companion, so this class is the only writer of running.
            running = true
            lastError = null
            startLogTail(logFile)
            startLicenseWatch()
            Log.i(TAG, "VPN запущен")
        } catch (e: Throwable) {
            // Example: an IOException with the message "x" becomes "IOException: x". Any longer
            // text is cut to 300 characters.
            lastError = "${e.javaClass.simpleName}: ${e.message ?: e.toString()}".take(300)
            Log.e(TAG, "startVpn failed", e)
            stopVpn()
            running = false
            // Passing true also removes the notification that was shown at the start.
            stopForeground(true)
            stopSelf()
        }
    }

    /**
     * Периодическая ре-валидация ключа: если сервер отозвал ключ (403/404) —
     * гасим VPN; если выдал новые креды — переподключаемся.
     */
    private fun startLicenseWatch() {
        // Only one watcher polls at a time, because any earlier watcher is interrupted first.
        licWatch?.interrupt()
        licWatch = Thread {
            runCatching {
                // The loop also ends once running turns false, which it checks before each
                // revalidation.
                while (!Thread.interrupted() && running) {
                    val code = Api.revalidate(applicationContext)
                    // Сервер выдал новые креды — переподнимем VPN с ними.
                    if (Api.credsChanged && running) {
                        // The flag is cleared before the restart, so the watcher started by
                        // startVpn does not restart again.
                        Api.credsChanged = false
                        Log.i(TAG, "сервер выдал персональные креды — переподключаюсь")
                        // When called from this thread, stopVpn skips interrupting it, and
                        // startVpn creates a fresh watcher, so this one breaks out instead of
                        // polling on. Under the lock, a stop that came first is not undone.
                        synchronized(this@SvoyakiVpnService) {
                            if (running) {
                                stopVpn()
                                startVpn()
                            }
                        }
                        break
                    }
                    // Only these two codes shut the VPN down; any other result leaves the loop
                    // polling.
                    if (code == 403 || code == 404) {
                        // lastError is set before stopVpn, so the reason is already there when
                        // running turns false.
                        lastError = "Ключ больше не действует — обратись к свояку-админу."
                        Log.w(TAG, "ключ отозван на сервере ($code) — выключаю VPN")
                        stopVpn()
                        stopSelf()
                        break
                    }
                    // An interrupt during the sleep throws InterruptedException, which runCatching
                    // absorbs, ending the thread.
                    Thread.sleep(LICENSE_CHECK_MS)
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Тейлит box.log и проливает строки в logcat (AuroraBox). */
    private fun startLogTail(file: File) {
        logTail?.interrupt()
        logTail = Thread {
            // Byte offset already forwarded to logcat. It starts at 0 because startVpn deletes the
            // log file before each start.
            var pos = 0L
            runCatching {
                while (!Thread.interrupted()) {
                    // The file is only read when it has grown past the forwarded offset.
                    if (file.exists() && file.length() > pos) {
                        FileInputStream(file).use { fis ->
                            fis.skip(pos)
                            fis.bufferedReader().forEachLine { line -> Log.i("AuroraBox", line) }
                        }
                        // After each pass the offset moves to the current file length.
                        pos = file.length()
                        // Past 8_000_000 bytes the file is emptied and the offset reset, so it
                        // cannot grow without bound; at 8_000_100 bytes the next pass starts again
                        // from 0.
                        if (pos > 8_000_000) { runCatching { file.writeText("") }; pos = 0 }
                    }
                    // Polls the file twice a second.
                    Thread.sleep(500)
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Each resource is closed with its errors swallowed and then cleared, so later calls, such as
     * onDestroy after a stop intent, find nothing left to close.
     */
    @Synchronized
    private fun stopVpn() {
        logTail?.interrupt(); logTail = null
        // The watcher thread calls this method itself. Skipping the self-interrupt keeps its
        // interrupt flag clear while it goes on to startVpn or stopSelf.
        licWatch?.takeIf { it != Thread.currentThread() }?.interrupt(); licWatch = null
        // The service inside the server is closed before the server itself.
        try { commandServer?.closeService() } catch (_: Exception) {}
        try { commandServer?.close() } catch (_: Exception) {}
        commandServer = null
        // Closing the established descriptor is what takes the Android VPN interface down.
        runCatching { tunFd?.close() }
        tunFd = null
        // Снимаем подписку default-network монитора.
        try {
            val cb = netCallback
            if (cb != null) {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(cb)
            }
        } catch (_: Exception) {}
        netCallback = null
        // Clearing running also ends the watcher loop at its next check.
        running = false
        stopForeground(true)
    }

    /** Копирует .srs geoip/geosite из assets в каталог geo приложения. */
    private fun prepareGeoFiles(): String {
        // Returns the absolute path of the geo directory, which startVpn hands to ConfigBuilder.
        val geoDir = File(filesDir, "geo").apply { mkdirs() }
        listOf("geoip-ru.srs", "geosite-ru.srs").forEach { name ->
            val out = File(geoDir, name)
            // Уже скопированный непустой файл не перезаписываем.
            if (out.exists() && out.length() != 0L) return@forEach
            // A zero-length file, such as one left by an interrupted copy, is copied again.
            assets.open(name).use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
        }
        return geoDir.absolutePath
    }

    private fun showNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; recreating an existing channel leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Свояки VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("Свояки VPN")
            .setContentText("Всё пучком — свои на связи")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // The fixed id means each start replaces the same notification instead of adding another.
        startForeground(1, notif)
    }

    // ---------- PlatformInterface ----------

    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null intent while the user has not granted VPN consent; throwing
        // makes the core's TUN setup fail.
        if (prepare(this) != null) throw Exception("Нет разрешения на VPN")
        val builder = Builder()
        builder.setSession("Свояки VPN")
        builder.setMtu(options.getMTU())

        val inet4 = options.getInet4Address()
        // Each IPv4 and IPv6 prefix the core lists is added as an interface address.
        while (inet4.hasNext()) { val p = inet4.next(); builder.addAddress(p.address(), p.prefix()) }
        val inet6 = options.getInet6Address()
        while (inet6.hasNext()) { val p = inet6.next(); builder.addAddress(p.address(), p.prefix()) }

        if (options.getAutoRoute()) {
            val r4 = options.getInet4RouteAddress()
            // With no IPv4 routes listed, a default route sends all IPv4 traffic into the tunnel.
            // IPv6 routes are added only when listed.
            if (r4.hasNext()) {
                while (r4.hasNext()) { val p = r4.next(); builder.addRoute(p.address(), p.prefix()) }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }
            val r6 = options.getInet6RouteAddress()
            while (r6.hasNext()) { val p = r6.next(); builder.addRoute(p.address(), p.prefix()) }

            // excludeRoute exists only from API 33, so on older versions the exclusions are
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val ex4 = options.getInet4RouteExcludeAddress()
                // The address is a literal, so getByName parses it without a DNS lookup.
                while (ex4.hasNext()) { val p = ex4.next(); builder.excludeRoute(IpPrefix(InetAddress.getByName(p.address()), p.prefix())) }
            }

            // The DNS server, this app's own bypass and the per-app bypass below are all applied
            // only when autoRoute is on.
            runCatching { builder.addDnsServer(ConfigBuilder.LOCAL_DNS) }

            // Само приложение всегда идёт мимо туннеля. В режиме, отличном от 'c',
            // мимо туннеля также идут РФ-приложения и пакеты обновлений Samsung.
            runCatching { builder.addDisallowedApplication(packageName) }
            // Every package in both lists is excluded by name. addDisallowedApplication throws for
            // a package that is not installed; runCatching absorbs that, so the loop keeps going.
            if (Api.mode(this) != "c") {
                (RU_BYPASS_APPS + ConfigBuilder.SAMSUNG_UPDATE_PACKAGES).forEach { pkg ->
                    val ok = runCatching { builder.addDisallowedApplication(pkg) }
                    // Success and failure are logged for only this one package.
                    if (ok.isSuccess && pkg == "ru.ivi.client") {
                        Log.i(TAG, "IVI direct app exclusion added")
                    }
                    val error = ok.exceptionOrNull()
                    if (error != null && pkg == "ru.ivi.client") {
                        Log.w(TAG, "IVI direct app exclusion failed", error)
                    }
                }
            }
        }
        // establish returns null when the app is not prepared for VPN, which is turned into an
        // exception for the core.
        val pfd = builder.establish() ?: throw Exception("VpnService.establish() вернул null")
        // The previous descriptor is closed only after the new interface is established.
        runCatching { tunFd?.close() }
        tunFd = pfd
        // The raw number is returned while the ParcelFileDescriptor stays open in tunFd, which
        // keeps the number valid.
        return pfd.fd
    }

    /**
     * protect keeps this socket out of the VPN, so the core's own outbound traffic does not loop
     * back into the tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }

    /**
     * Always throws, so the core cannot look up the app that owns a connection.
     */
    override fun findConnectionOwner(
        ipProto: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int,
    ): ConnectionOwner = throw UnsupportedOperationException("routing by app disabled")

    /**
     * Builds a fresh snapshot of every interface on each call.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val list = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
        for (ni in NetworkInterface.getNetworkInterfaces()) {
            val item = io.nekohasekai.libbox.NetworkInterface()
            item.setName(ni.name)
            item.setIndex(ni.index)
            // Falls back to 1500 when reading the MTU throws.
            item.setMTU(runCatching { ni.mtu }.getOrDefault(1500))
            // Все адреса интерфейса в виде CIDR.
            val addrs = ArrayList<String>()
            for (ia in ni.interfaceAddresses) {
                val local = ia.address ?: continue
                // The zone suffix is stripped: fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
                addrs.add("${local.hostAddress?.substringBefore('%') ?: continue}/${ia.networkPrefixLength}")
            }
            item.setAddresses(StrIterator(addrs))
            // Flags (UP|RUNNING=0x21, LOOPBACK=0x4, POINTTOPOINT=0x8, MULTICAST=0x10)
            var flags = 0
            // This assignment overwrites, so it must run before the OR steps. Each query is
            // wrapped separately, so one throwing query loses only its own bit; an up loopback
            // gives 0x21 | 0x4 = 0x25.
            runCatching { flags = if (ni.isUp) 0x21 else 0 }
            runCatching { if (ni.isLoopback) flags = flags or 0x4 }
            runCatching { if (ni.isPointToPoint) flags = flags or 0x8 }
            runCatching { if (ni.supportsMulticast()) flags = flags or 0x10 }
            item.setFlags(flags)
            // Тип интерфейса в нумерации ядра: Wifi=0, Cellular=1, Ethernet=2, Other=3.
            val type = when {
                ni.name.startsWith("wlan") -> 0  // Wifi
                ni.name.startsWith("swlan") -> 0 // hotspot AP на самом телефоне
                ni.name.startsWith("rmnet") -> 1 // Cellular
                ni.name.startsWith("ccmni") -> 1 // Cellular (MediaTek)
                ni.name.startsWith("eth") -> 2   // Ethernet
                else -> 3                        // Other
            }
            item.setType(type)
            Log.d(TAG, "getInterfaces: ${item.name} idx=${item.index} flags=$flags type=${item.type}")
            list.add(item)
        }
        return IfIterator(list)
    }

    /**
     * Registers a callback that reports each non-VPN internet network to the core as the default
     * interface, then reports the current active network at once.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d(TAG, "startDefaultInterfaceMonitor called")
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Both a new network and a capability change cause a fresh report.
            override fun onAvailable(network: Network) = report(network)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report(network)
            // При потере сети сообщаем ядру индекс -1 (нет интерфейса).
            override fun onLost(network: Network) {
                runCatching { listener.updateDefaultInterface("", -1, false, false) }
            }
            private fun report(network: Network) {
                runCatching {
                    val caps = cm.getNetworkCapabilities(network)
                    // Networks with the VPN transport, this service's own tunnel among them, are
                    // never reported.
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
                    val lp = cm.getLinkProperties(network) ?: return
                    val name = lp.interfaceName ?: return
                    // getByName returns null for an unknown name; the resulting exception is
                    // caught and the index becomes 0.
                    val idx = runCatching { NetworkInterface.getByName(name).index }.getOrDefault(0)
                    Log.d(TAG, "defaultInterface -> $name idx=$idx")
                    listener.updateDefaultInterface(name, idx, false, false)
                }.onFailure { Log.e(TAG, "defaultInterface report failed", it) }
            }
        }
        // Stored before the request is made, so stopVpn or closeDefaultInterfaceMonitor can
        // unregister it.
        netCallback = cb
        // Запрашиваем сеть с интернетом; VPN-сети в отчёт не попадают.
        cm.requestNetwork(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            cb,
        )
        // Сразу сообщаем ядру текущую активную сеть.
        runCatching {
            // runCatching is inline, so these returns leave the whole method when there is no
            // usable active network.
            val net = cm.activeNetwork ?: return
            val caps = cm.getNetworkCapabilities(net)
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            val lp = cm.getLinkProperties(net) ?: return
            val name = lp.interfaceName ?: return
            val idx = runCatching { NetworkInterface.getByName(name).index }.getOrDefault(0)
            listener.updateDefaultInterface(name, idx, false, false)
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        runCatching {
            // With no callback registered, this return leaves the method before the field is
            // cleared, and the field is already null.
            val cb = netCallback ?: return
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
        netCallback = null
    }
    /**
     * The hooks from here down are stubs or constants, apart from the debug logging and
     * serviceStop.
     */
    override fun useProcFS(): Boolean = false
    override fun systemCertificates(): StringIterator? = null
    override fun clearDNSCache() {}
    override fun sendNotification(n: io.nekohasekai.libbox.Notification) {}
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun writeDebugMessage(message: String) { Log.d(TAG, message) }

    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply { setAvailable(false); setEnabled(false) }

    override fun setSystemProxyEnabled(enabled: Boolean) {}
    override fun serviceReload() {}
    /**
     * A stop requested by the core follows the same path as the stop intent and also ends the
     * service.
     */
    override fun serviceStop() { stopVpn(); stopSelf() }
    override fun readWIFIState(): WIFIState? = null
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    /**
     * Works together with autoDetectInterfaceControl above, which protects each socket descriptor
     * the core hands over.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    // ---------- хелперы ----------

    private class StrIterator(val list: List<String>) : StringIterator {
        /**
         * One-shot cursor: once the list is used up, hasNext stays false. len always reports the
         * full size, whatever the cursor position.
         */
        private var i = 0
        override fun hasNext(): Boolean = i < list.size
        override fun next(): String = list[i++]
        override fun len(): Int = list.size
    }

    private class IfIterator(val list: List<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        /**
         * Same one-shot cursor over the interface snapshot built in getInterfaces.
         */
        private var i = 0
        override fun hasNext(): Boolean = i < list.size
        override fun next(): io.nekohasekai.libbox.NetworkInterface = list[i++]
    }

    companion object {
        private const val CHANNEL = "aurora_vpn"
        const val ACTION_START = "ru.quatetix.vpn.START"
        const val ACTION_STOP = "ru.quatetix.vpn.STOP"

        /** Как часто пере-валидировать ключ в фоне. */
        const val LICENSE_CHECK_MS = 120_000L

        private const val TAG = "AuroraVPN"
        /**
         * Written by the service and by the watcher thread, and read from outside; volatile makes
         * each write visible to other threads.
         */
        @Volatile var lastError: String? = null
        /**
         * Read from other threads to see whether the core is live; only this class can set it.
         */
        @Volatile var running: Boolean = false
            private set

        /**
         * РФ-приложения, которые исключаются из VPN-туннеля (банки, маркетплейсы,
         * госуслуги, ВК/Макс, стриминг). Используются ТОЛЬКО при mode != 'c'.
         */
        private val RU_BYPASS_APPS = listOf(
            "ru.vk.store",
            // РФ банки
            "ru.sberbankmobile", "ru.sberbank.sbbol",
            "com.idamob.tinkoff.android",
            "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android",
            "ru.gazprombank.android.mobilebank.app",
            "ru.raiffeisennews",
            "ru.rshb.mbc",
            "ru.mkb.mobile",
            "ru.pochtabank",
            "com.openbank",
            "ru.sovcomcard.halva.v1",
            "ru.diftechsvc",
            "ru.sovcombank.investor",
            "ru.sovcombank.dms",
            "ru.simpls.brs2.mobbank",
            "ru.uralsib.mobile",
            "logo.com.mbanking",
            "ru.ozon.fintech.finance",
            "com.bank.domrf.v2",
            // РФ мессенджеры
            "ru.oneme.app",           // мессенджер MAX (VK)
            "ru.vk.max",
            // РФ госуслуги / платежи
            "ru.nspk.mirpay", "ru.nspk.sbpay",
            "ru.gosuslugi.appmg",
            "ru.fns.billing",
            "com.gnivts.selfemployment",
            "com.gnivts.fltaxservice",
            "ru.gosuslugi.pos",
            "ru.mos.pgu",
            // РФ маркетплейсы / операторы
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "ru.yandex.market",
            "com.avito.android",
            "ru.dns.shop.android",
            "ru.filit.mvideo.b2c",
            "ru.megafon.mlk",
            "ru.mts.mymts",
            // РФ стриминг / разное
            "ru.kinopoisk", "ru.kinopoisk.tv", "com.yandex.tv.kinopoisk",
            "ru.rt.video.app.tv",         // Wink
            "ru.rt.video.app.mobile",     // Wink mobile
            "one.premier.handheld",       // Premier
            "one.premier.androidtv",      // Premier Android TV
            "ru.ivi.client",              // IVI
            "ru.more.play",               // PLAY
            "ru.mts.mtstv",               // KION
            "com.gpm.start.androidtv",    // START
            "ru.start.androidmobile",     // START mobile
            "ru.vgtrk.smotrim",           // СмотрИм
            "ru.tv1.android.tv",          // ТВ 1.0
            "mobi.zona",                  // Zona
        )
    }
}
