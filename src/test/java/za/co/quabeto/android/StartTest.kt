/*
 * Covers the first screen and the restart panels. The first test checks that a fresh device opens
 * on signup with PttService started. The second calls each MainActivityLambda composable directly
 * with text labels and callbacks that record into calls. It sets each panel as the activity
 * content, finds it by what it draws, taps one control and waits until that control's callback has
 * written the expected value.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.quabeto.core.PttState

class StartTest : AppTest() {
  @Test fun startShowsTheLoginScreenWithTheServiceRunning() {
    see("CREATE ACCOUNT") // a device that never logged in starts on signup
    click("LOG IN")
    see("CONNECT")
    assertNotNull(app.service)
    // The service must have been started as a service, not only bound.
    assertEquals(PttService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }

  @Test fun restartPanelsDrawTheirArgumentsAndWireTheirCallbacks() {
    val calls = mutableListOf<Any?>()
    val n = { calls += "n" }
    val s: (String) -> Unit = { calls += it }
    val u: (Uri?) -> Unit = { calls += it }
    // Wraps a value in a MutableState for parameters that take a State; the unchecked cast below
    // narrows it to State<PttState>.
    val st = { x: Any? -> mutableStateOf(x) }
    @Suppress("UNCHECKED_CAST")
    val panels = listOf<Pair<(Composer, Int) -> Unit, String>>(
      MainActivityLambda7("text7", "label7", "hint7", true, n, s, { a, b -> calls += "$a/$b" }, n, false, n, n, n, 0, 0) to "onConfirm",
      MainActivityLambda26("label26", listOf("i1"), listOf("o1"), PttState.IDLE, "sub26", "hint26", s, s, s, u, s, s, n, n, u, 0, 0)
        to "onSelect i1",
      MainActivityLambda48(listOf("i2"), listOf("o2"), 1f to 2f, PttState.RECEIVING, "label48", "sub48", s, { a, _ -> calls += a },
        s, n, n, { a, b -> calls += "$a/$b" }, u, s, s, { _, b -> calls += b }, s, {}, 0, 0) to "onConfirm",
      MainActivityLambda64("title64", st(PttState.TRANSMITTING) as androidx.compose.runtime.State<PttState>, null, null, null,
        null, null, null, null, null, null, null, null, "sub64", n, n, u, { _, b -> calls += b }, s, s, u, u, { calls += it },
        { a, _ -> calls += a }, s, null, s, { calls += it }, { a, _ -> calls += a }, null, { calls += it }, { a, _, _ -> calls += a },
        { calls += it }, { calls += it }, { a, _ -> calls += a }, null, listOf("l1"), listOf("l2"), null, s, n, n, n, n, n, n,
        { calls += it }, mutableStateOf(false), 0, 0, 0, 0, 0) to "callback5",
      MainActivityLambda88("title88", PttState.REQUESTING, "sub88", 3, listOf("i3"), 0f to 0f, "hint88", listOf(), s, u, n, n,
        { calls += it }, n, 0, 0) to "onResult",
    )
    // Each entry is the last value the tapped control records. For the first panel, "text7" and
    // true go through the two-argument callback, giving "text7/true".
    val expect = listOf("text7/true", "i1", "label48/sub48", "title64", "hint88")
    panels.forEachIndexed { i, (panel, action) ->
      app.setContent { panel(currentComposer, 0) }
      // The 48 and 64 panels are found by the PttState they display, not by a label argument.
      see(listOf("label7", "label26", "RECEIVING", "TRANSMITTING", "title88")[i])
      click(action)
      until { calls.lastOrNull() == expect[i] }
    }
  }
}
