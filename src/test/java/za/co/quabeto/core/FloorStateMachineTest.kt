/*
 * Drives FloorStateMachine by hand and records each state and talker it reports. Press and release
 * come from the user; grant, deny, taken, idle and revoked come from the server. The tests show
 * which events change state, which only record the talker, and which are ignored in each state.
 */
package za.co.quabeto.core

import org.junit.Assert.assertEquals
import org.junit.Test
import za.co.quabeto.core.PttState.IDLE
import za.co.quabeto.core.PttState.RECEIVING
import za.co.quabeto.core.PttState.REQUESTING
import za.co.quabeto.core.PttState.TRANSMITTING

class FloorStateMachineTest {
  private val seen = mutableListOf<Pair<PttState, String?>>()
  /**
   * The callback fires only on a reported change, so seen holds the exact sequence of transitions.
   */
  private val fsm = FloorStateMachine { s, who -> seen += s to who }

  @Test fun talkingTakesRequestThenGrantAndEndsOnRelease() {
    fsm.released(); fsm.onGrant()                      // nothing to release or grant while IDLE
    fsm.pressed(); fsm.onGrant(); fsm.pressed()        // a second press while TRANSMITTING does nothing
    fsm.released()
    assertEquals(listOf(REQUESTING to null, TRANSMITTING to null, IDLE to null), seen)
  }

  @Test fun denialFallsBackToTheTalkerOrToIdle() {
    fsm.pressed(); fsm.onDeny()
    fsm.onTaken("ann"); fsm.pressed(); fsm.released()  // a press while RECEIVING can be let go
    fsm.onTaken("ann"); fsm.pressed(); fsm.onDeny()
    assertEquals(listOf(REQUESTING to null, IDLE to null, RECEIVING to "ann", REQUESTING to "ann", IDLE to null,
      RECEIVING to "ann", REQUESTING to "ann", RECEIVING to "ann"), seen)
  }

  @Test fun talkerRulesWhileTransmitting() {
    fsm.pressed(); fsm.onGrant()
    fsm.onTaken("bob")                                 // recorded, state kept
    assertEquals(TRANSMITTING to "bob", fsm.state to fsm.talker)
    fsm.onIdle()                                       // talker cleared, state kept
    assertEquals(TRANSMITTING to null, fsm.state to fsm.talker)
    // Two entries mean onTaken and onIdle while transmitting changed the talker without any
    // callback.
    assertEquals(2, seen.size)
    fsm.onTaken("bob"); fsm.onRevoked()                // revoked: RECEIVING, talker kept
    assertEquals(RECEIVING to "bob", seen.last())
    fsm.onIdle()
    assertEquals(IDLE to null, seen.last())
    fsm.onRevoked()                                    // from IDLE too
    // Revoked from IDLE reports RECEIVING with no talker, because onIdle cleared it.
    assertEquals(RECEIVING to null, seen.last())
  }
}
