/*
 * Messages the client sends to the server: joining, floor request and release, text and pings.
 */
package za.co.quabeto.core

/** Client -> server. */
sealed interface Outbound {
    data class Join(val ch: String, val user: String) : Outbound
    data class FloorRequest(val priority: Int = 0) : Outbound
    data object FloorRelease : Outbound
    data class Text(val body: String) : Outbound
    data class Ping(val ts: Long) : Outbound
}
