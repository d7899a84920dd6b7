/*
 * Gives every app test a running MainActivity and helpers that drive it through the Compose test
 * rule: waiting, finding text, clicking, typing and signing in. Other users are separate
 * PttService instances from [host], so one test can play both sides against the same server.
 */
package za.co.quabeto.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import za.co.quabeto.stub.Host

/** MainActivity as the app starts it, against the server stand-in, plus other users through PttServices of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
abstract class AppTest {
  /**
   * The order-0 rule wraps the order-1 rule, so [host] is up before MainActivity starts and is
   * torn down after it.
   */
  @get:Rule(order = 0) val host = Host()
  @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
  val server get() = host.server
  val app get() = compose.activity

  /**
   * Appends the current microseconds modulo 100,000,000, so repeated runs get fresh names: "ann"
   * followed by up to eight digits.
   */
  fun name(tag: String) = tag + System.nanoTime() / 1000 % 100_000_000
  /** Runs what the other threads posted to the main looper until [what] holds. */
  fun until(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
  fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
  fun see(text: String) = until { shown(text) }
  /**
   * Clicks the first node containing [text], so when there are several matches, their order on
   * screen decides which one.
   */
  fun click(text: String) { see(text); compose.onAllNodesWithText(text, substring = true)[0].performClick() }
  /**
   * Fields are found by tag, which Field sets to its hint.
   */
  fun type(field: String, text: String) { compose.onNodeWithTag(field).performTextReplacement(text) }

  /** Signs [user] up, and so in, through MainActivity; paid through the stand-in's test call unless [paid] is false. */
  fun loginAs(user: String, password: String = "", paid: Boolean = true) {
    app.doSignup(user, password, "555 0100", "$user@ptt.test", "Unit 7")
    // Signing up also logs the user in, and a non-null session marks that.
    until { app.session.value != null }
    if (paid) { server.markPaid(user); until { app.billingAccess.value == "active" } }
  }

  /** Another user, signed up, paid and logged in through a PttService of its own, joined to [channel]. */
  fun peer(user: String, channel: String = "alpha"): PttService {
    val s = host.service()
    // [step] advances only inside the callbacks, so each wait holds until the matching server
    // answer arrives.
    var step = 0
    s.onSignupResult = { _, _ -> step = 1 }
    s.signup(server.url, user, "", "555 0199", "$user@ptt.test", "Unit 9")
    until { step == 1 }
    server.markPaid(user)
    s.onIdentified = { _, _, _ -> step = 2 }
    s.connect(server.url, "$user@ptt.test", null)
    until { step == 2 }
    // The join is not awaited here; callers wait on presence when they need it finished.
    s.joinGroup(channel, null)
    return s
  }
}
