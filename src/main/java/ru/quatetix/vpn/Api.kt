/*
 * Talks to the VPN backend over HTTP and keeps the client's settings, access key and last profile
 * in one SharedPreferences file. Each request is a GET whose URL carries the key, a hashed device
 * id and a device name; it sends the User-Agent from ua and disconnects in a finally block.
 * fetchProfile activates a key and caches the raw profile JSON. revalidate later refreshes that
 * cache, sets credsChanged when the endpoint or password differ, and sets revoked only after a
 * repeated 403/404. For updates, checkUpdate picks a per-ABI SHA-256, and downloadUpdate fetches
 * the APK and checks it against that hash.
 */
package ru.quatetix.vpn

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Holds no profile data itself; every persisted value is re-read from the PREFS file on each call.
 */
object Api {
    // адрес бэкенда; системное свойство quatetix.server переопределяет его (stubs/server в тестах)
    val SERVER: String get() = System.getProperty("quatetix.server") ?: "https://vpn-service.example"
    /**
     * The value migrateServerIp substitutes, so cached profiles with the replaced addresses
     * connect by host name.
     */
    const val SERVER_HOST = "vpn-service.example"

    // выставляется при обновлении профиля, если сменились адрес сервера или пароль
    @Volatile var credsChanged = false

    // выставляется, когда сервер подтвердил отзыв ключа (403/404 дважды)
    @Volatile var revoked = false

    // сколько устройств сейчас в VPN по этому ключу (-1 — ещё не спрашивали)
    @Volatile var onlineNow = -1
        private set
    // через сколько спросить снова — задаёт сервер (1..120)
    @Volatile var onlineNextIn = 30
        private set

    /**
     * One file for mode, autostart, conn_on_open, key and profile, so clearKey touches only its
     * two entries.
     */
    private const val PREFS = "aurora"

    // старые адреса сервера заменяются на постоянный хост
    internal fun migrateServerIp(ip: String): String =
        if (ip == "203.0.113.10" || ip == "203.0.113.11") SERVER_HOST else ip

    /**
     * optString reads a missing field as empty, so adding server_host to a profile that lacked it
     * counts as a change.
     */
    internal fun endpointChanged(old: JSONObject, new: JSONObject): Boolean =
        old.optString("server_ip") != new.optString("server_ip") ||
            old.optString("server_host") != new.optString("server_host")

    // ===== режим перехвата (UI picker) =====

    fun mode(ctx: Context): String {
        val m = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", "") ?: ""
        // An unknown stored mode, including the empty default, falls back to "a".
        return if (ConfigBuilder.MODES.any { it.first == m }) m else "a"
    }

    fun setMode(ctx: Context, m: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", m).apply()
    }

