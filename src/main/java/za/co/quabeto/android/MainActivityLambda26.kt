/*
 * Holds fixed values and callbacks so they can be passed on as a single (Composer, Int) -> Unit
 * function value that runs mainActivityLambda26Content.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.compose.runtime.Composer
import za.co.quabeto.core.PttState

/** Forwards its captured arguments, the composer and the changed flags to mainActivityLambda26Content. */
class MainActivityLambda26(private val label: String, private val items: List<String>, private val options: List<String>, private val state: PttState, private val subtitle: String, private val hint: String, private val onSelect: (String) -> Unit, private val onDismiss: (String) -> Unit, private val onConfirm: (String) -> Unit, private val onChange: (Uri?) -> Unit, private val onToggle: (String) -> Unit, private val onClose: (String) -> Unit, private val onStart: () -> Unit, private val onStop: () -> Unit, private val onResult: (Uri?) -> Unit, private val mask: Int, private val mask1: Int):
Function2<Composer, Int, Unit> {
    /**
     * The state is a plain PttState, not a State, so every call sees the value given at
     * construction. Arguments follow constructor order, and five callbacks share the type (String)
     * -> Unit, so swapping two of them would still compile but wire the wrong handler.
     */
    override operator fun invoke(composer: Composer, changed: Int) =
        mainActivityLambda26Content(label, items, options, state,
        subtitle, hint, onSelect, onDismiss, onConfirm, onChange,
        onToggle, onClose, onStart, onStop, onResult,
        mask, mask1, composer, changed)
}
