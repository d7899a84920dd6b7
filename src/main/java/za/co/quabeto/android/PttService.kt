/*
 * Runs push-to-talk as an Android foreground service that bound UIs drive by calling its command
 * methods and observe through its on* callbacks. Commands become JSON frames sent through
 * PttSocket, and each control message the socket hands back to onCtl is dispatched on its "t"
 * field. A message either drives the FloorStateMachine or is posted to a UI callback on the main
 * thread. Floor changes return through onFloor, which records state and talker, starts or stops
 * microphone capture, and rewrites the ongoing notification. onCreate builds the floor machine and
 * takes a wake lock, and exit or onDestroy release socket, audio and lock.
 */
package za.co.quabeto.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import org.json.JSONObject
import za.co.quabeto.core.FloorStateMachine
import za.co.quabeto.core.Outbound
import za.co.quabeto.core.PttState

/** The PTT engine, running as a foreground service. It owns the socket, the
 *  audio engine and the floor state machine; UIs bind to it and read its state. */
class PttService : Service() {

    /**
     * Hands a bound client the live service object, so the client calls its methods and sets its
     * callbacks directly rather than through messages.
     */
    inner class LocalBinder : Binder() { val service: PttService get() = this@PttService }
    private val binder = LocalBinder()
    /**
     * Every client gets the same binder, and so the same service instance and the same single set
     * of callback slots.
     */
    override fun onBind(intent: Intent?): IBinder? = binder
    // Ask the system to restart the service if it gets killed.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    // ---- state the UIs observe -------------------------------------------
    var state: PttState = PttState.IDLE
        /**
         * Written only by onFloor, so it always mirrors the last state the floor machine reported.
         */
        private set
    /**
     * Starts as "alpha" and changes through switchChannel and joinGroup, including the automatic
     * join on a "dm:" invite.
     */
    var channel: String = "alpha"
        private set
    /**
     * Starts as "S24". signup replaces it with the chosen username, and an "identified" message
     * replaces it with a non-empty user from the server. It is the user name sent with every join.
     */
    var callsign: String = "S24"
        private set
    /**
     * The name the floor machine passes with each state change, or null when it passes none.
     */
    var talker: String? = null
        private set
    /** The display name and avatar the server last sent; password.set carries neither. */
    private var profile: Pair<String, String?> = "" to null

    /** Emitted on the MAIN thread whenever the floor state changes. */
    var onState: ((PttState, String?) -> Unit)? = null
    /** Emitted on the MAIN thread with the users present in the channel. */
    var onPresence: ((List<String>) -> Unit)? = null
    /** Emitted on the MAIN thread when identification is refused, with the reason. */
    var onAuthDenied: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread with a billing gate: (access, trialEndsAt),
     *  ("expired", 0) or ("active", 0). Drives the paywall. */
    var onBilling: ((String, Long) -> Unit)? = null
    /** Emitted on the MAIN thread once identified: callsign, role, and unit
     *  (Civilian when none). */
    var onIdentified: ((String, String, String) -> Unit)? = null
    /** Emitted on the MAIN thread with the result of a signup attempt. */
    var onSignupResult: ((Boolean, String) -> Unit)? = null
    /** Emitted on the MAIN thread with our friend list (online presence). */
    var onFriends: ((List<Friend>) -> Unit)? = null
    /** Emitted on the MAIN thread with incoming pending friend requests. */
    var onRequests: ((List<FriendReq>) -> Unit)? = null
    /** Emitted on the MAIN thread for a friend error. */
    var onSocialError: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread when someone adds you as a friend. */
    var onIncomingRequest: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread with a location someone shared with you. */
    var onLocationShared: ((String, Double, Double) -> Unit)? = null
    /** Emitted on the MAIN thread with our profile (name, avatar, hasPassword). */
    var onProfile: ((String, String?, Boolean) -> Unit)? = null
    /** Emitted on the MAIN thread with our role. */
    var onRole: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread for a group error. */
    var onGroupError: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread with a call alert ("from", "text"). */
    var onAlert: ((String, String) -> Unit)? = null
    /** Emitted on the MAIN thread for a text message in the channel ("from", "body"). */
    var onText: ((String, String) -> Unit)? = null
    /** Emitted on the MAIN thread with our unit. */
    var onUnit: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread when a direct-message channel is opened to us. */
    var onIncomingDm: ((String) -> Unit)? = null
    /** Emitted on the MAIN thread with each panic/alert: kind, from, displayName,
     *  channel, lat, lng. */
    var onPanic: ((String, String, String, String, Double?, Double?) -> Unit)? = null
    /** Emitted on the MAIN thread with the groups list. */
    var onGroups: ((List<GroupInfo>) -> Unit)? = null
    /** Emitted on the MAIN thread with our pending group invites. */
    var onGroupInvites: ((List<GroupInvite>) -> Unit)? = null
    /** Emitted on the MAIN thread with a group's member snapshot: group, members. */
    var onGroupMembers: ((String, List<GroupMember>) -> Unit)? = null
    /** Emitted on the MAIN thread with the group management list (mine/admin). */
    var onMyGroups: ((List<MyGroup>) -> Unit)? = null
    /** Emitted on the MAIN thread when a join is refused: the channel and the
     *  reason. */
    var onJoinDenied: ((String, String) -> Unit)? = null
    /** Emitted on the MAIN thread when someone invites you to a group. */
    var onIncomingGroupInvite: ((String, String) -> Unit)? = null