    // автоподключение к VPN при загрузке устройства
    fun autostart(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("autostart", false)

    fun setAutostart(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("autostart", on).apply()
    }

    // подключение при открытии приложения (по умолчанию ВЫКЛ)
    fun connectOnOpen(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("conn_on_open", false)

    fun setConnectOnOpen(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("conn_on_open", on).apply()
    }

    // ===== запрос =====

    fun ua(ctx: Context): String {
        // TV-устройства помечаются в UA отдельно
        val tv = runCatching {
            // Either the leanback feature or a television UI mode marks a TV; runCatching treats
            // any exception here as not a TV.
            ctx.packageManager.hasSystemFeature("android.software.leanback") ||
                (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)
        return (if (tv) "SvoyakiAndroidTV/" else "SvoyakiAndroid/") + BuildConfig.VERSION_NAME
    }

    /** Читаемое имя устройства (не длиннее 32 символов). */
    fun deviceName(): String {
        val m = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the brand: manufacturer "acme" with model "X1" gives "Acme X1", while
        // model "ACME X1" is kept as is because the prefix test ignores case.
        val full = if (model.startsWith(m, true)) model else "$m $model"
        // Trimmed first, then cut to 32 characters.
        return full.trim().take(32)
    }

    // MD5 от ANDROID_ID с префиксом, в hex
    fun hwid(ctx: Context): String {
        // Devices with no ANDROID_ID all hash "unknown" and so share one hwid.
        val id = Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "unknown"
        val digest = MessageDigest.getInstance("MD5")
            .digest("aurora-$id".toByteArray())
        // A 16-byte MD5 digest becomes 32 lowercase hex characters; hex needs no URL encoding in
        // the request URLs.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ===== онлайн: сколько устройств в VPN сейчас =====
    fun fetchOnline(ctx: Context) {
        val key = savedKey(ctx)
        // With no saved key, no request is made and both counters keep their values.
        if (key.isEmpty()) return
        runCatching {
            val u = "$SERVER/api/online?key=${enc(key)}&hwid=${hwid(ctx)}&dev=${enc(deviceName())}"
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("User-Agent", ua(ctx))
            }
            try {
                // Non-200 replies, network errors and bad JSON leave both counters unchanged,
                // because runCatching swallows the exceptions.
                if (conn.responseCode == 200) {
                    val o = JSONObject(conn.inputStream.bufferedReader().readText())
                    onlineNow = o.optInt("online", -1)
                    // The server value is clamped: 0 becomes 1, 600 becomes 120, and a missing
                    // field gives 30.
                    onlineNextIn = o.optInt("next_in", 30).coerceIn(1, 120)
                }
            } finally {
                conn.disconnect()
            }
        }
        // сеть недоступна / сервер не ответил — значения остаются как есть
    }

    /**
     * An encoding failure yields an empty parameter instead of an exception.
     */
    private fun enc(v: String) =
        runCatching { URLEncoder.encode(v, "UTF-8") }.getOrDefault("")

    // ===== ключ =====

    fun savedKey(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("key", "") ?: ""

    fun saveKey(ctx: Context, key: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("key", key).apply()
    }

    fun clearKey(ctx: Context) {
        // Removing the profile too makes cachedProfile return null until the next successful
        // fetch.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("key").remove("profile").apply()
    }

    private fun saveProfileJson(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("profile", json).apply()
    }

    fun cachedProfile(ctx: Context): Profile? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("profile", null)
            ?: return null
        // Malformed JSON or a missing required field gives null instead of throwing.
        return runCatching { parse(JSONObject(raw)) }.getOrNull()
    }

    /**
     * hysteria2 with its port and password is required and throws when absent; reality is
     * optional, and each of its fields falls back to a default.
     */
    private fun parse(o: JSONObject): Profile {
        val h = o.getJSONObject("hysteria2")
        val r = o.optJSONObject("reality")
        return Profile(
            serverIp = migrateServerIp(o.optString("server_host").ifBlank { o.getString("server_ip") }),
            hy2Port = h.getInt("port"),
            hy2Password = h.getString("password"),
            hy2Sni = h.optString("sni", "dl.google.com"),
            realityPort = r?.optInt("port", 443) ?: 443,
            realityUuid = r?.optString("uuid", "") ?: "",
            realityPbk = r?.optString("pbk", "") ?: "",
            realitySid = r?.optString("sid", "") ?: "",
            realitySni = r?.optString("sni", "dl.google.com") ?: "dl.google.com",
            realityFlow = r?.optString("flow", "xtls-rprx-vision") ?: "xtls-rprx-vision",
        )
    }

    /**
     * The only request with activate=1. Network exceptions propagate to the caller, and the key is
     * trimmed both in the URL and when saved.
     */
    fun fetchProfile(ctx: Context, key: String): Profile {
        val u = "$SERVER/api/profile?activate=1&key=${enc(key.trim())}" +
            "&hwid=${hwid(ctx)}&dev=${enc(deviceName())}"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("User-Agent", ua(ctx))
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                val msg = when (code) {
                    403 -> "Ключ выключен свояком-админом."
                    404 -> "Ключ не найден. Проверь, правильно ли ввёл."
                    409 -> "На этом ключе уже 5 устройств. Освободи место или попроси свояка-админа отвязать."
                    else -> "Сервер ответил ошибкой ($code)."
                }
                throw ApiError(code, msg)
            }
            val text = conn.inputStream.bufferedReader().readText()
            // Parsing before saving means a malformed body throws and the previous key and profile
            // stay stored.
            val prof = parse(JSONObject(text))
            saveKey(ctx, key.trim())
            // The raw text is stored so that cachedProfile and revalidate can re-parse it and
            // compare it field by field.
            saveProfileJson(ctx, text) // офлайн-кэш
            revoked = false
            return prof
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Освежает профиль из сохранённого ключа и возвращает код ответа (0 — ошибка).
     * revoked выставляется только при подтверждённом 403/404 (повторный запрос
     * после паузы); если повтор не подтвердил, возвращается 200.
     */
    fun revalidate(ctx: Context): Int {
        val key = savedKey(ctx)
        if (key.isEmpty()) return 0
        // Any exception, including network failures and JSON errors in the comparison, turns into
        // 0.
        return runCatching {
            val u = "$SERVER/api/profile?key=${enc(key)}&hwid=${hwid(ctx)}&dev=${enc(deviceName())}"
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 15_000
                setRequestProperty("User-Agent", ua(ctx))
            }
            try {
                val code = conn.responseCode
                when {
                    code == 200 -> {
                        val text = conn.inputStream.bufferedReader().readText()
                        // A 200 with an unparsable body still returns 200 but leaves the cache and
                        // credsChanged untouched.
                        val next = runCatching { parse(JSONObject(text)) }
                        if (next.isSuccess) {
                            // Both old values are read before saveProfileJson overwrites them.
                            val oldPwd = cachedProfile(ctx)?.hy2Password
                            val oldRaw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .getString("profile", null)
                            val endpointChanged = oldRaw?.let {
                                endpointChanged(JSONObject(it), JSONObject(text))
                            } ?: false
                            saveProfileJson(ctx, text)
                            // With no earlier parsable cache, oldPwd is null and only the endpoint
                            // test counts; an old password "a" against a new "b" gives true.
                            credsChanged = endpointChanged || (oldPwd != null && oldPwd != cachedProfile(ctx)?.hy2Password)
                        }
                        code
                    }
                    code == 403 || code == 404 -> {
                        // вторая попытка через паузу
                        Thread.sleep(5000)
                        // askProfileCode returns 0 on any failure, so a network error on the retry
                        // counts as unconfirmed.
                        val retry = askProfileCode(ctx, key)
                        if (retry == 403 || retry == 404) {
                            clearKey(ctx)
                            revoked = true
                            // Returns the first code after the key and cached profile have been
                            // cleared.
                            code
                        } else {
                            // Reports 200 even though the cache was not refreshed on this path.
                            200
                        }
                    }
                    // прочие коды — профиль не трогаем
                    else -> code
                }
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(0)
    }

    /**
     * The same query without activate; only the status code is read, never the body.
     */
    private fun askProfileCode(ctx: Context, key: String): Int = runCatching {
        val u = "$SERVER/api/profile?key=${enc(key)}&hwid=${hwid(ctx)}&dev=${enc(deviceName())}"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("User-Agent", ua(ctx))
        }
        try {
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(0)

    // ===== автообновление =====
    //
    // Клиент спрашивает сервер, есть ли свежее приложение, и скачивает его
    // с проверкой SHA-256.
    private fun versionParts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
    /**
     * Compares numerically, part by part: for "1.10" against "1.9" the parts are [1,10] and [1,9],
     * and the second part gives d=1, so the result is true. Missing parts count as 0, so "1.2"
     * against "1.2.0" is false.
     */
    private fun newer(a: String, b: String): Boolean {
        val pa = versionParts(a); val pb = versionParts(b)
        repeat(maxOf(pa.size, pb.size)) { i ->
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /**
     * The first entry is the device's preferred ABI; an empty array falls back to arm64-v8a.
     */
    fun abi(): String =
        if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else "arm64-v8a"

    /** manifest: app_version / changelog / apks{abi|universal: sha256}. */
    fun checkUpdate(ctx: Context): Update {
        // Sends the saved key even when it is empty.
        val u = "$SERVER/api/android/manifest?key=${enc(savedKey(ctx))}" +
            "&hwid=${hwid(ctx)}&dev=${enc(deviceName())}"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("User-Agent", ua(ctx))
        }
        try {
            if (conn.responseCode != 200) throw ApiError(conn.responseCode, "manifest ${conn.responseCode}")
            val m = JSONObject(conn.inputStream.bufferedReader().readText())
            val ver = m.optString("app_version", "")
            val apks = m.optJSONObject("apks") ?: JSONObject()
            // The ABI-specific hash is preferred, then universal, then an empty string.
            val sha = apks.optString(abi(), apks.optString("universal", ""))
            // An update is offered only when the version is strictly newer and a hash exists.
            val available = ver.isNotEmpty() && newer(ver, BuildConfig.VERSION_NAME) && sha.isNotEmpty()
            // Lowercased to match the lowercase hex that downloadUpdate computes.
            return Update(available, ver, m.optString("changelog", ""), sha.lowercase())
        } finally {
            conn.disconnect()
        }
    }

    /** Скачивает APK в кэш, сверяет SHA-256 (если он задан). */
    fun downloadUpdate(ctx: Context, expectedSha: String): File {
        // A fixed name, so each download overwrites the previous file.
        val out = File(ctx.cacheDir, "update.apk")
        val u = "$SERVER/api/android/download?key=${enc(savedKey(ctx))}" +
            "&hwid=${hwid(ctx)}&dev=${enc(deviceName())}&abi=${abi()}"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            // The long read timeout allows a slow APK transfer of up to ten minutes between reads.
            connectTimeout = 20_000; readTimeout = 600_000
            setRequestProperty("User-Agent", ua(ctx))
        }
        try {
            if (conn.responseCode != 200) throw ApiError(conn.responseCode, "download ${conn.responseCode}")
            conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it, 128 * 1024) } }
            if (expectedSha.isNotEmpty()) {
                val md = MessageDigest.getInstance("SHA-256")
                out.inputStream().use { s ->
                    val buf = ByteArray(128 * 1024); var n: Int
                    // Reads the written file back in 128 KiB chunks; read returns -1 at the end.
                    while (s.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
                }
                val got = md.digest().joinToString("") { "%02x".format(it) }
                // An exact string comparison, so expectedSha must be lowercase hex.
                if (got != expectedSha) {
                    // Deleted before throwing, so a mismatched file does not stay in the cache.
                    out.delete()
                    throw Exception("Файл обновления повреждён (sha256)")
                }
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Carries the HTTP status so callers can branch on it; the message is user text in
     * fetchProfile and a short status note in the update calls.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    /**
     * When available is false, version and changelog still hold whatever the manifest sent.
     */
    data class Update(val available: Boolean, val version: String, val changelog: String, val sha256: String)
}
