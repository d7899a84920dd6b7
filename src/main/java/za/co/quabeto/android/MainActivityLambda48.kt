/*
 * Bundles two string lists, a float pair, a PttState snapshot, callbacks and a ColumnScope content
 * block into one (Composer, Int) -> Unit function value that calls mainActivityLambda48Content
 * when invoked.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import za.co.quabeto.core.PttState

/** Forwards its captured arguments, the composer and the changed flags to mainActivityLambda48Content. */
class MainActivityLambda48(private val items: List<String>, private val options: List<String>, private val pair: Pair<Float, Float>, private val state: PttState, private val label: String, private val subtitle: String, private val onSelect: (String) -> Unit, private val onAction: (String, Float?) -> Unit, private val onDismiss: (String) -> Unit, private val onStart: () -> Unit, private val onStop: () -> Unit, private val onConfirm: (String, String) -> Unit, private val onChange: (Uri?) -> Unit, private val onToggle: (String) -> Unit, private val onClose: (String) -> Unit, private val onResult: (Uri?, String?) -> Unit, private val onSelectItem: (String) -> Unit, private val content: @Composable
ColumnScope.() -> Unit, private val mask: Int, private val mask1: Int):
Function2<Composer, Int, Unit> {
    /**
     * The content block is passed on without being run here, so whether and where it runs is up to
     * the callee. Every other argument keeps constructor order. The type (String) -> Unit appears
     * five times (onSelect, onDismiss, onToggle, onClose, onSelectItem), so a reordering could
     * compile silently with handlers swapped.
     */
    override operator fun invoke(composer: Composer, changed: Int) =
        mainActivityLambda48Content(items, options, pair, state,
        label, subtitle, onSelect, onAction, onDismiss, onStart,
        onStop, onConfirm, onChange, onToggle, onClose, onResult,
        onSelectItem, content, mask, mask1, composer, changed)
}
