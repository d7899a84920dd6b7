/*
 * Hosts the Compose UI and keeps it in step with a bound PttService. onCreate starts the service
 * in the foreground and binds to it. Once bound, wire installs callbacks that copy each server
 * event into the Compose state fields here, which the UI reads and redraws from. User actions flow
 * the other way: methods such as doLogin, doSignup and logout set busy and error state first, then
 * call the service. While the service is unbound every such call does nothing.
 */
package za.co.quabeto.android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import za.co.quabeto.BuildConfig
import za.co.quabeto.core.PttState

/** A maps app's address of a point. */
internal fun geoUri(lat: Double, lng: Double) = "geo:$lat,$lng?q=$lat,$lng"

/** The start: shows [MainActivityContent], runs [PttService] and feeds its callbacks into Compose state. */
class MainActivity : ComponentActivity() {
  /**
   * A private preferences file, opened lazily so it is first read after the activity has a
   * context.
   */
  val prefs: SharedPreferences by lazy { getSharedPreferences("vortex", MODE_PRIVATE) }
  /** The server, a setting: "server_url" in [prefs]. */
  val serverUrl: String get() = prefs.getString("server_url", null) ?: "wss://localhost:8443"
  /**
   * Set when the binding connects and cleared when it disconnects, so every use goes through ?.
   * and is skipped while unbound.
   */
  var service: PttService? = null
    private set

  /** (callsign, role, unit) once identified; null shows the login screen. */
  val session = mutableStateOf<Triple<String, String, String>?>(null)
  val authError = mutableStateOf<String?>(null)
  val authBusy = mutableStateOf(false)
  /** An alert to show: (from, text). */
  val panicAlert = mutableStateOf<Pair<String, String>?>(null)
  val displayName = mutableStateOf("")
  val avatar = mutableStateOf<String?>(null)
  val hasPassword = mutableStateOf(false)
  val friends = mutableStateOf(listOf<Friend>())
  val requests = mutableStateOf(listOf<FriendReq>())
  val myGroups = mutableStateOf(listOf<MyGroup>())
  val uiState = mutableStateOf(PttState.IDLE)
  val uiTalker = mutableStateOf<String?>(null)
  val active = mutableStateOf("alpha")
  val notice = mutableStateOf<String?>(null)
  /** A location shared with us: (from, lat, lng). */
  val sharedLoc = mutableStateOf<Triple<String, Double, Double>?>(null)
  val updateInfo = mutableStateOf<VersionInfo?>(null)
  /**
   * The version code the user turned down; a check that finds that same code again shows no
   * update.
   */
  val dismissedCode = mutableIntStateOf(0)
  val groupInvites = mutableStateOf(listOf<GroupInvite>())
  /** Member snapshots by group. */
  val groupMembers = mutableStateOf(mapOf<String, List<GroupMember>>())
  val presence = mutableStateOf(listOf<String>())
  val missionFeed = mutableStateOf(listOf<String>())
  val dashAlerts = mutableStateOf(listOf<String>())
  val talkSeconds = mutableIntStateOf(0)
  val panicJoinReq = mutableStateOf<String?>(null)
  val joinNeedsPassword = mutableStateOf<String?>(null)
  /** The direct channel opened to us: (channel, from). */
  val quickReply = mutableStateOf<Pair<String, String>?>(null)
  /**
   * The timer that hides the quick reply bar; each new direct message cancels it and starts
   * another.
   */
  var quickReplyJob: Job? = null
  val incomingPanic = mutableStateOf<PanicInfo?>(null)
  val billingAccess = mutableStateOf<String?>(null)
  val billingTrialEnds = mutableLongStateOf(0L)

  private var talkJob: Job? = null
  private var siren: ToneGenerator? = null
  /**
   * The email and password from the last signup, kept so that a successful signup result can log
   * straight in.
   */
  private var signup: Pair<String, String>? = null

