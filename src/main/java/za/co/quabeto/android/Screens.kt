/*
 * Holds the full-screen auth, busy and paywall screens, the overlay dialogs for alerts, panics and
 * locked groups, and the quick reply bar. Apart from the text fields they remember, they hold no
 * state of their own. Input goes out through callbacks, and the caller decides what to show next.
 */
package za.co.quabeto.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/** Login (email, optional password) and signup; a device that never logged in starts on signup. */
@Composable
internal fun AuthScreen(
  error: String?,
  hadDevice: Boolean,
  onLogin: (String, String) -> Unit,
  onSignup: (String, String, String, String, String) -> Unit,
  onClearError: () -> Unit,
) {
  // Starts on the signup form when hadDevice is true; rememberSaveable keeps the chosen tab across
  // configuration changes.
  var signup by rememberSaveable { mutableStateOf(hadDevice) }
  // Five separate field states, destructured in order; the order must match the onSignup argument
  // order below. They use remember, so unlike the tab they are not kept across recreation.
  val (user, password, cell, email, unit) = remember { List(5) { mutableStateOf("") } }
  Column(Modifier.fillMaxSize().background(Vx.bg).verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("VORTEX PTT", color = Vx.gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Row {
      // Switching tabs clears any shown error but keeps what was typed, since both forms share the
      // email and password fields.
      IconBtn("", "LOG IN", if (signup) Vx.muted else Vx.gold) { signup = false; onClearError() }
      IconBtn("", "SIGN UP", if (signup) Vx.gold else Vx.muted) { signup = true; onClearError() }
    }
    val wide = Modifier.fillMaxWidth()
    // Login shows only email and password; signup adds user, cell and unit.
    if (signup) Field(user, "user", wide)
    Field(email, "email", wide)
    Field(password, "password", wide, secret = true)
    if (signup) { Field(cell, "cell", wide); Field(unit, "unit", wide) }
    error?.let { Text(it, color = Vx.red, fontSize = 13.sp) }
    if (signup) IconBtn("", "CREATE ACCOUNT", Vx.green) {
      // Every value is trimmed except the password, which is sent as typed.
      onSignup(user.value.trim(), password.value, cell.value.trim(), email.value.trim(), unit.value.trim())
    } else IconBtn("", "CONNECT", Vx.green) { onLogin(email.value.trim(), password.value) }
  }
}

/** Shown while a login or signup is in flight. */
@Composable
internal fun AuthBusyScreen() {
  Box(Modifier.fillMaxSize().background(Vx.bg), contentAlignment = Alignment.Center) {
    Text("Connecting…", color = Vx.muted, fontSize = 16.sp)
  }
}

/** Access has expired: subscribe or log out. */
@Composable
internal fun PaywallScreen(trialEndsMs: Long, onSubscribe: () -> Unit, onLogout: () -> Unit) {
  Column(Modifier.fillMaxSize().background(Vx.bg).pointerInput(Unit) {}.padding(24.dp),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Text("Subscription required", color = Vx.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // A trialEndsMs of 0 or less hides this line; otherwise the date is formatted in the default
    // locale's style.
    if (trialEndsMs > 0) Text("Trial ended ${DateFormat.getDateInstance().format(Date(trialEndsMs))}", color = Vx.muted)
    IconBtn("", "SUBSCRIBE", Vx.green, onSubscribe)
    IconBtn("", "LOG OUT", Vx.muted, onLogout)
  }
}

@Composable
internal fun PanicAlertDialog(panic: Pair<String, String>, onDismiss: () -> Unit) = Overlay("🚨 ALERT · ${panic.first}") {
  Text(panic.second, color = Vx.text)
  IconBtn("", "DISMISS", Vx.red, onDismiss)
}

@Composable
internal fun JoinPasswordDialog(group: String, onJoin: (String) -> Unit, onDismiss: () -> Unit) = Overlay("🔒 $group") {
  // The typed password lives only while the dialog is shown.
  val pw = remember { mutableStateOf("") }
  Field(pw, "group password", secret = true)
  Row {
    IconBtn("", "UNLOCK", Vx.green) { onJoin(pw.value) }
    IconBtn("", "CANCEL", Vx.muted, onDismiss)
  }
}

/**
 * The title falls back to the sender id when the display name is empty.
 */
@Composable
internal fun PanicDialog(info: PanicInfo, onJoin: () -> Unit, onNavigate: () -> Unit, onDismiss: () -> Unit) =
  Overlay("🚨 PANIC (${info.kind}) · ${info.displayName.ifEmpty { info.from }}") {
    // Coordinates are appended only when both lat and lng are present; for example, channel "ops"
    // at (1.5, 2.5) reads "#ops · 1.5, 2.5".
    Text("#${info.channel}" + if (info.lat != null && info.lng != null) " · ${info.lat}, ${info.lng}" else "", color = Vx.text)
    Row {
      IconBtn("", "JOIN", Vx.green, onJoin)
      IconBtn("", "NAVIGATE", Vx.gold, onNavigate)
      IconBtn("", "DISMISS", Vx.muted, onDismiss)
    }
  }

/** Talk back on the direct channel that was opened to us. */
@Composable
internal fun QuickReplyBar(channel: String, fromDisplay: String, onTalkStart: () -> Unit, onTalkStop: () -> Unit, onDismiss: () -> Unit) {
  // Aligned to the bottom of a full-size box, so the bar floats over whatever is drawn beneath it.
  Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomCenter) {
    Row(Modifier.fillMaxWidth().background(Vx.panel2).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("↩ $fromDisplay", color = Vx.text, fontWeight = FontWeight.Bold)
        Text(channel, color = Vx.muted, fontSize = 11.sp)
      }
      // Press and release go to onTalkStart and onTalkStop.
      PttIcon(true, {}, onTalkStart, onTalkStop)
      IconBtn("✕", "", Vx.dim, onDismiss)
    }
  }
}
