/*
 * Draws the signed-in screen in Compose: a header, stacked banners for a notice, a pending update
 * and a shared location, a row of tab buttons, and the chosen tab below them. All data arrives as
 * State values that are read during composition, so a change recomposes only the parts that read
 * it. Every user action goes straight out through its matching callback. The tab choice survives
 * recreation through rememberSaveable, while each tab's form fields use plain remember and reset
 * when that tab leaves composition.
 */
package za.co.quabeto.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.quabeto.core.PttState

/** The main app: a header with the notices, then the talk, friends, groups and more tabs. */
@Composable
internal fun VortexApp(
  session: Triple<String, String, String>,
  displayName: State<String>,
  avatar: State<String?>,
  hasPassword: State<Boolean>,
  friends: State<List<Friend>>,
  requests: State<List<FriendReq>>,
  myGroups: State<List<MyGroup>>,
  uiState: State<PttState>,
  uiTalker: State<String?>,
  active: State<String>,
  notice: State<String?>,
  sharedLoc: State<Triple<String, Double, Double>?>,
  updateInfo: State<VersionInfo?>,
  serverUrl: String,
  onTalkStart: () -> Unit,
  onTalkStop: () -> Unit,
  onJoinGroup: (String) -> Unit,
  onJoinGroupWithPassword: (String, String) -> Unit,
  onAddFriend: (String) -> Unit,
  onAcceptFriend: (String) -> Unit,
  onDeclineFriend: (String) -> Unit,
  onRemoveFriend: (String) -> Unit,
  onPingLocation: (String) -> Unit,
  onCreateGroup: (String, String?) -> Unit,
  onDeleteGroup: (String) -> Unit,
  groupInvites: State<List<GroupInvite>>,
  onAcceptGroupInvite: (String) -> Unit,
  onDeclineGroupInvite: (String) -> Unit,
  onInviteToGroup: (String, String) -> Unit,
  groupMembers: State<Map<String, List<GroupMember>>>,
  onListGroupMembers: (String) -> Unit,
  onSetGroupAdmin: (String, String, Boolean) -> Unit,
  onUpdateDisplayName: (String) -> Unit,
  onUpdateAvatar: (String) -> Unit,
  onSetPassword: (String?, String?) -> Unit,
  presence: State<List<String>>,
  missionFeed: State<List<String>>,
  dashAlerts: State<List<String>>,
  talkSeconds: State<Int>,
  onSendAlert: (String) -> Unit,
  onInstallUpdate: () -> Unit,
  onDismissUpdate: () -> Unit,
  onLogout: () -> Unit,
  onExit: () -> Unit,
  onClearNotice: () -> Unit,
  onClearSharedLoc: () -> Unit,
  onPanic: (String) -> Unit,
  panicJoinReq: MutableState<String?>,
) {
  // The session's first value is the user name; the second and third appear only in the header's
  // small line, which AuthTest expects to read as "ann · operator · Unit 7".
  val me = session.first
  var tab by rememberSaveable { mutableStateOf("TALK") }
  // A panic's channel, chosen in its dialog, is joined here.
  LaunchedEffect(panicJoinReq.value) {
    // Clearing the request after joining makes the effect run again with null, which does nothing,
    // so each request joins once. The tab switch then brings the talk controls for the new channel
    // into view.
    panicJoinReq.value?.let { onJoinGroup(it); panicJoinReq.value = null; tab = "TALK" }
  }
  val uri = LocalUriHandler.current
  Column(Modifier.fillMaxSize().background(Vx.bg).padding(12.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        // Falls back to the user name while no display name is set.
        Text(displayName.value.ifEmpty { me }, color = Vx.text, fontWeight = FontWeight.Bold)
        Text("$me · ${session.second} · ${session.third}", color = Vx.muted, fontSize = 11.sp)
      }
      Text("#${active.value}", color = Vx.gold, fontWeight = FontWeight.Bold)
    }
    // The banners stack in a fixed order: notice, update, shared location. Tests depend on this,
    // because a "✕" click hits the first match, which is the notice's and not the location's.
    notice.value?.let { Banner(it) { IconBtn("✕", "", Vx.dim, onClearNotice) } }
    updateInfo.value?.let { u ->
      Banner("Update ${u.name}: ${u.notes}") {
        IconBtn("", "INSTALL", Vx.green, onInstallUpdate)
        IconBtn("", "LATER", Vx.muted, onDismissUpdate)
      }
    }
    // Splits the triple into sender and coordinates; NAVIGATE passes geoUri's result to the system
    // URI handler, which tests see as "geo:-33.92,18.42?q=-33.92,18.42".
    sharedLoc.value?.let { (from, lat, lng) ->
      Banner("📍 $from: $lat, $lng") {
        IconBtn("", "NAVIGATE", Vx.gold) { uri.openUri(geoUri(lat, lng)) }
        IconBtn("✕", "", Vx.dim, onClearSharedLoc)
      }
    }
    // A tab button is gold only when it matches [tab]. These strings must match the branches of
    // the when below, and any other value falls through to MORE.
    Row { listOf("TALK", "FRIENDS", "GROUPS", "MORE").forEach { t -> IconBtn("", t, if (t == tab) Vx.gold else Vx.muted) { tab = t } } }
    // Weight 1 gives the tab content all the remaining height, so the header and banners stay
    // fixed while the content scrolls.
    Box(Modifier.weight(1f)) {
      when (tab) {
        "TALK" -> Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
          Text(when (uiState.value) {
            PttState.TRANSMITTING -> "TRANSMITTING · ${talkSeconds.value}s"
            PttState.RECEIVING -> "RECEIVING · ${uiTalker.value ?: ""}"
            PttState.REQUESTING -> "REQUESTING…"
            PttState.IDLE -> "IDLE"
          }, color = Vx.goldLight, fontWeight = FontWeight.Bold)
          // The big button has no click action: pressing starts talking and releasing stops it. It
          // turns green only while transmitting, and 140 is its size in dp.
          PttIcon(uiState.value == PttState.TRANSMITTING, {}, onTalkStart, onTalkStop, 140)
          Text("On channel: ${presence.value.joinToString()}", color = Vx.muted, fontSize = 12.sp)
          // Plain remember, so unsent alert text is lost once the talk tab leaves composition.
          val alert = remember { mutableStateOf("") }
          Row(verticalAlignment = Alignment.CenterVertically) {
            Field(alert, "alert text", Modifier.weight(1f))
            // Sends the trimmed text, then empties the field.
            IconBtn("", "SEND ALERT", Vx.orange) { onSendAlert(alert.value.trim()); alert.value = "" }
          }
          Row {
            // The string tells the callback which kind of panic to raise.
            IconBtn("", "PANIC", Vx.red) { onPanic("panic") }
            IconBtn("", "SILENT PANIC", Vx.orange) { onPanic("silent") }
          }
          (dashAlerts.value + missionFeed.value).forEach { Text(it, color = Vx.text, fontSize = 12.sp) }
        }
        "FRIENDS" -> FriendsTab(me, friends.value, requests.value, onTalkStart, onTalkStop, onJoinGroup, onAddFriend,
          onAcceptFriend, onDeclineFriend, onRemoveFriend, onPingLocation)
        "GROUPS" -> GroupsTab(myGroups.value, groupInvites.value, groupMembers.value, onJoinGroup, onJoinGroupWithPassword,
          onCreateGroup, onDeleteGroup, onAcceptGroupInvite, onDeclineGroupInvite, onInviteToGroup, onListGroupMembers, onSetGroupAdmin)
        else -> MoreTab(me, displayName.value, avatar.value, hasPassword.value, serverUrl, onUpdateDisplayName, onUpdateAvatar,
          onSetPassword, onLogout, onExit)
      }
    }
  }
}

