/*
 * Turns a hardware talk key into press and release calls on one callback. register installs a
 * single runtime receiver for the union of DOWN_ACTIONS and UP_ACTIONS and keeps it in the shared
 * receiver field until unregister removes it. Devices that send key events instead need their
 * activity to pass each KeyEvent to handleKeyEvent. Both paths call onPtt(true) on press and
 * onPtt(false) on release.
 */
package za.co.quabeto.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent

import androidx.core.content.ContextCompat

/**
 * Hardware PTT: rugged/Sonim/Kyocera/Ruggear devices route a side "PTT" key to
 * the app as a broadcast or a keycode. Press and hold the key to talk, let go
 * to release.
 *
 * TWO ways the key reaches us:
 *
 *  1. BROADCAST — OEM PTT keys fire a broadcast. We catch it with a receiver
 *     registered at runtime (no manifest entry).
 *
 *  2. KEY EVENTS — other devices inject a KeyEvent instead. The activity must
 *     forward hardware key events itself — see [handleKeyEvent].
 */
object HardwarePtt {
  // Actions that should START talking (key down).
  internal val DOWN_ACTIONS = setOf(
    "android.intent.action.PTT.down",
    "com.sonim.intent.action.PTT_KEY_DOWN",
    "com.kyocera.kpti.intent.action.PTT_KEY_DOWN",
    "com.ruggear.ptt.down",
  )

  // Actions that should STOP talking (key up).
  internal val UP_ACTIONS = setOf(
    "android.intent.action.PTT.up",
    "com.sonim.intent.action.PTT_KEY_UP",
    "com.kyocera.kpti.intent.action.PTT_KEY_UP",
    "com.ruggear.ptt.up",
  )

  /**
   * Holds the receiver from the latest register call so that unregister can remove it. It is null
   * when nothing is registered.
   */
  private var receiver: BroadcastReceiver? = null

  /**
   * [onPtt] true = start talking (press), false = stop (release).
   */
  fun register(ctx: Context, onPtt: (Boolean) -> Unit) {
    val r = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        when {
          i.action in DOWN_ACTIONS -> onPtt(true)
          i.action in UP_ACTIONS -> onPtt(false)
        }
      }
    }
    // The filter lists every action from both sets, so one receiver handles both press and
    // release.
    val filter = IntentFilter().apply {
      (DOWN_ACTIONS + UP_ACTIONS).forEach { addAction(it) }
    }
    // EXPORTED so PTT broadcasts sent from outside the app reach the receiver.
    ContextCompat.registerReceiver(ctx, r, filter, ContextCompat.RECEIVER_EXPORTED)
    receiver = r
  }

  /**
   * Pass the same Context that was given to register. If nothing is registered, this does nothing.
   */
  fun unregister(ctx: Context) {
    receiver?.let { ctx.unregisterReceiver(it) }
    receiver = null
  }

  /**
   * Keycodes that behave as a press-and-hold talk key: HEADSETHOOK (79) and
   * keycode 541.
   */
  val PTT_KEYCODES = setOf(
    KeyEvent.KEYCODE_HEADSETHOOK,
    541,
  )

  /**
   * Intercept a hardware key as a PTT press/release. Returns true if [e] was
   * handled (caller should NOT pass it on). Repeated keydowns are ignored so a
   * held key doesn't re-fire; only the first down starts and the up stops.
   */
  fun handleKeyEvent(e: KeyEvent, onPtt: (Boolean) -> Unit): Boolean {
    // Other keys return false, so the caller handles them normally.
    if (e.keyCode !in PTT_KEYCODES) return false
    // Only the first ACTION_DOWN (repeatCount 0) gives true, and ACTION_UP gives false.
    // Auto-repeats while the key is held (repeatCount 1, 2, ...) are swallowed but still return
    // true.
    if (e.repeatCount == 0) onPtt(e.action == KeyEvent.ACTION_DOWN)
    return true
  }
}
