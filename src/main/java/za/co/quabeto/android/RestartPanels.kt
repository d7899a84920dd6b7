/*
 * Draws each panel as a Column of Text lines and gold buttons by driving the Compose Composer
 * directly. Each mainActivityLambdaNContent function passes its arguments unchanged into a
 * MainActivityLambdaN object, which serves as the restart callback. It also chooses which
 * arguments are shown as values and which become buttons. restartPanel opens a restart group under
 * the given key, runs the body inside it and registers the callback. When a State read inside that
 * group changes, the runtime calls the callback with a composer to redraw the panel.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import za.co.quabeto.core.PttState

/** The compiled form of a composable panel: draws [values] (a [State] as its current value) and a button
 *  per action, inside a restart group that [restart] recomposes. */
private fun restartPanel(
  key: Int, composer: Composer, restart: (Composer, Int) -> Unit, values: List<Any?>,
  actions: List<Pair<String, () -> Unit>>, content: @Composable ColumnScope.() -> Unit = {},
) {
  // A State is shown by reading .value inside the body, so the restart group records the read and
  // is invalidated when that state changes.
  val body: @Composable () -> Unit = {
    Column {
      // Each value is shown via string interpolation, so a null shows as "null".
      values.forEach { Text("${if (it is State<*>) it.value else it}", color = Vx.text) }
      // Each action becomes a gold button with no icon, labelled with the action's name.
      actions.forEach { (label, action) -> IconBtn("", label, Vx.gold, action) }
      content()
    }
  }
  // The body runs between startRestartGroup and endRestartGroup, so every state it reads is tied
  // to this key's group.
  composer.startRestartGroup(key)
  // The @Composable () -> Unit lambda is invoked as a function of (Composer, Int), with 0 as its
  // changed flags.
  @Suppress("UNCHECKED_CAST")
  (body as (Composer, Int) -> Unit)(composer, 0)
  // endRestartGroup returns null when the body read no state; no restart is then registered, and
  // the panel redraws only when its caller recomposes.
  composer.endRestartGroup()?.updateScope(restart)
}

/**
 * Button presses pass the current text to onChange, and text with enabled to onConfirm. The mask
 * values are only forwarded to the restart callback.
 */
fun mainActivityLambda7Content(text: String, label: String, placeholder: String, enabled: Boolean, onCancel: () -> Unit,
  onChange: (String) -> Unit, onConfirm: (String, Boolean) -> Unit, onDismiss: () -> Unit, visible: Boolean, onStart: () -> Unit,
  onStop: () -> Unit, onRetry: () -> Unit, mask: Int, mask1: Int, composer: Composer, changed: Int) =
  restartPanel(7, composer, MainActivityLambda7(text, label, placeholder, enabled, onCancel, onChange, onConfirm, onDismiss,
    visible, onStart, onStop, onRetry, mask, mask1), listOf(text, label, placeholder, enabled, visible), listOf(
    "onCancel" to onCancel, "onChange" to { onChange(text) }, "onConfirm" to { onConfirm(text, enabled) },
    "onDismiss" to onDismiss, "onStart" to onStart, "onStop" to onStop, "onRetry" to onRetry))

/**
 * One button per item calls onSelect with that item, and one per option calls onToggle with that
 * option. The other callbacks get label, or null where they take a Uri.
 */
fun mainActivityLambda26Content(label: String, items: List<String>, options: List<String>, state: PttState, subtitle: String,
  hint: String, onSelect: (String) -> Unit, onDismiss: (String) -> Unit, onConfirm: (String) -> Unit, onChange: (Uri?) -> Unit,
  onToggle: (String) -> Unit, onClose: (String) -> Unit, onStart: () -> Unit, onStop: () -> Unit, onResult: (Uri?) -> Unit,
  mask: Int, mask1: Int, composer: Composer, changed: Int) =
  restartPanel(26, composer, MainActivityLambda26(label, items, options, state, subtitle, hint, onSelect, onDismiss, onConfirm,
    onChange, onToggle, onClose, onStart, onStop, onResult, mask, mask1), listOf(label, items, options, state, subtitle, hint),
    items.map { "onSelect $it" to { onSelect(it) } } + options.map { "onToggle $it" to { onToggle(it) } } + listOf(
      "onDismiss" to { onDismiss(label) }, "onConfirm" to { onConfirm(label) }, "onChange" to { onChange(null) },
      "onClose" to { onClose(label) }, "onStart" to onStart, "onStop" to onStop, "onResult" to { onResult(null) }))

/**
 * Follows panel 26's pattern. onAction also gets the first of pair, onConfirm gets label and
 * subtitle, and content is drawn under the buttons.
 */
fun mainActivityLambda48Content(items: List<String>, options: List<String>, pair: Pair<Float, Float>, state: PttState,
  label: String, subtitle: String, onSelect: (String) -> Unit, onAction: (String, Float?) -> Unit, onDismiss: (String) -> Unit,
  onStart: () -> Unit, onStop: () -> Unit, onConfirm: (String, String) -> Unit, onChange: (Uri?) -> Unit,
  onToggle: (String) -> Unit, onClose: (String) -> Unit, onResult: (Uri?, String?) -> Unit, onSelectItem: (String) -> Unit,
  content: @Composable ColumnScope.() -> Unit, mask: Int, mask1: Int, composer: Composer, changed: Int) =
  restartPanel(48, composer, MainActivityLambda48(items, options, pair, state, label, subtitle, onSelect, onAction, onDismiss,
    onStart, onStop, onConfirm, onChange, onToggle, onClose, onResult, onSelectItem, content, mask, mask1),
    listOf(label, subtitle, items, options, pair, state),
    items.map { "onSelectItem $it" to { onSelectItem(it) } } + options.map { "onToggle $it" to { onToggle(it) } } + listOf(
      "onSelect" to { onSelect(label) }, "onAction" to { onAction(label, pair.first) }, "onDismiss" to { onDismiss(label) },
      "onStart" to onStart, "onStop" to onStop, "onConfirm" to { onConfirm(label, subtitle) }, "onChange" to { onChange(null) },
      "onClose" to { onClose(label) }, "onResult" to { onResult(null, label) }), content)

