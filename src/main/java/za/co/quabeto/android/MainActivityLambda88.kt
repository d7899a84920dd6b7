/*
 * Carries a PttState snapshot, a count, a float pair, two lists, three strings and six callbacks
 * into one (Composer, Int) -> Unit function value that runs mainActivityLambda88Content.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.compose.runtime.Composer
import za.co.quabeto.core.PttState

/** Forwards its captured arguments, the composer and the changed flags to mainActivityLambda88Content. */
class MainActivityLambda88(private val title: String, private val state: PttState, private val subtitle: String, private val count: Int, private val items: List<String>, private val pair: Pair<Float, Float>, private val hint: String, private val options: List<String>, private val onSelect: (String) -> Unit, private val onChange: (Uri?) -> Unit, private val onStart: () -> Unit, private val onStop: () -> Unit, private val onResult: (String?) -> Unit, private val onClose: () -> Unit, private val mask: Int, private val mask1: Int):
Function2<Composer, Int, Unit> {
    /**
     * Every call passes the same captured values, with only composer and changed varying. Three
     * callbacks share () -> Unit (onStart, onStop, onClose), so swapping them in this list would
     * compile unnoticed.
     */
    override operator fun invoke(composer: Composer, changed: Int) =
        mainActivityLambda88Content(title, state,
        subtitle, count, items, pair, hint, options, onSelect, onChange,
        onStart, onStop, onResult, onClose, mask, mask1,
        composer, changed)
}
