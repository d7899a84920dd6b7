/*
 * Checks how alerts and panics from another user in the same channel reach the app: as a dialog, a
 * feed line and a notification on the panic channel, and by joining the panic's channel. Each test
 * signs in through MainActivity, then drives a peer PttService and waits for the UI to react.
 */
package za.co.quabeto.android

import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlertTest : AppTest() {
  private val nm get() = app.getSystemService(NotificationManager::class.java)
  /**
   * Only notifications on the panic channel count, so other notices do not change the totals.
   */
  private fun panics() = shadowOf(nm).allNotifications.filter { it.channelId == "vortex_panic" }

  /** Logs in through MainActivity beside [peer] in one channel. */
  private fun inChannelWith(peer: String): PttService {
    loginAs(name("ann"))
    return peer(peer).also { until { app.presence.value.size == 2 } }
  }

  @Test fun alertRaisesNotificationDialogAndDashAlertButNoNotificationWhenSilent() {
    val bo = name("bo")
    val b = inChannelWith(bo)
    b.sendAlert("Shots fired")
    see("🚨 ALERT · $bo"); see("ALERT · $bo: Shots fired")
    val n = panics().single()
    click("DISMISS")
    until { app.panicAlert.value == null }
    // Clearing notifications first means the zero below counts only what the silent alert raised.
    nm.cancelAll()
    b.sendAlert("silent check-in")
    see("silent check-in")
    assertEquals(0, panics().size)
    // opening the notification shows its alert
    val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
    assertEquals(bo to "Shots fired", opened.panicAlert.value)
  }

  @Test fun panicCarriesTheLocationAndItsChannelIsJoined() {
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -26.2; longitude = 28.05 }
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    val bo = name("bo")
    val b = inChannelWith(bo)
    b.panic("medical")
    see("🚨 PANIC (medical) · $bo"); see("#alpha · -26.2, 28.05")
    assertEquals(1, panics().size)
    click("NAVIGATE")
    assertEquals("geo:-26.2,28.05?q=-26.2,28.05", shadowOf(app).nextStartedActivity.dataString)
    // Moving off alpha first makes the wait below prove that JOIN switched channels. VortexApp's
    // effect clears the request once the join is done.
    app.active.value = "elsewhere"
    click("JOIN")
    until { app.active.value == "alpha" && app.incomingPanic.value == null }
    assertNull(app.panicJoinReq.value)
  }
}
