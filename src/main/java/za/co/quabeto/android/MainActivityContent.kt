/*
 * Builds the activity's root screen from state held on MainActivity, which it reads through
 * delegated State values so that any change to them redraws this content. When there is no session
 * it shows the sign-in flow; otherwise it shows VortexApp, handing over the state holders
 * themselves plus callbacks. Most callbacks forward to the activity's nullable service, so an
 * action is silently dropped while that service is null. Others write straight back into activity
 * state. Overlays are later children of one Box, so each is drawn above the ones before it, and
 * the paywall ends up topmost.
 */
package za.co.quabeto.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Root content of MainActivity: auth screens or the main app, plus overlay dialogs.
internal class MainActivityContent(private val activity: MainActivity) {
    /**
     * The operator lets an instance be called like a composable function, for example content(),
     * from the activity's setContent block.
     */
    @Composable
    operator fun invoke() {
    val a = activity
    // Reading through `by` unwraps each State's value here, so this composable recomposes whenever
    // session, authError, authBusy or panicAlert changes.
    val session by a.session
                val authError by a.authError
                val authBusy by a.authBusy
                val panicAlert by a.panicAlert
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    val s = session
                    // A null session means nobody is signed in. While authBusy is true, the busy
                    // screen replaces the form, so no second login or signup can start. hadDevice
                    // is true only when prefs has no "email" entry.
                    if (s == null) {
                        if (authBusy) AuthBusyScreen()
                        else AuthScreen(authError,
                            hadDevice = a.prefs.getString("email", null) == null,
                            onLogin = a::doLogin, onSignup = a::doSignup,
                            onClearError = { a.authError.value = null })
                    } else {
                        // VortexApp receives mutable holders rather than snapshots, so it can both
                        // read and change them. onJoinGroup sets active before asking the service
                        // to join, so the channel switches even if the service is null. Profile
                        // callbacks likewise update displayName or avatar locally right after the
                        // request. onDismissUpdate copies the offered code into dismissedCode
                        // before clearing updateInfo; reversing that order would lose the code.
                        VortexApp(
                            session = s,
                            displayName = a.displayName,
                            avatar = a.avatar,
                            hasPassword = a.hasPassword,
                            friends = a.friends,
                            requests = a.requests,
                            myGroups = a.myGroups,
                            uiState = a.uiState,
                            uiTalker = a.uiTalker,
                            active = a.active,
                            notice = a.notice,
                            sharedLoc = a.sharedLoc,
                            updateInfo = a.updateInfo,
                            serverUrl = a.serverUrl,
                            onTalkStart = { a.service?.startTalk(0) },
                            onTalkStop  = { a.service?.stopTalk() },
                            onJoinGroup = { ch -> a.active.value = ch; a.service?.joinGroup(ch, null) },
                            onJoinGroupWithPassword = { ch, pw -> a.active.value = ch; a.service?.joinGroup(ch, pw) },
                            onAddFriend = { a.service?.addFriend(it) },
                            onAcceptFriend = { a.service?.acceptFriend(it) },
                            onDeclineFriend = { a.service?.declineFriend(it) },
                            onRemoveFriend = { a.service?.removeFriend(it) },
                            onPingLocation = { a.service?.pingLocation(it) },
                            onCreateGroup = { n, pw -> a.service?.createGroup(n, pw) },
                            onDeleteGroup = { a.service?.deleteGroup(it) },
                            groupInvites = a.groupInvites,
                            onAcceptGroupInvite = { a.service?.acceptGroupInvite(it) },
                            onDeclineGroupInvite = { a.service?.declineGroupInvite(it) },
                            onInviteToGroup = { g, u -> a.service?.inviteToGroup(g, u) },
                            groupMembers = a.groupMembers,
                            onListGroupMembers = { a.service?.listGroupMembers(it) },
                            onSetGroupAdmin = { g, u, add -> a.service?.setGroupAdmin(g, u, add) },
                            onUpdateDisplayName = { n -> a.service?.updateProfile(n, null); a.displayName.value = n },
                            onUpdateAvatar = { d -> a.service?.updateProfile(null, d); a.avatar.value = d },
                            onSetPassword = { pw, cur -> a.service?.setPassword(pw, cur) },
                            presence = a.presence,
                            missionFeed = a.missionFeed,
                            dashAlerts = a.dashAlerts,
                            talkSeconds = a.talkSeconds,
                            onSendAlert = { txt -> a.service?.sendAlert(txt) },
                            onInstallUpdate = { a.installUpdate() },
                            onDismissUpdate = { a.updateInfo.value?.let { ui -> a.dismissedCode.value = ui.code }; a.updateInfo.value = null },
                            onLogout = { a.logout() },
                            onExit = { a.exitApp() },
                            onClearNotice = { a.notice.value = null },
                            onClearSharedLoc = { a.sharedLoc.value = null },
                            onPanic = { ch -> a.service?.panic(ch) },
                            panicJoinReq = a.panicJoinReq,
                        )
                    }
                    // Panic alert is drawn over everything else in the box,
                    // including the login screen.
                    panicAlert?.let {
                        // Dismissing both clears the alert and stops the siren, so the dialog
                        // cannot close while the siren keeps sounding.
                        PanicAlertDialog(panic = it, onDismiss = {
                            a.panicAlert.value = null; a.stopSiren()
                        })
                    }

                    // Password-prompt dialog for locked groups
                    val needPw = a.joinNeedsPassword.value
                    // joinNeedsPassword holds the group that asked for a password. On submit, the
                    // prompt is cleared and the group made active before the join is sent with the
                    // typed password; cancelling only clears the prompt.
                    if (needPw != null) {
                        JoinPasswordDialog(
                            group = needPw,
                            onJoin = { pw ->
                                a.joinNeedsPassword.value = null
                                a.active.value = needPw
                                a.service?.joinGroup(needPw, pw)
                            },
                            onDismiss = { a.joinNeedsPassword.value = null },
                        )
                    }

                    // Quick-reply mini-bar.
                    val qr = a.quickReply.value
                    if (qr != null) {
                        // quickReply is a pair of channel and sender display text, destructured
                        // here.
                        val (qrChannel, qrFrom) = qr
                        // Dismiss cancels quickReplyJob, if one exists, before hiding the bar, so
                        // that job cannot act after the bar is gone.
                        QuickReplyBar(
                            channel = qrChannel,
                            fromDisplay = qrFrom,
                            onTalkStart = { a.service?.startTalk(0) },
                            onTalkStop = { a.service?.stopTalk() },
                            onDismiss = { a.quickReplyJob?.cancel(); a.quickReply.value = null },
                        )
                    }

                    // Incoming-panic join prompt.
                    val incomingPanic = a.incomingPanic.value
                    if (incomingPanic != null) {
                        // Joining does not call the service directly. It stores the channel in
                        // panicJoinReq, the holder also passed to VortexApp, then closes the
                        // prompt and stops the siren.
                        PanicDialog(
                            info = incomingPanic,
                            onJoin = {
                                a.panicJoinReq.value = incomingPanic.channel
                                a.incomingPanic.value = null
                                a.stopSiren()
                            },
                            onNavigate = {
                                val lat = incomingPanic.lat; val lng = incomingPanic.lng
                                if (lat != null && lng != null) a.navigateTo(lat, lng)
                            },
                            onDismiss = { a.incomingPanic.value = null; a.stopSiren() },
                        )
                    }

                    // Paywall overlay — shown when authenticated but access has expired.
                    val accessState = a.billingAccess.value
                    // The paywall appears only when a session exists and billingAccess is exactly
                    // "expired"; null or any other string hides it. Because it is the last child,
                    // it covers VortexApp and every dialog above.
                    if (a.session.value != null && accessState == "expired") {
                        PaywallScreen(
                            trialEndsMs = a.billingTrialEnds.value.toLong(),
                            onSubscribe = { a.openCheckout() },
                            onLogout = { a.logout() },
                        )
                    }
                }
    }
}
