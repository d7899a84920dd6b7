package za.co.quabeto.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of a friend's compact row: a PTT icon reflecting the friend's online state,
 * then a dim ✕ button that removes the friend.
 */
internal class FriendsTabCompactRow(
    private val f: Friend,
    private val onPtt: (String) -> Unit,
    private val onDown: () -> Unit,
    private val onUp: () -> Unit,
    private val onRemove: (String) -> Unit,
) {
    @Composable
    fun RowScope.CompactRow() {
        // Keyed on onPtt and f, so the click lambda keeps its identity across recompositions until
        // one changes.
        PttIcon(f.online, remember(onPtt, f) { { onPtt(f.user) } }, onDown, onUp)
        // Same keying for the remove click, which passes the user name.
        IconBtn("\u2715", "", Vx.dim, onClick = remember(onRemove, f) { { onRemove(f.user) } })
    }
}