  private val conn = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      // also runs wire before service is assigned, so the callbacks are in place as soon as the
      // service is visible.
      service = (binder as PttService.LocalBinder).service.also(::wire)
    }
    override fun onServiceDisconnected(name: ComponentName?) { service = null }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { MainActivityContent(this)() }
    val i = Intent(this, PttService::class.java)
    // The service is started as well as bound, so it keeps running after unbindService in
    // onDestroy.
    startForegroundService(i)
    bindService(i, conn, BIND_AUTO_CREATE)
    HardwarePtt.register(this, ::onPtt)
    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS), 1)
    // A panic notification can launch the activity, so its extras are read here as well as in
    // onNewIntent.
    showPanicExtras(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    showPanicExtras(intent)
  }

  /** The panic notification opens us with the alert in its extras. */
  private fun showPanicExtras(i: Intent) {
    val text = i.getStringExtra("panic_text") ?: return
    // Without panic_text nothing is shown; a missing sender shows as an empty name.
    panicAlert.value = (i.getStringExtra("panic_from") ?: "") to text
  }

  /**
   * When HardwarePtt.handleKeyEvent returns true, the key is treated as consumed and skips the
   * default handling.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean =
    HardwarePtt.handleKeyEvent(event, ::onPtt) || super.dispatchKeyEvent(event)

  private fun onPtt(down: Boolean) { if (down) service?.startTalk(0) else service?.stopTalk() }

  override fun onDestroy() {
    HardwarePtt.unregister(this)
    unbindService(conn)
    // Releases the alarm tone so it does not outlive the screen.
    stopSiren()
    super.onDestroy()
  }

  private fun wire(s: PttService) {
    // The session is set, which leaves the login screen; then the active group is rejoined and the
    // group list requested. The version check runs on a background thread because it goes over the
    // network, and its result is posted back to the UI thread. An update is offered only if its
    // code is above this build's and differs from the dismissed one.
    s.onIdentified = { callsign, role, unit ->
      session.value = Triple(callsign, role, unit)
      authBusy.value = false
      s.joinGroup(active.value, null)
      s.listMyGroups()
      val url = serverUrl
      thread {
        val v = Net.checkVersion(url)
        if (v != null && v.code > BuildConfig.VERSION_CODE && v.code != dismissedCode.intValue) runOnUiThread { updateInfo.value = v }
      }
    }
    s.onAuthDenied = { authError.value = it; authBusy.value = false }
    // If no signup was recorded, the login is tried with empty strings.
    s.onSignupResult = { ok, reason ->
      val (email, password) = signup ?: ("" to "")
      if (ok) doLogin(email, password) else { authError.value = reason; authBusy.value = false }
    }
    // copy on a null session stays null, so a role or unit update before identification is
    // dropped.
    s.onRole = { r -> session.value = session.value?.copy(second = r) }
    s.onUnit = { u -> session.value = session.value?.copy(third = u) }
    // Any state change stops the talk timer. Entering TRANSMITTING resets the counter and starts a
    // new timer that adds one each second until the next change or the end of the lifecycle scope.
    s.onState = { st, who ->
      uiState.value = st
      uiTalker.value = who
      talkJob?.cancel()
      if (st == PttState.TRANSMITTING) {
        talkSeconds.intValue = 0
        talkJob = lifecycleScope.launch { while (true) { delay(1000); talkSeconds.intValue++ } }
      }
    }
    s.onPresence = { presence.value = it }
    s.onText = { from, body -> missionFeed.value += "$from: $body" }
    s.onAlert = { from, text ->
      panicAlert.value = from to text
      startSiren()
      dashAlerts.value += "ALERT · $from: $text"
    }
    // Like an alert, a panic restarts the siren and adds a dashboard line; the line names the
    // sender id when the display name is empty.
    s.onPanic = { kind, from, name, ch, lat, lng ->
      incomingPanic.value = PanicInfo(kind, from, name, ch, lat, lng)
      startSiren()
      dashAlerts.value += "PANIC ($kind) · ${name.ifEmpty { from }}"
    }
    s.onFriends = { friends.value = it }
    s.onRequests = { requests.value = it }
    s.onIncomingRequest = { notice.value = "Friend request from $it" }
    s.onIncomingGroupInvite = { g, from -> notice.value = "$from invited you to $g" }
    s.onSocialError = { notice.value = it }
    s.onGroupError = { notice.value = it }
    s.onLocationShared = { from, lat, lng -> sharedLoc.value = Triple(from, lat, lng) }
    s.onProfile = { name, pic, pw -> displayName.value = name; avatar.value = pic; hasPassword.value = pw }
    s.onGroupInvites = { groupInvites.value = it }
    // Adding a pair replaces that group's earlier snapshot and keeps the others.
    s.onGroupMembers = { g, m -> groupMembers.value += g to m }
    s.onMyGroups = { myGroups.value = it }
    s.onBilling = { access, trialEnds -> billingAccess.value = access; billingTrialEnds.longValue = trialEnds }
    // A reason mentioning "password", in any case, opens the password dialog for that channel; any
    // other reason becomes a notice.
    s.onJoinDenied = { ch, reason ->
      if (reason.contains("password", ignoreCase = true)) joinNeedsPassword.value = ch else notice.value = "$ch: $reason"
    }
    // The service's current channel becomes active, and the reply bar shows for QUICK_REPLY_MS,
    // counted from the latest message.
    s.onIncomingDm = { from ->
      active.value = s.channel
      quickReply.value = s.channel to from
      quickReplyJob?.cancel()
      quickReplyJob = lifecycleScope.launch { delay(QUICK_REPLY_MS); quickReply.value = null }
    }
  }

  fun doLogin(email: String, password: String) {
    authBusy.value = true
    authError.value = null
    // The email is saved before connecting, whatever the outcome.
    prefs.edit().putString("email", email).apply()
    service?.connect(serverUrl, email, password)
  }

  fun doSignup(user: String, password: String, cell: String, email: String, unit: String) {
    authBusy.value = true
    authError.value = null
    signup = email to password
    service?.signup(serverUrl, user, password, cell, email, unit)
  }

  fun installUpdate() {
    val v = updateInfo.value ?: return
    val url = serverUrl
    // The download and install run off the main thread.
    thread { Net.downloadAndInstall(this, url, v.url) }
  }

  fun openCheckout() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Net.httpBase(serverUrl) + "/checkout")))

  /**
   * For example, (-26.2, 28.0) gives "geo:-26.2,28.0?q=-26.2,28.0".
   */
  fun navigateTo(lat: Double, lng: Double) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri(lat, lng))))

  fun logout() {
    service?.disconnect()
    // Clearing session shows the login screen again; billingAccess is cleared so the next account
    // starts without this one's access.
    session.value = null
    billingAccess.value = null
    authBusy.value = false
  }

  fun exitApp() {
    service?.exit()
    finish()
  }

  private fun startSiren() {
    // Releasing any earlier tone first means at most one ToneGenerator is held, so a second alert
    // restarts the tone rather than adding another.
    stopSiren()
    siren = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
      .apply { startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK) }
  }

  fun stopSiren() {
    siren?.release()
    siren = null
  }

  companion object { const val QUICK_REPLY_MS = 15_000L }
}
