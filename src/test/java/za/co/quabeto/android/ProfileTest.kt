package za.co.quabeto.android

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileTest : AppTest() {
  @Test fun displayNameReachesTheCardAndTheServer() {
    val ann = name("ann")
    loginAs(ann)
    click("MORE"); click("⚙ Settings")
    type("display name", "Ann Lee"); click("SAVE")
    until { server.account(ann)?.displayName == "Ann Lee" }
    see("Operator · Vortex PTT")
    assertEquals(3, compose.onAllNodesWithText("Ann Lee").fetchSemanticsNodes().size) // header, account card, field
  }

  @Test fun passwordIsSetAndChangedOnlyWithTheCurrentOne() {
    val ann = name("ann")
    loginAs(ann)
    click("MORE"); click("⚙ Settings")
    see("Password: none")
    type("new password", "first"); click("SET PASSWORD")
    see("Password: set")
    // The wrong current password leaves "first" in place, since password.set changes it only when
    // none is stored or the old one matches.
    type("current password", "wrong"); type("new password", "second"); click("SET PASSWORD")
    type("current password", "first"); type("new password", "third"); click("SET PASSWORD")
    until { server.account(ann)?.password == "third" }
    click("LOG OUT")
    // The account now has a password, so an empty one is refused.
    app.doLogin("$ann@ptt.test", "")
    see("Wrong password")
    app.doLogin("$ann@ptt.test", "second")
    see("Wrong password")
    app.doLogin("$ann@ptt.test", "third")
    until { app.session.value != null }
  }
}
