/*
 * Covers friends end to end between the signed-in user and a peer. It tests a failed add, an
 * accepted request, talking on the direct channel and removing the friend. It also tests the
 * quick-reply bar when the peer opens that channel, and answering a location ping.
 */
package za.co.quabeto.android

import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.quabeto.core.PttState

class FriendsTest : AppTest() {
  @Test fun friendRequestAcceptTalkAndRemove() {
    val ann = name("ann"); val bo = name("bo")
    loginAs(ann)
    val b = peer(bo)
    var dmFrom = ""
    b.onIncomingDm = { dmFrom = it }
    click("FRIENDS")
    type("friend's user name", "nobody$bo"); click("ADD")
    see("No user nobody$bo")
    click("✕")
    b.addFriend(ann)
    see("Friend request from $bo")
    click("✕")
    see("$bo wants to be friends"); click("ACCEPT")
    see("Unit 9 · online")
    compose.onNodeWithText("PTT", useUnmergedTree = true).performTouchInput { down(center) } // opens the direct channel and talks
    until { app.uiState.value == PttState.TRANSMITTING && dmFrom == ann && b.talker == ann }
    // The app joined dmChannel(ann, bo), the same name the peer uses.
    assertEquals(dmChannel(ann, bo), app.active.value)
    compose.onNodeWithText("PTT", useUnmergedTree = true).performTouchInput { up() }
    until { app.uiState.value == PttState.IDLE }
    click("✕")
    until { app.friends.value.isEmpty() }
  }

  @Test fun directChannelOpenedToUsShowsTheQuickReplyBar() {
    val ann = name("ann"); val bo = name("bo")
    loginAs(ann)
    val b = peer(bo)
    // Names given in reverse order still produce the same channel, because dmChannel sorts them.
    b.joinGroup(dmChannel(bo, ann), null)
    see("↩ $bo")
    until { app.presence.value.toSet() == setOf(ann, bo) }
    click("✕")
    until { !shown("↩ $bo") }
  }

  @Test fun locationPingIsAnsweredWithTheLastKnownLocation() {
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.92; longitude = 18.42 }
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    val ann = name("ann"); val bo = name("bo")
    loginAs(ann)
    val b = peer(bo)
    b.addFriend(ann)
    until { app.requests.value.isNotEmpty() }
    // Accepting through the service skips the request row, so the friend appears directly.
    app.service!!.acceptFriend(bo)
    // Tapping the friend's row expands it to show PING LOCATION.
    click("FRIENDS"); click("Unit 9 · online"); click("PING LOCATION")
    see("📍 $bo: -33.92, 18.42")
    click("NAVIGATE")
    assertEquals("geo:-33.92,18.42?q=-33.92,18.42", shadowOf(app).nextStartedActivity.dataString)
    click("✕") // the friend request's notice
    // The second "✕" now belongs to the location banner, which sits below the notice.
    click("✕")
    until { app.sharedLoc.value == null }
  }
}
