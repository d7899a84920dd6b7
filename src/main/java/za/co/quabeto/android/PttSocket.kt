/*
 * Wraps an OkHttp WebSocket to the PTT server. Text messages are parsed as JSON and passed to
 * onCtl, binary ones to onAudio, and Outbound messages are encoded as JSON with a "t" type. A
 * connection failure reaches onCtl as an auth.denied message carrying the error text.
 */
package za.co.quabeto.android

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import za.co.quabeto.core.Outbound

/** The WebSocket to the PTT server: JSON control messages (each with a "t" type) to [onCtl],
 *  binary audio frames to [onAudio]. */
class PttSocket(private val onCtl: (JSONObject) -> Unit, private val onAudio: (ByteArray) -> Unit) {
  private val http = OkHttpClient()
  @Volatile private var ws: WebSocket? = null

  fun connect(url: String, onOpen: () -> Unit) {
    // Closes any earlier socket first, so only one connection is live.
    close()
    ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; onOpen() }
      override fun onMessage(webSocket: WebSocket, text: String) = onCtl(JSONObject(text))
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onAudio(bytes.toByteArray())
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Ignores a failure from a socket that a newer connect has already replaced, so that
        // failure cannot clear the new socket.
        if (ws === webSocket) {
          ws = null
          onCtl(JSONObject().put("t", "auth.denied").put("reason", "Connection failed: ${t.message}"))
        }
      }
    })
  }

  fun send(m: Outbound) = sendRaw(when (m) {
    is Outbound.Join -> JSONObject().put("t", "join").put("ch", m.ch).put("user", m.user)
    is Outbound.FloorRequest -> JSONObject().put("t", "floor.request").put("priority", m.priority)
    Outbound.FloorRelease -> JSONObject().put("t", "floor.release")
    is Outbound.Text -> JSONObject().put("t", "text").put("body", m.body)
    is Outbound.Ping -> JSONObject().put("t", "ping").put("ts", m.ts)
  }.toString())

  /**
   * While no socket is open the message is dropped, not queued.
   */
  fun sendRaw(msg: String) { ws?.send(msg) }

  fun sendAudio(frame: ByteArray) { ws?.send(frame.toByteString()) }

  /**
   * 1000 is the WebSocket normal-closure code.
   */
  fun close() { ws?.close(1000, null); ws = null }
}
