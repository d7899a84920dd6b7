/*
 * Gathers sixteen nullable State holders, one MutableState, two string lists, two strings,
 * twenty-seven callbacks and five masks into one (Composer, Int) -> Unit function value that hands
 * them all to mainActivityLambda64Content. Unlike the sibling wrappers that keep a plain PttState,
 * this one keeps State holders. Each field is fixed at construction, but what a State holds may
 * differ from one call to the next. invoke reads none of them and only forwards them.
 */
package za.co.quabeto.android

import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import za.co.quabeto.core.PttState

/** Forwards its captured arguments, the composer and the changed flags to mainActivityLambda64Content. */
class MainActivityLambda64(private val title: String, private val state1: State<PttState>?, private val state2: State<String?>?, private val state3: State<List<String>?>?, private val state4: State<String?>?, private val state5: State<String?>?, private val state6: State<Uri?>?, private val state7: State<Uri?>?, private val state8: State<String?>?, private val state9: State<String>?, private val state10: State<Int>?, private val state11: State<String?>?, private val state12: State<Boolean>?, private val subtitle: String, private val callback1: () -> Unit, private val callback2: () -> Unit, private val callback3: (Uri?) -> Unit, private val callback4: (Uri?, String?) -> Unit, private val callback5: (String) -> Unit, private val callback6: (String) -> Unit, private val callback7: (Uri?) -> Unit, private val callback8: (Uri?) -> Unit, private val callback9: (String?) -> Unit, private val callback10: (String, Float?) -> Unit, private val callback11: (String) -> Unit, private val state13: State<Boolean>?, private val callback12: (String) -> Unit, private val callback13: (Int) -> Unit, private val callback14: (String, Boolean) -> Unit, private val state14: State<Boolean>?, private val callback15: (String?) -> Unit, private val callback16: (String, String, Float?) -> Unit, private val callback17: (String?) -> Unit, private val callback18: (String?) -> Unit, private val callback19: (String, String) -> Unit, private val state15: State<String?>?, private val list1: List<String>, private val list2: List<String>, private val state16: State<Pair<Float, Float>>?, private val callback20: (String) -> Unit, private val callback21: () -> Unit, private val callback22: () -> Unit, private val callback23: () -> Unit, private val callback24: () -> Unit, private val callback25: () -> Unit, private val callback26: () -> Unit, private val callback27: (Boolean?) -> Unit, private val mutableState: MutableState<Boolean>, private val mask1: Int, private val mask2: Int, private val mask3: Int, private val mask4: Int, private val mask5: Int):
Function2<Composer, Int, Unit> {
    // The argument order must match the callee's parameters exactly. The State fields are
    // interleaved among the callbacks: state13 after callback11, state14 after callback14, state15
    // after callback19, and state16 after list2. Many callbacks share a type, with eight of () ->
    // Unit, five of (String) -> Unit and four of (String?) -> Unit, so a misplaced one would still
    // compile. Null State fields pass through unchecked, and mask1 to mask5 sit between
    // mutableState and the composer.
    override operator fun invoke(composer: Composer, changed: Int) =
        mainActivityLambda64Content(title, state1,
        state2, state3, state4, state5,
        state6, state7, state8, state9,
        state10, state11, state12,
        subtitle, callback1, callback2, callback3, callback4, callback5,
        callback6, callback7, callback8, callback9, callback10, callback11,
        state13, callback12, callback13,
        callback14, state14, callback15, callback16, callback17, callback18,
        callback19, state15, list1,
        list2, state16, callback20, callback21, callback22, callback23,
        callback24, callback25, callback26, callback27,
        mutableState, mask1, mask2, mask3, mask4, mask5,
        composer, changed)
}