/**
 * A full-width strip with the text taking all the spare width and [actions] laid out after it in
 * the same row. Padding both outside and inside the background leaves a gap between stacked
 * banners.
 */
@Composable
private fun Banner(text: String, actions: @Composable RowScope.() -> Unit) {
  Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Vx.panel2).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(text, Modifier.weight(1f), color = Vx.text, fontSize = 13.sp)
    actions()
  }
}

/** "dm:" and the two user names in order, so both sides name the same channel. */
internal fun dmChannel(a: String, b: String) = "dm:" + listOf(a, b).sorted().joinToString(":")

/**
 * Shows an add-friend field, then pending requests, then friends. Tapping a friend's row expands a
 * PING LOCATION button under it, and [open] holds at most one expanded user name.
 */
@Composable
private fun FriendsTab(
  me: String, fr: List<Friend>, requests: List<FriendReq>, onTalkStart: () -> Unit, onTalkStop: () -> Unit,
  onJoin: (String) -> Unit, onAdd: (String) -> Unit, onAccept: (String) -> Unit, onDecline: (String) -> Unit,
  onRemove: (String) -> Unit, onPing: (String) -> Unit,
) {
  val add = remember { mutableStateOf("") }
  var open by remember { mutableStateOf<String?>(null) }
  // Item keys come from each friend's user name, so rows keep their state when the list reorders.
  val keys = FriendsTabKeyFn({ (it as Friend).user }, fr)
  LazyColumn {
    item {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Field(add, "friend's user name", Modifier.weight(1f))
        // Sends the trimmed name, then empties the field.
        IconBtn("", "ADD", Vx.green) { onAdd(add.value.trim()); add.value = "" }
      }
    }
    items(requests) { r ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${r.displayName.ifEmpty { r.user }} wants to be friends", Modifier.weight(1f), color = Vx.text)
        IconBtn("", "ACCEPT", Vx.green) { onAccept(r.user) }
        IconBtn("", "DECLINE", Vx.muted) { onDecline(r.user) }
      }
    }
    items(fr.size, key = { keys(it)!! }, contentType = FriendsTabContentTypeFn(FriendsTabNullContentType, fr)) { i -> Column {
      val f = fr[i]
      // The click lambda toggles [open]: tapping the expanded friend collapses it, and tapping
      // another friend moves the expansion there.
      Row(Modifier.clickable(onClick = FriendsTabOpenAction({ open = if (open == it) null else it }, f)).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(f.displayName.ifEmpty { f.user }, f.avatar, 32)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
          Text(f.displayName.ifEmpty { f.user }, color = Vx.text, fontWeight = FontWeight.Bold)
          Text("${f.unit} · ${if (f.online) "online" else "offline"}", color = Vx.muted, fontSize = 11.sp)
        }
        // The join callback turns the friend's user name into the shared direct channel. For
        // example, me "bo" with friend "ann" gives "dm:ann:bo", the same as the reverse.
        FriendsTabCompactRow(f, { onJoin(dmChannel(me, it)) }, onTalkStart, onTalkStop, onRemove).run { CompactRow() }
      }
      // Only the expanded friend shows the ping button.
      if (open == f.user) IconBtn("📍", "PING LOCATION", Vx.gold) { onPing(f.user) }
    } }
  }
}

