/*
 * Tracks one client's push-to-talk floor state from local button presses and server floor events,
 * and remembers who holds the floor. Every change goes through set, which clears the talker on
 * IDLE and then calls onChange. onChange fires even when the new state equals the old one.
 */
package za.co.quabeto.core

/**
 * Push-to-talk floor state; every transition is reported to [onChange]
 * together with the current talker.
 */
class FloorStateMachine(
    private val onChange: (PttState, talker: String?) -> Unit
) {
    var state: PttState = PttState.IDLE
        private set
    var talker: String? = null
        private set

    fun pressed() {
        if (state == PttState.IDLE || state == PttState.RECEIVING) set(PttState.REQUESTING)
    }
    fun released() {
        if (state == PttState.TRANSMITTING || state == PttState.REQUESTING) set(PttState.IDLE)
    }
    fun onGrant() {
        if (state == PttState.REQUESTING) set(PttState.TRANSMITTING)
    }
    fun onDeny() {
        // Falls back to RECEIVING only if onTaken already recorded a talker.
        if (state == PttState.REQUESTING) set(if (talker != null) PttState.RECEIVING else PttState.IDLE)
    }
    fun onTaken(user: String) {
        talker = user
        if (state != PttState.TRANSMITTING) set(PttState.RECEIVING)
    }
    /**
     * Unlike the other events, this moves to RECEIVING from any state, even IDLE.
     */
    fun onRevoked() {
        set(PttState.RECEIVING)
    }
    fun onIdle() {
        talker = null
        if (state != PttState.TRANSMITTING) set(PttState.IDLE)
    }

    private fun set(newState: PttState) {
        state = newState
        if (newState == PttState.IDLE) talker = null
        onChange(state, talker)
    }
}