    // ---- engine ------------------------------------------------------------
    private val main = Handler(Looper.getMainLooper())
    /**
     * Incoming audio goes straight to this engine's enqueue, and captured audio leaves through
     * socket.sendAudio once transmitting.
     */
    private val audio = AudioEngine()
    /**
     * The socket gets two callbacks: onCtl for control messages and audio::enqueue for incoming
     * audio.
     */
    private val socket = PttSocket(::onCtl, audio::enqueue)
    /**
     * Assigned in onCreate. Any call that touches it before then, such as startTalk, stopTalk or
     * an inbound floor message, throws UninitializedPropertyAccessException.
     */
    private lateinit var floor: FloorStateMachine
    /**
     * Null until onCreate and never re-acquired after exit or onDestroy releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // Every state change the machine makes is routed into onFloor, which is the only path that
        // updates state, talker, capture and the notification.
        floor = FloorStateMachine { s, who -> onFloor(s, who) }
        // The "ptt" channel must exist before startForeground posts a notification on it.
        createChannel()
        // On Android 14 and later the microphone service type is passed explicitly so the service
        // may capture audio while in the foreground. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, notification("Connected · idle"), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIF_ID, notification("Connected · idle"))
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until exit or onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ptt:socket").apply { acquire() }
    }

    /** Open the socket and identify by email, with a password when one is given.
     *  Refused unless the URL is wss://, so credentials never travel in plaintext. */
    fun connect(url: String, email: String, password: String?) {
        // The refusal is posted to the main thread like every other callback, and the socket is
        // never opened.
        if (!url.startsWith("wss://")) {
            main.post { onAuthDenied?.invoke("Refused: the server must use a secure wss:// connection") }
            return
        }
        socket.connect(url) {
            val obj = JSONObject().put("t", "identify").put("email", email)
            if (!password.isNullOrEmpty()) obj.put("password", password)
            socket.sendRaw(obj.toString())
        }
    }

    /** Open the socket and sign this user up: {user,password,cell,email,unit}. */
    fun signup(url: String, username: String, password: String, cell: String, email: String, unit: String) {
        // Same scheme check as connect, but the refusal is reported through onSignupResult with
        // false.
        if (!url.startsWith("wss://")) {
            main.post { onSignupResult?.invoke(false, "Refused: the server must use a secure wss:// connection") }
            return
        }
        // The callsign is set before the server answers, so joins made after signup already carry
        // the chosen username.
        callsign = username
        socket.connect(url) {
            socket.sendRaw(JSONObject().put("t", "signup")
                .put("user", username).put("password", password)
                .put("cell", cell).put("email", email).put("unit", unit)
                .toString())
        }
    }