/**
 * Shows the join field, an optional create form, pending invites, then the user's groups. At most
 * one group, [shown], has its member list and invite field open.
 */
@Composable
private fun GroupsTab(
  mine: List<MyGroup>, invites: List<GroupInvite>, members: Map<String, List<GroupMember>>, onJoin: (String) -> Unit,
  onJoinWithPassword: (String, String) -> Unit, onCreate: (String, String?) -> Unit, onDelete: (String) -> Unit,
  onAcceptInvite: (String) -> Unit, onDeclineInvite: (String) -> Unit, onInvite: (String, String) -> Unit,
  onListMembers: (String) -> Unit, onSetAdmin: (String, String, Boolean) -> Unit,
) {
  val joinName = remember { mutableStateOf("") }
  val showCreate = remember { mutableStateOf(false) }
  val newName = remember { mutableStateOf("") }
  val newPassword = remember { mutableStateOf("") }
  val inviteTo = remember { mutableStateOf("") }
  var shown by remember { mutableStateOf<String?>(null) }
  LazyColumn {
    item { GroupsTabJoinItem(onJoinWithPassword, joinName, showCreate).run { invoke() } }
    if (showCreate.value) item { Column {
      Field(newName, "new group name", Modifier.fillMaxWidth())
      Field(newPassword, "password (optional)", Modifier.fillMaxWidth(), secret = true)
      Row {
        IconBtn("", "CREATE", Vx.green) {
          val n = newName.value.trim()
          // A blank password goes to create as null but to join as the raw text. Joining right
          // after creating means the creator enters the new group at once.
          onCreate(n, newPassword.value.ifEmpty { null })
          onJoinWithPassword(n, newPassword.value)
          showCreate.value = false; newName.value = ""; newPassword.value = ""
        }
        IconBtn("", "CANCEL", Vx.muted) { showCreate.value = false }
      }
    } }
    items(invites) { inv ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${inv.displayName.ifEmpty { inv.owner }} invited you to ${inv.group}${if (inv.locked) " 🔒" else ""}",
          Modifier.weight(1f), color = Vx.text)
        // Accepting also enters the group, so one tap both joins it and switches to it.
        IconBtn("", "ACCEPT", Vx.green) { onAcceptInvite(inv.group); onJoin(inv.group) }
        IconBtn("", "DECLINE", Vx.muted) { onDeclineInvite(inv.group) }
      }
    }
    items(mine) { g -> Column {
      Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text("${if (g.locked) "🔒 " else ""}${g.name}", color = Vx.text, fontWeight = FontWeight.Bold)
          // Owner takes precedence over admin in the label, e.g. "3/5 online · owner".
          Text("${g.online}/${g.members} online${if (g.mine) " · owner" else if (g.admin) " · admin" else ""}", color = Vx.muted, fontSize = 11.sp)
        }
        IconBtn("", "ENTER", Vx.green) { onJoin(g.name) }
        // Asks for a fresh member list; the rows appear once [members] holds this group, and none
        // show until then.
        IconBtn("", "MEMBERS", Vx.gold) { shown = g.name; onListMembers(g.name) }
        // Only the owner sees the delete button.
        if (g.mine) IconBtn("", "DELETE", Vx.red) { onDelete(g.name) }
      }
      if (shown == g.name) {
        members[g.name].orEmpty().forEach { m ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${m.displayName.ifEmpty { m.user }} · ${m.unit}${if (m.owner) " · owner" else if (m.admin) " · admin" else ""}" +
              if (m.online) " · online" else "", Modifier.weight(1f), color = Vx.text, fontSize = 13.sp)
            // Only the group's owner sees this toggle, and never on the owner's own row. It sends
            // the opposite of the member's current admin flag.
            if (g.mine && !m.owner) IconBtn("", if (m.admin) "UNADMIN" else "MAKE ADMIN", Vx.gold) { onSetAdmin(g.name, m.user, !m.admin) }
          }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          // All groups share one invite field; only the shown group draws it.
          Field(inviteTo, "invite user", Modifier.weight(1f))
          IconBtn("", "INVITE", Vx.green) { onInvite(g.name, inviteTo.value.trim()); inviteTo.value = "" }
        }
      }
    } }
  }
}

