package za.co.quabeto.android

import android.content.Intent
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.quabeto.core.PttState

class GateTest : AppTest() {
  @Test fun unpaidAccountSeesThePaywallUntilPaid() {
    val ann = name("ann")
    // For any account not marked paid, the server's identified reply carries access "expired",
    // which brings up the paywall.
    loginAs(ann, paid = false)
    see("Subscription required"); see("Trial ended")
    app.service!!.startTalk(0)
    until { app.uiState.value == PttState.IDLE } // floor.deny with paywall
    click("SUBSCRIBE")
    assertEquals(Net.httpBase(server.url) + "/checkout", shadowOf(app).nextStartedActivity.dataString)
    click("LOG OUT")
    see("CONNECT")
    // An empty password is let in because identify checks the password only when the account has
    // one stored.
    app.doLogin("$ann@ptt.test", "")
    see("Subscription required")
    // markPaid sets the flag and sends billing.active to every open session, so the paywall goes
    // without a new login.
    server.markPaid(ann)
    until { !shown("Subscription required") }
    app.service!!.startTalk(0)
    until { app.uiState.value == PttState.TRANSMITTING }
    assertFalse(shown("Update")) // /version is not newer
  }

  @Test fun newerVersionIsOfferedInstalledAndOnceDismissedNotOfferedAgain() {
    val current = server.version
    server.version = JSONObject().put("versionCode", 26).put("versionName", "3.3").put("url", "/u26.apk").put("notes", "Faster")
    server.update = "APK26".toByteArray()
    // The version and file are swapped on the server itself, so finally puts the old version back
    // for the tests that come after.
    try {
      val ann = name("ann")
      loginAs(ann)
      click("Update 3.3: Faster")
      click("INSTALL")
      var i: Intent? = null
      // Each read of nextStartedActivity takes one intent off the queue, so a null read keeps the
      // last intent seen until the package-archive one arrives.
      until { i = shadowOf(app).nextStartedActivity ?: i; i?.type == "application/vnd.android.package-archive" }
      assertEquals("za.co.quabeto.updates", i!!.data!!.authority)
      assertEquals("APK26", File(app.cacheDir, "vortex-update.apk").readText())
      click("LATER")
      until { app.updateInfo.value == null }
      app.logout(); app.doLogin("$ann@ptt.test", "")
      see("#alpha")
      assertFalse(shown("Update 3.3"))
    } finally {
      server.version = current
    }
  }

  @Test fun assistantAnswersWithTheSavedToken() {
    loginAs(name("ann"))
    click("MORE"); click("✦ AI Assistant")
    type("ask the assistant", "where is the nearest hospital"); click("ASK")
    see("You: where is the nearest hospital")
    see("5 words; on \"hospital\"")
  }

  @Test fun assistantAndUpdateErrors() {
    assertEquals("AI error 401", Net.ai(server.url, "hello", "not-a-token"))
    assertEquals("AI unreachable — check connection.", Net.ai("wss://localhost:1", "hello"))
    assertNull(Net.checkVersion("wss://localhost:1"))
    MockWebServer().use { plain -> // a version reply naming a plain-http update file
      plain.enqueue(MockResponse().setBody("APK26"))
      assertFalse(Net.downloadAndInstall(app, server.url, plain.url("/u26.apk").toString()))
      // No request at all shows that the http file is refused before any connection is tried.
      assertEquals(0, plain.requestCount)
    }
  }
}
