package za.co.quabeto.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class GroupsTest : AppTest() {
  private fun joinByName(g: String) {
    click("GROUPS")
    compose.onNodeWithText("enter group name").performTextInput(g)
    click("JOIN")
  }

  @Test fun lockedGroupIsJoinedThroughThePasswordPrompt() {
    val owner = name("own"); val g = name("grp"); val ann = name("ann")
    val o = peer(owner)
    o.createGroup(g, "s3cret")
    // The owner is already a member, so no password is asked; joining puts them in the presence
    // list checked below.
    o.joinGroup(g, null)
    loginAs(ann)
    joinByName("nosuch$g")
    see("No group nosuch$g") // any other refusal is a notice
    joinByName(g)
    see("🔒 $g")
    type("group password", "nope"); click("UNLOCK")
    until { app.joinNeedsPassword.value == g } // refused again
    type("group password", "s3cret"); click("UNLOCK")
    click("TALK")
    see("On channel: ")
    until { app.presence.value.toSet() == setOf(owner, ann) }
    see(owner); see("#$g")
    o.sendText("rally at the gate")
    see("$owner: rally at the gate")
  }

  @Test fun ownerInvitesListsMembersAndNamesAdmins() {
    val g = name("grp"); val bo = name("bo")
    loginAs(name("ann"))
    val b = peer(bo)
    var invited = ""
    b.onIncomingGroupInvite = { group, _ -> invited = group }
    click("GROUPS"); click("+ NEW")
    type("new group name", g); type("password (optional)", "pw")
    click("CREATE")
    // One member who is online, and the group is the user's own, hence "1/1 online · owner".
    see("🔒 $g"); see("1/1 online · owner")
    click("MEMBERS"); type("invite user", bo); click("INVITE")
    until { invited == g }
    b.acceptGroupInvite(g)
    click("MEMBERS")
    see("$bo · Unit 9")
    click("MAKE ADMIN")
    see("$bo · Unit 9 · admin")
    click("DELETE")
    until { app.myGroups.value.isEmpty() }
  }
}