/**
 * [page] is blank, "settings" or "ai": "settings" opens the settings form inside the list, and
 * "ai" draws the assistant overlay over it.
 */
@Composable
private fun MoreTab(
  me: String, displayName: String, avatar: String?, hasPassword: Boolean, serverUrl: String,
  onUpdateDisplayName: (String) -> Unit, onUpdateAvatar: (String) -> Unit, onSetPassword: (String?, String?) -> Unit,
  onLogout: () -> Unit, onExit: () -> Unit,
) {
  var page by remember { mutableStateOf("") }
  val ctx = LocalContext.current
  // A cancelled pick gives a null uri, and an unreadable image makes avatarOf return null; in
  // either case onUpdateAvatar is not called.
  val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    uri?.let { avatarOf(ctx, it) }?.let(onUpdateAvatar)
  }
  // Keyed on displayName, so the field resets to the saved name whenever that name changes.
  val name = remember(displayName) { mutableStateOf(displayName) }
  val current = remember { mutableStateOf("") }
  val next = remember { mutableStateOf("") }
  LazyColumn {
    item { MoreAccountItem(displayName, avatar, me) }
    for (label in listOf("⚙ Settings", "✦ AI Assistant")) item {
      Text(label, Modifier.fillMaxWidth().clickable(onClick = MoreItemClick(label, { page = "settings" }, { page = "ai" })).padding(10.dp),
        color = Vx.text)
    }
    if (page == "settings") item { Column {
      Text("Server: $serverUrl", color = Vx.muted, fontSize = 12.sp)
      Row(verticalAlignment = Alignment.CenterVertically) {
        Field(name, "display name", Modifier.weight(1f))
        IconBtn("", "SAVE", Vx.green) { onUpdateDisplayName(name.value.trim()) }
      }
      IconBtn("🖼", "PICK AVATAR", Vx.gold) { pick.launch("image/*") }
      Text(if (hasPassword) "Password: set" else "Password: none", color = Vx.muted, fontSize = 12.sp)
      // The current-password field appears only when a password is set. Blank fields go out as
      // null, and both fields are emptied afterwards.
      if (hasPassword) Field(current, "current password", Modifier.fillMaxWidth(), secret = true)
      Field(next, "new password", Modifier.fillMaxWidth(), secret = true)
      IconBtn("", "SET PASSWORD", Vx.green) {
        onSetPassword(next.value.ifEmpty { null }, current.value.ifEmpty { null }); current.value = ""; next.value = ""
      }
    } }
    item {
      Row(Modifier.padding(top = 16.dp)) { IconBtn("", "LOG OUT", Vx.muted, onLogout); IconBtn("", "EXIT", Vx.red, onExit) }
    }
  }
  // Drawn after the list so the overlay sits on top; closing resets [page] to blank, which removes
  // it.
  if (page == "ai") AiDialog(serverUrl) { page = "" }
}

