/*
 * Holds one server's immutable settings: the address, required hy2 fields, and reality fields that
 * default when omitted.
 */
package ru.quatetix.vpn

data class Profile(
    val serverIp: String,
    val hy2Port: Int,
    val hy2Password: String,
    val hy2Sni: String,
    val realityPort: Int = 443,
    val realityUuid: String = "",
    val realityPbk: String = "",
    val realitySid: String = "",
    val realitySni: String = "dl.google.com",
    val realityFlow: String = "xtls-rprx-vision",
)
