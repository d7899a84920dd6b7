/*
 * Makes blocking one-shot HTTP calls to the server behind the WebSocket URL, and every call
 * derives its base address through httpBase. Each call runs synchronously on the shared client, so
 * callers keep it off the main thread. Failures are caught inside: checkVersion gives null,
 * downloadAndInstall gives false and ai gives an error string.
 */
package za.co.quabeto.android

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Small HTTP helpers: update check, update download, AI assistant. These are
 * one-shot REST calls to the server behind the WebSocket URL.
 */
object Net {
  /**
   * The callTimeout covers the whole call, including reading the body, so the 75-second limit also
   * bounds the APK download.
   */
  private val http = OkHttpClient.Builder().callTimeout(Duration.ofSeconds(75)).build()

  /** ws://host:port → http://host:port (and wss→https), without a trailing slash. */
  fun httpBase(wsUrl: String): String =
    wsUrl.replace("wss://", "https://").replace("ws://", "http://").trimEnd('/')

  /** Fetch update info; null if the request fails or the server is unreachable. */
  fun checkVersion(wsUrl: String): VersionInfo? = try {
    val body = http.newCall(Request.Builder().url("${httpBase(wsUrl)}/version").build())
      .execute().use { r -> if (!r.isSuccessful) return null else r.body!!.string() }
    // Missing fields fall back through optInt and optString to 0 or an empty string. Malformed
    // JSON throws, and the catch turns that into null.
    JSONObject(body).let {
      VersionInfo(
        code = it.optInt("versionCode"),
        name = it.optString("versionName"),
        url = it.optString("url"),
        notes = it.optString("notes"),
      )
    }
  } catch (e: Exception) {
    null
  }

  /** Download the new APK into cache over https only, then hand it to the platform installer. */
  fun downloadAndInstall(ctx: Context, wsUrl: String, apkPath: String): Boolean = try {
    val url = if (apkPath.startsWith("http")) apkPath else httpBase(wsUrl) + apkPath
    require(url.startsWith("https://")) { "updates come over https only" }
    http.newCall(Request.Builder().url(url).build()).execute().use { r ->
      if (!r.isSuccessful) return false
      val file = File(ctx.cacheDir, "vortex-update.apk")
      FileOutputStream(file).use { r.body!!.byteStream().copyTo(it) }
      // getUriForFile throws unless a FileProvider with this authority covers the cache file, and
      // that throw also ends in false.
      val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", file)
      ctx.startActivity(
        Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          // NEW_TASK lets a non-activity context start the installer, and the read grant lets the
          // installer open the content URI.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
      )
      true
    }
  } catch (e: Exception) {
    false
  }

  /**
   * One AI assistant turn: sends [text] and the optional [token], returns the
   * reply text or an error message.
   */
  fun ai(wsUrl: String, text: String, token: String = ""): String = try {
    val body = JSONObject()
      .put("text", text)
      .put("token", token)
      .toString()
      .toRequestBody("application/json".toMediaType())
    // A non-success status gives a message such as "AI error 502". A body without "reply" gives
    // "(no reply)".
    http.newCall(Request.Builder().url("${httpBase(wsUrl)}/ai/chat").post(body).build())
      .execute()
      .use { r ->
        if (!r.isSuccessful) "AI error ${r.code}" else JSONObject(r.body!!.string()).optString("reply", "(no reply)")
      }
  } catch (e: Exception) {
    "AI unreachable — check connection."
  }
}