/** The AI assistant: questions go to [Net.ai] with the token saved at login. */
@Composable
private fun AiDialog(serverUrl: String, onClose: () -> Unit) = Overlay("✦ AI Assistant") {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Each line is stored with the list size at the time it was added, and that number serves as its
  // item key.
  val lines = remember { mutableStateListOf<Pair<Int, String>>() }
  val question = remember { mutableStateOf("") }
  val keys = AiDialogKeyFn<Pair<Int, String>>({ it.first }, lines)
  LazyColumn(Modifier.heightIn(max = 240.dp)) {
    items(lines.size, key = { keys(it)!! }, contentType = AiDialogContentTypeFn(AiDialogNullContentType, lines)) {
      Text(lines[it].second, color = Vx.text, fontSize = 13.sp)
    }
  }
  Field(question, "ask the assistant", Modifier.fillMaxWidth())
  Row {
    IconBtn("", "ASK", Vx.gold) {
      val q = question.value.trim()
      question.value = ""
      // The question shows at once; the answer is added only when the request returns.
      lines += lines.size to "You: $q"
      // Mode 0 is Context.MODE_PRIVATE. The token is read on every ask, so the token from the
      // latest login is the one used.
      val token = ctx.getSharedPreferences("vortex", 0).getString("auth_token", "") ?: ""
      // Net.ai runs on the IO dispatcher, so the network call stays off the main thread; the
      // append then resumes in the composition's scope.
      scope.launch { lines += lines.size to withContext(Dispatchers.IO) { Net.ai(serverUrl, q, token) } }
    }
    IconBtn("", "CLOSE", Vx.muted, onClose)
  }
}
