// Stand-in for the push-to-talk server (stubs/): not the product's server. One TLS port on this machine
// serves the app's WebSocket protocol (../shared/PLAN.md) as real logic in memory, and the HTTP side that
// Net calls: GET /version, the update file, POST /ai/chat (a plain stand-in: a language model can't be had).
// Billing is not rebuilt: every account is unpaid until a test's own call to markPaid.
package za.co.quabeto.stub

import java.io.File
import java.security.KeyStore
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class PttServer {
  class Account(val user: String, val email: String, var password: String?, val unit: String, val since: Long) {
    var displayName = user
    var avatar: String? = null
    var paid = false
    val token = java.util.UUID.randomUUID().toString()
  }
  class Group(val name: String, val owner: String, val password: String?) {
    val members = mutableSetOf(owner)
    val admins = mutableSetOf<String>()
    val invites = mutableSetOf<String>()
  }
  private class Conn(val ws: WebSocket) {
    var acct: Account? = null
    var ch: String? = null
  }

  private val web = MockWebServer()
  private val accounts = mutableMapOf<String, Account>()
  private val groups = mutableMapOf<String, Group>()
  private val conns = mutableListOf<Conn>()
  private val floor = mutableMapOf<String, String>()
  private val friends = mutableMapOf<String, MutableSet<String>>()
  private val requests = mutableMapOf<String, MutableSet<String>>()
  /** What GET /version answers: versionCode, versionName, url, notes. */
  @Volatile var version = JSONObject().put("versionCode", 25).put("versionName", "3.2-vortex").put("url", "/update.apk").put("notes", "")
  /** The file served at the url in [version]. */
  @Volatile var update = ByteArray(0)
  val url get() = "wss://localhost:${web.port}"

  fun start(port: Int = 0) = apply {
    web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    web.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = http(request)
    }
    web.start(java.net.InetAddress.getByName("localhost"), port)
  }

  fun account(user: String) = synchronized(this) { accounts[user] }

  /** Test-only: the account has paid, and its sessions are told so. */
  fun markPaid(user: String) = synchronized(this) {
    accounts[user]?.paid = true
    sessions(user).forEach { send(it, msg("billing.active")) }
  }

  private fun http(r: RecordedRequest): MockResponse {
    val path = r.path?.substringBefore('?')
    return when {
      r.getHeader("Upgrade").equals("websocket", true) -> MockResponse().withWebSocketUpgrade(Listener())
      path == "/version" -> MockResponse().setBody(version.toString())
      path == "/ai/chat" -> {
        val q = JSONObject(r.body.readUtf8())
        if (synchronized(this) { accounts.values.none { it.token == q.optString("token") } }) MockResponse().setResponseCode(401)
        else {
          val words = q.optString("text").split(Regex("\\W+")).filter { it.isNotEmpty() }
          // The reply is made from the words alone, not by a model. "where is the nearest
          // hospital" gives 5 words, the longest being "hospital" (the first wins a tie), so it
          // answers "5 words; on "hospital": keep to your channel and stand by.".
          MockResponse().setBody(JSONObject().put("reply", "${words.size} words; on \"${words.maxByOrNull { it.length } ?: ""}\": " +
            "keep to your channel and stand by.").toString())
        }
      }
      path == version.optString("url") -> MockResponse().setBody(okio.Buffer().write(update))
      else -> MockResponse().setResponseCode(404)
    }
  }

  private inner class Listener : WebSocketListener() {
    private lateinit var c: Conn
    override fun onOpen(webSocket: WebSocket, response: Response) { c = Conn(webSocket); synchronized(this@PttServer) { conns += c } }
    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@PttServer) { onCtl(c, JSONObject(text)) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@PttServer) {
      val ch = c.ch
      if (ch != null && floor[ch] == c.acct?.user) inChannel(ch).filter { it !== c }.forEach { it.ws.send(bytes) }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
    private fun gone() = synchronized(this@PttServer) { if (conns.remove(c)) { leave(c); c.acct?.let { friendState(friendsOf(it.user)) } } }
  }

  private fun msg(t: String) = JSONObject().put("t", t)
  private fun send(c: Conn, m: JSONObject) { c.ws.send(m.toString()) }
  private fun sessions(user: String) = conns.filter { it.acct?.user == user }
  fun online(user: String) = synchronized(this) { sessions(user).isNotEmpty() }
  private fun inChannel(ch: String) = conns.filter { it.ch == ch && it.acct != null }
  private fun others(c: Conn) = c.ch?.let { ch -> inChannel(ch).filter { it !== c } }.orEmpty()
  private fun friendsOf(user: String) = friends.getOrPut(user) { mutableSetOf() }
  private fun requestsTo(user: String) = requests.getOrPut(user) { mutableSetOf() }

  private fun onCtl(c: Conn, m: JSONObject) {
    val t = m.optString("t")
    if (t == "signup") return signup(c, m)
    if (t == "identify") return identify(c, m)
    val me = c.acct ?: return send(c, msg("auth.denied").put("reason", "identify first"))
    val u = me.user
    when (t) {
      "join" -> join(c, m.optString("ch"), m.optString("password"))
      "floor.request" -> c.ch?.let { ch ->
        val holder = floor[ch]
        when {
          !me.paid -> send(c, msg("floor.deny").put("holder", holder ?: "").put("paywall", true))
          holder != null && holder != u -> send(c, msg("floor.deny").put("holder", holder))
          else -> { floor[ch] = u; send(c, msg("floor.grant")); others(c).forEach { send(it, msg("floor.taken").put("user", u)) } }
        }
      }
      "floor.release" -> release(c)
      "text" -> c.ch?.let { ch -> inChannel(ch).forEach { send(it, msg("text").put("user", u).put("body", m.optString("body"))) } }
      "group.create" -> {
        val name = m.optString("name")
        if (name.length < 2 || name == "alpha" || name.startsWith("dm:") || name in groups) send(c, msg("group.error").put("error", "Group $name exists"))
        else { groups[name] = Group(name, u, m.optString("password").ifEmpty { null }); myGroups(u) }
      }
      "group.delete" -> {
        val g = groups[m.optString("name")]
        if (g?.owner != u) send(c, msg("group.error").put("error", "Only the owner deletes a group"))
        else { groups.remove(g.name); g.members.forEach(::myGroups) }
      }
      "group.list" -> send(c, msg("groups").put("list", JSONArray(groups.values.map {
        JSONObject().put("name", it.name).put("owner", it.owner).put("locked", it.password != null).put("members", it.members.size) })))
      "group.mine" -> myGroups(u)
      "group.invite" -> {
        val g = groups[m.optString("group")]; val to = m.optString("to")
        when {
          g == null || u !in g.members -> send(c, msg("group.error").put("error", "Not a member of ${m.optString("group")}"))
          to !in accounts -> send(c, msg("group.error").put("error", "No user $to"))
          else -> {
            g.invites += to
            sessions(to).forEach { send(it, msg("group.invite").put("group", g.name).put("from", u).put("displayName", me.displayName)) }
            invites(to)
          }
        }
      }
      "group.invite.accept", "group.invite.decline" -> groups[m.optString("group")]?.let { g ->
        if (g.invites.remove(u) && t.endsWith("accept")) { g.members += u; myGroups(u) }
        invites(u)
      }
      "group.admin" -> groups[m.optString("group")]?.let { g ->
        val who = m.optString("user")
        if (g.owner != u || who !in g.members) send(c, msg("group.error").put("error", "Only the owner names admins"))
        else { if (m.optBoolean("add")) g.admins += who else g.admins -= who; members(c, g) }
      }
      "group.members" -> groups[m.optString("group")]?.let { g ->
        if (u in g.members) members(c, g) else send(c, msg("group.error").put("error", "Not a member of ${g.name}"))
      }
      "friend.request" -> {
        val to = m.optString("to")
        when {
          to == u || to !in accounts -> send(c, msg("friend.error").put("error", "No user $to"))
          to in friendsOf(u) -> send(c, msg("friend.error").put("error", "Already friends with $to"))
          else -> {
            requestsTo(to) += u
            sessions(to).forEach { send(it, msg("friend.request").put("from", u).put("displayName", me.displayName)) }
            friendState(listOf(to))
          }
        }
      }
      "friend.accept" -> { val from = m.optString("from")
        if (requestsTo(u).remove(from)) { friendsOf(u) += from; friendsOf(from) += u }
        friendState(listOf(u, from)) }
      "friend.decline" -> { requestsTo(u).remove(m.optString("from")); friendState(listOf(u)) }
      "friend.remove" -> { val who = m.optString("user"); friendsOf(u) -= who; friendsOf(who) -= u; friendState(listOf(u, who)) }
      "location.ping" -> m.optString("to").takeIf { it in friendsOf(u) }?.let { to ->
        sessions(to).forEach { send(it, msg("location.request").put("from", u)) } }
      "location.share" -> sessions(m.optString("to")).forEach {
        send(it, msg("location.shared").put("from", u).put("displayName", me.displayName).put("lat", m.optDouble("lat")).put("lng", m.optDouble("lng")))
      }
      "profile.update" -> {
        if (m.has("displayName")) me.displayName = m.optString("displayName").ifEmpty { u }
        if (m.has("avatar")) me.avatar = m.optString("avatar").ifEmpty { null }
        profile(c, me)
        friendState(friendsOf(u))
      }
      "password.set" -> {
        if (me.password == null || me.password == m.optString("oldPassword")) me.password = m.optString("password").ifEmpty { null }
        send(c, msg("password.set").put("hasPassword", me.password != null))
      }
      "alert" -> others(c).forEach { send(it, msg("call.alert").put("from", u).put("text", m.optString("text"))) }
      "panic" -> others(c).forEach {
        val p = msg("panic").put("kind", m.optString("kind")).put("from", u).put("displayName", me.displayName).put("channel", c.ch)
        if (m.has("lat")) p.put("lat", m.optDouble("lat")).put("lng", m.optDouble("lng"))
        send(it, p)
      }
    }
  }

  private fun signup(c: Conn, m: JSONObject) {
    val user = m.optString("user"); val email = m.optString("email")
    val why = when {
      user.length < 2 -> "User name too short"
      '@' !in email -> "Email is not valid"
      user in accounts -> "User $user is taken"
      accounts.values.any { it.email.equals(email, true) } -> "Email $email is already registered"
      else -> null
    }
    if (why != null) return send(c, msg("signup.denied").put("reason", why))
    accounts[user] = Account(user, email, m.optString("password").ifEmpty { null }, m.optString("unit"), System.currentTimeMillis())
    send(c, msg("signup.ok"))
  }

  private fun identify(c: Conn, m: JSONObject) {
    val a = accounts.values.firstOrNull { it.email.equals(m.optString("email"), true) }
    val why = when {
      a == null -> "No account for ${m.optString("email")}"
      a.password != null && a.password != m.optString("password") -> "Wrong password"
      else -> null
    }
    if (a == null || why != null) return send(c, msg("auth.denied").put("reason", why))
    leave(c)
    c.acct = a
    send(c, msg("identified").put("user", a.user).put("token", a.token).put("displayName", a.displayName)
      .put("avatar", a.avatar ?: "").put("hasPassword", a.password != null).put("role", "operator").put("unit", a.unit)
      .put("access", if (a.paid) "active" else "expired").put("trialEndsAt", a.since))
    invites(a.user)
    friendState(friendsOf(a.user) + a.user)
  }

  /** Channels: "alpha" and the other groups; a locked group takes its password from non-members;
   *  "dm:a:b" only a and b, and joining it invites the other. */
  private fun join(c: Conn, ch: String, password: String) {
    val u = c.acct!!.user
    val g = groups[ch]
    val dm = if (ch.startsWith("dm:")) ch.removePrefix("dm:").split(":") else null
    val why = when {
      dm != null -> if (u in dm) null else "Not your direct channel"
      ch == "alpha" -> null
      g == null -> "No group $ch"
      u in g.members || g.password == null -> null
      password.isEmpty() -> "Password required"
      password != g.password -> "Wrong password"
      else -> null
    }
    if (why != null) return send(c, msg("join.denied").put("ch", ch).put("reason", why))
    leave(c)
    c.ch = ch
    if (g != null && g.members.add(u)) myGroups(u)
    presence(ch)
    floor[ch]?.let { send(c, msg("floor.taken").put("user", it)) }
    dm?.filter { it != u }?.forEach { to -> sessions(to).filter { it.ch != ch }.forEach {
      send(it, msg("dm.invite").put("ch", ch).put("from", u).put("displayName", c.acct!!.displayName)) } }
  }

  private fun leave(c: Conn) {
    val ch = c.ch ?: return
    release(c)
    c.ch = null
    presence(ch)
  }

  private fun release(c: Conn) {
    val ch = c.ch ?: return
    // the talker went idle when it let go: a late idle would undo its next request
    if (floor[ch] == c.acct?.user && floor.remove(ch) != null) others(c).forEach { send(it, msg("floor.idle")) }
  }

  private fun presence(ch: String) {
    val users = JSONArray(inChannel(ch).map { it.acct!!.user }.distinct())
    inChannel(ch).forEach { send(it, msg("presence").put("users", users)) }
  }

  private fun profile(c: Conn, a: Account) =
    send(c, msg("profile").put("displayName", a.displayName).put("avatar", a.avatar ?: "").put("hasPassword", a.password != null))

  private fun friendState(users: Collection<String>) = users.forEach { user ->
    val fr = JSONArray(friendsOf(user).mapNotNull { accounts[it] }.map {
      JSONObject().put("user", it.user).put("displayName", it.displayName).put("unit", it.unit).put("avatar", it.avatar ?: "")
        .put("online", online(it.user)) })
    val rq = JSONArray(requestsTo(user).mapNotNull { accounts[it] }.map { JSONObject().put("user", it.user).put("displayName", it.displayName) })
    sessions(user).forEach { send(it, msg("friend.state").put("friends", fr).put("requests", rq)) }
  }

  private fun myGroups(user: String) {
    val list = JSONArray(groups.values.filter { user in it.members }.map { g ->
      JSONObject().put("name", g.name).put("owner", g.owner).put("locked", g.password != null).put("members", g.members.size)
        .put("online", g.members.count(::online)).put("mine", g.owner == user).put("admin", user in g.admins) })
    sessions(user).forEach { send(it, msg("my.groups").put("list", list)) }
  }

  private fun invites(user: String) {
    val list = JSONArray(groups.values.filter { user in it.invites }.map {
      JSONObject().put("group", it.name).put("owner", it.owner).put("displayName", accounts[it.owner]?.displayName ?: it.owner)
        .put("locked", it.password != null) })
    sessions(user).forEach { send(it, msg("group.invites").put("list", list)) }
  }

  private fun members(c: Conn, g: Group) = send(c, msg("group.members").put("group", g.name).put("members", JSONArray(
    g.members.mapNotNull { accounts[it] }.map { JSONObject().put("user", it.user).put("displayName", it.displayName)
      .put("unit", it.unit).put("online", online(it.user)).put("owner", it.user == g.owner).put("admin", it.user in g.admins) })))

  companion object {
    /** Made at run time, once per JVM (a Robolectric sandbox of other settings finds it in a system property), and
     *  trusted through javax.net.ssl.trustStore before any client is built. */
    val cert: HeldCertificate by lazy {
      System.getProperty("ptt.stub.cert")?.let { return@lazy HeldCertificate.decode(it) }
      HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build().also { held ->
        System.setProperty("ptt.stub.cert", held.certificatePem() + held.privateKeyPkcs8Pem())
        val store = File.createTempFile("ptt-trust", ".p12").apply { deleteOnExit() }
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ptt", held.certificate) }
        store.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
      }
    }
    /** One stand-in for every test of a JVM. */
    val shared: PttServer by lazy { PttServer().start() }
  }
}
