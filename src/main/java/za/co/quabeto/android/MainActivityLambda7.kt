/*
 * Packs three strings, two fixed Booleans and seven callbacks into one (Composer, Int) -> Unit
 * function value that runs mainActivityLambda7Content.
 */
package za.co.quabeto.android

import androidx.compose.runtime.Composer

/** Forwards its captured arguments, the composer and the changed flags to mainActivityLambda7Content. */
class MainActivityLambda7(private val text: String, private val label: String, private val placeholder: String, private val enabled: Boolean, private val onCancel: () -> Unit, private val onChange: (String) -> Unit, private val onConfirm: (String, Boolean) -> Unit, private val onDismiss: () -> Unit, private val visible: Boolean, private val onStart: () -> Unit, private val onStop: () -> Unit, private val onRetry: () -> Unit, private val mask: Int, private val mask1: Int):
Function2<Composer, Int, Unit> {
    /**
     * enabled and visible are fixed at construction, so a change to either needs a new instance.
     * Five callbacks share () -> Unit, so their order here must match the callee's.
     */
    override operator fun invoke(composer: Composer, changed: Int) =
        mainActivityLambda7Content(text, label,
        placeholder, enabled, onCancel, onChange, onConfirm, onDismiss,
        visible, onStart, onStop, onRetry, mask, mask1, composer, changed)
}