    /**
     * Asking for the current channel does nothing. Otherwise the floor drops to idle locally
     * before the Join is sent, so a floor held or heard on the old channel does not carry over.
     */
    fun switchChannel(ch: String) {
        if (ch == channel) return
        channel = ch
        floor.onIdle()
        socket.send(Outbound.Join(ch, callsign))
    }

    /**
     * Sent as a typed Outbound message. Nothing comes back here; channel text arrives through the
     * "text" case of onCtl.
     */
    fun sendText(body: String) { socket.send(Outbound.Text(body)) }

    /**
     * The password is included only when it is non-null and non-empty, so an empty string creates
     * an open group.
     */
    fun createGroup(name: String, password: String?) {
        val o = JSONObject().put("t", "group.create").put("name", name)
        if (!password.isNullOrEmpty()) o.put("password", password)
        socket.sendRaw(o.toString())
    }

    fun deleteGroup(name: String) {
        socket.sendRaw(JSONObject().put("t", "group.delete").put("name", name).toString())
    }

    /**
     * No result is returned here. Group lists reach the UI only through the "groups" case and
     * onGroups.
     */
    fun listGroups() { socket.sendRaw(JSONObject().put("t", "group.list").toString()) }

    /** Join an existing group, supplying its password when it has one. */
    fun joinGroup(name: String, password: String?) {
        channel = name
        floor.onIdle()
        // The join goes out under the current callsign, which is the default until signup or
        // identification replaces it.
        val o = JSONObject().put("t", "join").put("ch", name).put("user", callsign)
        if (!password.isNullOrEmpty()) o.put("password", password)
        socket.sendRaw(o.toString())
    }

    // ---- friends & tracking ------------------------------------------------
    private fun raw(o: JSONObject) { socket.sendRaw(o.toString()) }
    /**
     * Friend calls are fire-and-forget. Their outcome arrives later as a "friend.state" list or a
     * "friend.error" reason.
     */
    fun addFriend(to: String) = raw(JSONObject().put("t", "friend.request").put("to", to))
    fun acceptFriend(from: String) = raw(JSONObject().put("t", "friend.accept").put("from", from))
    fun declineFriend(from: String) = raw(JSONObject().put("t", "friend.decline").put("from", from))
    fun removeFriend(user: String) = raw(JSONObject().put("t", "friend.remove").put("user", user))
    /** Ask a friend for their location. */
    fun pingLocation(to: String) = raw(JSONObject().put("t", "location.ping").put("to", to))
    /**
     * Sends exact coordinates to the named user. respondLocation also uses it to answer a location
     * request.
     */
    fun shareLocation(to: String, lat: Double, lng: Double) =
        raw(JSONObject().put("t", "location.share").put("to", to).put("lat", lat).put("lng", lng))

    /**
     * A null argument leaves that field out, so a call with only a display name sends no avatar
     * key at all.
     */
    fun updateProfile(displayName: String?, avatar: String?) {
        val o = JSONObject().put("t", "profile.update")
        if (displayName != null) o.put("displayName", displayName)
        if (avatar != null) o.put("avatar", avatar)
        raw(o)
    }

    /**
     * Either value may be null and is then omitted. The reply is handled by the "password.set"
     * case, which re-emits the cached profile with the new hasPassword flag.
     */
    fun setPassword(password: String?, old: String?) {
        val o = JSONObject().put("t", "password.set")
        if (password != null) o.put("password", password)
        if (old != null) o.put("oldPassword", old)
        raw(o)
    }

    /**
     * The reply is expected as "my.groups" and reaches onMyGroups.
     */
    fun listMyGroups() = raw(JSONObject().put("t", "group.mine"))

    /** Tear the socket down, back to an idle floor, without stopping the service. */
    fun disconnect() { floor.released(); floor.onIdle(); socket.close() }

