/*
 * Runs the login screen end to end: sign up, log out, log in, log out again and exit, followed by
 * the message each refused attempt shows.
 */
package za.co.quabeto.android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {
  @Test fun signUpLogInLogOutAndExit() {
    val u = name("ann")
    type("user", u); type("email", "$u@ptt.test"); type("password", "pw1"); type("cell", "555"); type("unit", "Unit 7")
    click("CREATE ACCOUNT")
    see("Subscription required") // signed up and so logged in; the stand-in answers unpaid
    click("LOG OUT")
    click("LOG IN")
    server.markPaid(u)
    type("email", "$u@ptt.test"); type("password", "pw1")
    click("CONNECT")
    assertTrue(app.authBusy.value) // AuthBusyScreen while in flight
    see("$u · operator · Unit 7")
    click("MORE"); click("LOG OUT")
    see("CONNECT")
    // Logging out must also drop the user's connection to the server.
    until { !server.online(u) }
    app.doLogin("$u@ptt.test", "pw1")
    click("MORE"); click("EXIT")
    assertTrue(app.isFinishing)
    // Exit stops the service as well as finishing the activity, and the user then goes offline.
    assertTrue(shadowOf(app.service).isStoppedBySelf)
    until { !server.online(u) }
  }

  @Test fun refusalsShowTheirReason() {
    val u = name("bob")
    loginAs(u, "right")
    app.logout()
    click("SIGN UP"); type("user", u); type("email", "other$u@ptt.test"); click("CREATE ACCOUNT")
    see("User $u is taken")
    click("LOG IN"); type("email", "$u@ptt.test"); type("password", "wrong"); click("CONNECT")
    see("Wrong password")
    // Rewriting the saved server address to ws: checks that a plain connection is refused before
    // any login.
    app.prefs.edit().putString("server_url", server.url.replace("wss:", "ws:")).commit()
    click("CONNECT")
    see("must use a secure wss:// connection")
  }
}