/**
 * Shows 21 values, with a null State shown as "null". Callbacks that take arguments receive title,
 * subtitle or a state's current value, falling back to 0 or false when that state is null.
 * callback27 flips mutableState and passes the new value: starting from false, two presses send
 * true and then false.
 */
fun mainActivityLambda64Content(title: String, state1: State<PttState>?, state2: State<String?>?, state3: State<List<String>?>?,
  state4: State<String?>?, state5: State<String?>?, state6: State<Uri?>?, state7: State<Uri?>?, state8: State<String?>?,
  state9: State<String>?, state10: State<Int>?, state11: State<String?>?, state12: State<Boolean>?, subtitle: String,
  callback1: () -> Unit, callback2: () -> Unit, callback3: (Uri?) -> Unit, callback4: (Uri?, String?) -> Unit,
  callback5: (String) -> Unit, callback6: (String) -> Unit, callback7: (Uri?) -> Unit, callback8: (Uri?) -> Unit,
  callback9: (String?) -> Unit, callback10: (String, Float?) -> Unit, callback11: (String) -> Unit, state13: State<Boolean>?,
  callback12: (String) -> Unit, callback13: (Int) -> Unit, callback14: (String, Boolean) -> Unit, state14: State<Boolean>?,
  callback15: (String?) -> Unit, callback16: (String, String, Float?) -> Unit, callback17: (String?) -> Unit,
  callback18: (String?) -> Unit, callback19: (String, String) -> Unit, state15: State<String?>?, list1: List<String>,
  list2: List<String>, state16: State<Pair<Float, Float>>?, callback20: (String) -> Unit, callback21: () -> Unit,
  callback22: () -> Unit, callback23: () -> Unit, callback24: () -> Unit, callback25: () -> Unit, callback26: () -> Unit,
  callback27: (Boolean?) -> Unit, mutableState: MutableState<Boolean>, mask1: Int, mask2: Int, mask3: Int, mask4: Int,
  mask5: Int, composer: Composer, changed: Int) =
  restartPanel(64, composer, MainActivityLambda64(title, state1, state2, state3, state4, state5, state6, state7, state8, state9,
    state10, state11, state12, subtitle, callback1, callback2, callback3, callback4, callback5, callback6, callback7, callback8,
    callback9, callback10, callback11, state13, callback12, callback13, callback14, state14, callback15, callback16, callback17,
    callback18, callback19, state15, list1, list2, state16, callback20, callback21, callback22, callback23, callback24,
    callback25, callback26, callback27, mutableState, mask1, mask2, mask3, mask4, mask5),
    listOf(title, subtitle, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12,
      state13, state14, state15, state16, list1, list2, mutableState),
    listOf("callback1" to callback1, "callback2" to callback2, "callback3" to { callback3(null) },
      "callback4" to { callback4(null, title) }, "callback5" to { callback5(title) }, "callback6" to { callback6(title) },
      "callback7" to { callback7(null) }, "callback8" to { callback8(null) }, "callback9" to { callback9(title) },
      "callback10" to { callback10(title, null) }, "callback11" to { callback11(title) }, "callback12" to { callback12(title) },
      "callback13" to { callback13(state10?.value ?: 0) }, "callback14" to { callback14(title, state12?.value ?: false) },
      "callback15" to { callback15(title) }, "callback16" to { callback16(title, subtitle, state16?.value?.first) },
      "callback17" to { callback17(title) }, "callback18" to { callback18(title) }, "callback19" to { callback19(title, subtitle) },
      "callback20" to { callback20(title) }, "callback21" to callback21, "callback22" to callback22, "callback23" to callback23,
      "callback24" to callback24, "callback25" to callback25, "callback26" to callback26,
      "callback27" to { mutableState.value = !mutableState.value; callback27(mutableState.value) }))

/**
 * items and options share one list of buttons that call onSelect; onResult receives hint.
 */
fun mainActivityLambda88Content(title: String, state: PttState, subtitle: String, count: Int, items: List<String>,
  pair: Pair<Float, Float>, hint: String, options: List<String>, onSelect: (String) -> Unit, onChange: (Uri?) -> Unit,
  onStart: () -> Unit, onStop: () -> Unit, onResult: (String?) -> Unit, onClose: () -> Unit, mask: Int, mask1: Int,
  composer: Composer, changed: Int) =
  restartPanel(88, composer, MainActivityLambda88(title, state, subtitle, count, items, pair, hint, options, onSelect, onChange,
    onStart, onStop, onResult, onClose, mask, mask1), listOf(title, subtitle, state, count, items, pair, hint, options),
    (items + options).map { "onSelect $it" to { onSelect(it) } } + listOf("onChange" to { onChange(null) },
      "onStart" to onStart, "onStop" to onStop, "onResult" to { onResult(hint) }, "onClose" to onClose))