    /**
     * Invite calls carry only group and user names. Incoming invites arrive separately as
     * "group.invite" and "group.invites".
     */
    fun inviteToGroup(group: String, to: String) =
        raw(JSONObject().put("t", "group.invite").put("group", group).put("to", to))
    fun acceptGroupInvite(group: String) =
        raw(JSONObject().put("t", "group.invite.accept").put("group", group))
    fun declineGroupInvite(group: String) =
        raw(JSONObject().put("t", "group.invite.decline").put("group", group))
    /**
     * add selects between granting and removing the admin flag for that user in that group.
     */
    fun setGroupAdmin(group: String, user: String, add: Boolean) {
        raw(JSONObject().put("t", "group.admin").put("group", group)
            .put("user", user).put("add", add))
    }
    /**
     * The snapshot arrives as "group.members", and the group name is echoed back to
     * onGroupMembers.
     */
    fun listGroupMembers(group: String) =
        raw(JSONObject().put("t", "group.members").put("group", group))

    /**
     * Recipients see it through the "call.alert" case, where any text containing "silent" skips
     * the system notification.
     */
    fun sendAlert(text: String) = raw(JSONObject().put("t", "alert").put("text", text))

    /** Send a panic of the given kind, stamped with this device's last known
     *  location when one is available. */
    fun panic(kind: String) {
        // The frame is built before any location lookup, so the panic is sent even when no
        // location can be added.
        val o = JSONObject().put("t", "panic").put("kind", kind)
        // Without location permission getLastKnownLocation throws SecurityException. It is caught,
        // and the panic goes out without lat and lng.
        try {
            val lm = getSystemService(LOCATION_SERVICE) as android.location.LocationManager
            // GPS is tried first and the network provider is the fallback. Both return a cached
            // fix, which may be old, not a fresh reading.
            val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
            if (loc != null) { o.put("lat", loc.latitude); o.put("lng", loc.longitude) }
        } catch (_: SecurityException) { /* no location permission */ }
        raw(o)
    }

    /** Share our last known location with the friend who asked for it. */
    private fun respondLocation(to: String) {
        // A request with no sender cannot be answered and is ignored.
        if (to.isEmpty()) return
        try {
            val lm = getSystemService(LOCATION_SERVICE) as android.location.LocationManager
            val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
            // When neither provider has a cached fix, or permission is missing, nothing is sent
            // and the requester gets no reply.
            if (loc != null) shareLocation(to, loc.latitude, loc.longitude)
        } catch (_: SecurityException) { /* no location permission */ }
    }

    /** Full shutdown: release the socket, audio and wake lock, and stop the service. */
    fun exit() {
        // The socket closes first, so no further control messages or audio frames arrive while
        // audio is being released.
        socket.close()
        audio.release()
        // The isHeld check matters because releasing a wake lock that is not held throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        // STOP_FOREGROUND_REMOVE takes the ongoing notification down along with foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // onDestroy then runs and closes the socket, releases audio and checks the wake lock a
        // second time.
        stopSelf()
    }

    // ---- talk controls -----------------------------------------------------
    fun startTalk(priority: Int) {
        // The local state moves first, then the request is sent. Capture begins only when a
        // "floor.grant" reaches onGrant and onFloor sees TRANSMITTING.
        floor.pressed()
        socket.send(Outbound.FloorRequest(priority))
    }

    fun stopTalk() {
        // The state is read before released(), which changes it. Releasing while idle or receiving
        // therefore sends no FloorRelease to the server.
        val hadFloor = floor.state == PttState.REQUESTING || floor.state == PttState.TRANSMITTING
        floor.released()
        // Capture is stopped here directly instead of waiting for onFloor, so the microphone
        // closes as soon as the button is let go.
        if (audio.capturing) audio.stopCapture()
        if (hadFloor) socket.send(Outbound.FloorRelease)
    }

