/*
 * The four push-to-talk floor states a client can be in.
 */
package za.co.quabeto.core

enum class PttState { IDLE, REQUESTING, TRANSMITTING, RECEIVING }
