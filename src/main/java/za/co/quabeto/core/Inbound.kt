/*
 * Messages the client can receive from the server: channel join, floor control, text, presence and
 * ping replies.
 */
package za.co.quabeto.core

/** Server -> client. */
sealed interface Inbound {
    data class Joined(val ch: String, val holder: String?) : Inbound
    data object FloorGrant : Inbound
    data class FloorDeny(val holder: String) : Inbound
    data class FloorTaken(val user: String) : Inbound
    data class FloorRevoked(val by: String) : Inbound
    data object FloorIdle : Inbound
    data class Text(val user: String, val body: String) : Inbound
    data class Presence(val users: List<String>) : Inbound
    data class Pong(val ts: Long) : Inbound
}