    // ---- inbound ------------------------------------------------------------
    private fun onCtl(m: JSONObject) {
        // Any exception while handling one message is swallowed, including one from getJSONObject
        // on a non-object entry. That message is dropped, and the next one is handled normally.
        try {
        // A missing "t" reads as the empty string and matches no case, just like an unknown type.
        when (m.optString("t")) {
            "floor.deny" -> {
                // The deny always reaches the floor machine. The paywall callback fires only when
                // the server sets paywall to true.
                floor.onDeny()
                // The server refused the floor for billing — show the paywall.
                if (m.optBoolean("paywall")) main.post { onBilling?.invoke("expired", 0L) }
            }
            "floor.grant" -> floor.onGrant()
            "floor.idle"  -> floor.onIdle()
            "floor.taken" -> floor.onTaken(m.optString("user"))
            "floor.revoked" -> floor.onRevoked()
            "auth.denied" -> main.post { onAuthDenied?.invoke(m.optString("reason")) }
            "signup.ok"   -> main.post { onSignupResult?.invoke(true, "") }
            "signup.denied" -> main.post { onSignupResult?.invoke(false, m.optString("reason")) }
            "identified"  -> {
                // An empty or missing user keeps the existing callsign, for example the username
                // that signup set.
                val u = m.optString("user"); callsign = if (u.isEmpty()) callsign else u
                // Persist the server-issued session token; best-effort.
                val token = m.optString("token").takeIf { it.isNotEmpty() }
                // The token is written only when present. Any failure while writing it is ignored,
                // and identification continues.
                if (token != null) try {
                    getSharedPreferences("vortex", android.content.Context.MODE_PRIVATE)
                        .edit().putString("auth_token", token).apply()
                } catch (_: Exception) {}
                // The profile is cached so that a later "password.set", which carries no name or
                // avatar, can still emit a full onProfile.
                profile = m.optString("displayName") to m.optString("avatar").ifEmpty { null }
                // The callbacks run in a fixed order inside one main-thread post: profile,
                // identified, billing, then role.
                main.post {
                    onProfile?.invoke(m.optString("displayName"), m.optString("avatar").ifEmpty { null }, m.optBoolean("hasPassword"))
                    // A missing unit becomes "Civilian" and a missing role becomes the empty
                    // string.
                    onIdentified?.invoke(callsign, m.optString("role"), m.optString("unit").ifEmpty { "Civilian" })
                    // Seed the billing gate from the identify message itself.
                    onBilling?.invoke(m.optString("access").ifEmpty { "active" }, m.optLong("trialEndsAt"))
                    // onRole fires here only for a non-empty role, while onIdentified receives the
                    // role even when it is empty.
                    m.optString("role").takeIf { it.isNotEmpty() }?.let { onRole?.invoke(it) }
                }
            }
            "billing.active" -> main.post { onBilling?.invoke("active", 0L) }
            "profile"        -> { profile = m.optString("displayName") to m.optString("avatar").ifEmpty { null }
                // An empty avatar is stored and emitted as null, so UIs see null rather than "".
                main.post { onProfile?.invoke(m.optString("displayName"), m.optString("avatar").ifEmpty { null }, m.optBoolean("hasPassword")) } }
            "password.set"   -> { val (name, pic) = profile
                // Before any "identified" or "profile" message the cache is ("", null), and that
                // is what gets emitted with the new flag.
                main.post { onProfile?.invoke(name, pic, m.optBoolean("hasPassword")) } }
            "friend.state"   -> {
                // A missing array gives an empty list, and both onFriends and onRequests still
                // fire, so UIs clear stale entries.
                val fr = arrayListOf<Friend>()
                m.optJSONArray("friends")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
                    fr += Friend(it.optString("user"), it.optString("displayName"), it.optString("unit").ifEmpty { "Civilian" }, it.optString("avatar").ifEmpty { null }, it.optBoolean("online")) } }
                val rq = arrayListOf<FriendReq>()
                m.optJSONArray("requests")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
                    rq += FriendReq(it.optString("user"), it.optString("displayName")) } }
                main.post { onFriends?.invoke(fr); onRequests?.invoke(rq) }
            }
            "dm.invite"       -> { val ch = m.optString("ch")
                // Join a direct-message channel opened to us, unless already in it.
                if (ch.startsWith("dm:") && channel != ch) {
                    // Only channels starting with "dm:" are joined, and only when not already
                    // current. The join resets the floor to idle like any other switch.
                    joinGroup(ch, null)
                    main.post { onIncomingDm?.invoke(m.optString("displayName").ifEmpty { m.optString("from") }) }
                } }
            "presence"       -> m.optJSONArray("users")?.let { a ->
                val users = (0 until a.length()).map { a.getString(it) }
                // When "users" is missing the let block is skipped and onPresence does not fire,
                // unlike "group.members", which sends an empty list.
                main.post { onPresence?.invoke(users) } }
            "friend.request" -> main.post { onIncomingRequest?.invoke(m.optString("displayName").ifEmpty { m.optString("from") }) }
            "group.invite"   -> main.post { onIncomingGroupInvite?.invoke(m.optString("group"), m.optString("displayName").ifEmpty { m.optString("from") }) }
            "location.shared"-> main.post { onLocationShared?.invoke(m.optString("displayName").ifEmpty { m.optString("from") }, m.optDouble("lat"), m.optDouble("lng")) }
            "friend.error"   -> main.post { onSocialError?.invoke(m.optString("error")) }
            "group.error"    -> main.post { onGroupError?.invoke(m.optString("error")) }
            "groups"         -> m.optJSONArray("list")?.let { a ->
                val groups = (0 until a.length()).map { i -> a.getJSONObject(i).let {
                    // Entries missing a field get optString's "" or optInt's 0. A non-object entry
                    // throws, and the whole list is dropped.
                    GroupInfo(it.optString("name"), it.optString("owner"), it.optBoolean("locked"), it.optInt("members")) } }
                main.post { onGroups?.invoke(groups) } }
            "group.members"  -> { val gn = m.optString("group"); val a = m.optJSONArray("members")
                // A missing members array still produces a callback, with an empty list for that
                // group.
                val members = if (a == null) emptyList() else (0 until a.length()).map { i ->
                    a.getJSONObject(i).let { GroupMember(it.optString("user"), it.optString("displayName"),
                        it.optString("unit").ifEmpty { "Civilian" }, it.optBoolean("online"),
                        it.optBoolean("owner"), it.optBoolean("admin")) } }
                main.post { onGroupMembers?.invoke(gn, members) } }
            "my.groups"      -> m.optJSONArray("list")?.let { a ->
                val groups = (0 until a.length()).map { i -> a.getJSONObject(i).let {
                    // "mine" and "admin" are separate flags, so one group can show as owned,
                    // administered, or neither.
                    MyGroup(it.optString("name"), it.optString("owner"), it.optBoolean("locked"),
                        it.optInt("members"), it.optInt("online"), it.optBoolean("mine"), it.optBoolean("admin")) } }
                main.post { onMyGroups?.invoke(groups) } }
            "role"           -> main.post { onRole?.invoke(m.optString("role")) }
            "join.denied"    -> main.post { onJoinDenied?.invoke(m.optString("ch"), m.optString("reason")) }
            "group.invites"  -> { val a = m.optJSONArray("list")
                // A missing list yields an empty invite list, which still reaches onGroupInvites.
                val invites = if (a == null) emptyList() else (0 until a.length()).map { i -> a.getJSONObject(i).let {
                    GroupInvite(it.optString("group"), it.optString("owner"), it.optString("displayName"), it.optBoolean("locked")) } }
                main.post { onGroupInvites?.invoke(invites) } }
            "location.request"-> respondLocation(m.optString("from"))
            "call.alert"     -> { val fr = m.optString("from"); val tx = m.optString("text")
                // The notification is skipped when "silent" appears anywhere in the text, in any
                // case. For example "Silent test" posts nothing, yet onAlert still fires.
                if (!Regex("silent", RegexOption.IGNORE_CASE).containsMatchIn(tx)) notifyPanic(fr, tx)
                main.post { onAlert?.invoke(fr, tx) } }
            "text"            -> main.post { onText?.invoke(m.optString("user"), m.optString("body")) }
            "unit"            -> main.post { onUnit?.invoke(m.optString("unit")) }
            "panic"          -> { val kind = m.optString("kind"); val from = m.optString("from")
                // Raise a system notification unless the panic is silent.
                if (kind != "silent") notifyPanic(from, kind)
                // Location fields are null when the key is absent, rather than the NaN that
                // optDouble returns for a missing key. By contrast, the panic notification is
                // skipped only when kind is exactly "silent".
                main.post { onPanic?.invoke(kind, from, m.optString("displayName"), m.optString("channel"),
                    if (m.has("lat")) m.optDouble("lat") else null, if (m.has("lng")) m.optDouble("lng") else null) } }
        }
        } catch (_: Exception) {} // ignore malformed messages
    }

    /**
     * Runs on whichever thread the floor machine calls from. Only the notification and onState are
     * moved to the main thread.
     */
    private fun onFloor(s: PttState, who: String?) {
        state = s
        talker = who
        // A repeated TRANSMITTING report does not start a second capture.
        if (s == PttState.TRANSMITTING) {
            if (!audio.capturing) audio.startCapture(socket::sendAudio)
        } else {
            // Every other state stops capture unconditionally, including one reached right after
            // stopTalk has already stopped it.
            audio.stopCapture()
        }
        // The notification text and the UI callback are posted together, so both show the same
        // state.
        main.post {
            updateNotification(label(s, who))
            onState?.invoke(s, who)
        }
    }

    /**
     * Runs after exit's stopSelf as well, so socket close and audio release can happen twice, and
     * the isHeld check again guards the release.
     */
    override fun onDestroy() {
        audio.release()
        socket.close()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    // ---- notification -------------------------------------------------------
    private fun createChannel() {
        // IMPORTANCE_LOW keeps the ongoing status notification silent. Creating a channel that
        // already exists does not duplicate it.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_ID, "PTT", NotificationManager.IMPORTANCE_LOW))
    }
    /**
     * Built on CH_ID and marked ongoing, so the user cannot swipe it away while the service runs.
     */
    private fun notification(text: String): Notification =
        Notification.Builder(this, CH_ID).setContentTitle("PTT").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true).build()
    // Panic alerts are raised as a high-importance notification whose
    // full-screen intent opens MainActivity with the alert details.
    private fun notifyPanic(from: String, text: String) {
        // Every failure while building or posting the panic notification is swallowed, and the
        // callers still post their UI callbacks.
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // The high-importance channel is created on every call, because createChannel sets up
            // only the low-importance one.
            val ch = NotificationChannel("vortex_panic", "Panic Alerts", NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            nm.createNotificationChannel(ch)
            val open = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("panic_text", text).putExtra("panic_from", from)
            // The fixed request code and FLAG_UPDATE_CURRENT make every panic reuse one
            // PendingIntent, so its extras always hold the latest sender and text. FLAG_IMMUTABLE
            // is required on Android 12 and later.
            val pi = PendingIntent.getActivity(this, 7, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // With from "A" and text "fire" the body reads "A · fire". With an empty from it is
            // just "fire".
            val b = Notification.Builder(this, "vortex_panic")
                .setContentTitle("🚨 PANIC ALERT")
                .setContentText((if (from.isNotEmpty()) "$from · " else "") + text)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setCategory(Notification.CATEGORY_CALL).setFullScreenIntent(pi, true).setAutoCancel(true)
            // A fixed id means a new panic replaces the one already showing rather than stacking
            // beside it.
            nm.notify(7001, b.build())
        } catch (_: Exception) {}
    }
    /**
     * Reposting under NOTIF_ID replaces the foreground notification in place instead of adding a
     * new one.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, notification(text))
    }
    /**
     * For example, RECEIVING with talker "B" gives "Receiving · B", and with a null talker
     * "Receiving · ".
     */
    private fun label(s: PttState, who: String?) = when (s) {
        PttState.TRANSMITTING -> "Transmitting"
        PttState.RECEIVING    -> "Receiving · ${who ?: ""}"
        PttState.REQUESTING   -> "Requesting…"
        PttState.IDLE         -> "Connected · idle"
    }

    /**
     * CH_ID links createChannel to every status notification, and NOTIF_ID is shared by
     * startForeground and updateNotification so both address one notification.
     */
    companion object { const val CH_ID = "ptt"; const val NOTIF_ID = 42 }
}
