/*
 * Renders one lazy-list row where the user types a group name and then either joins that group or
 * asks to create a new one. All state lives in the two MutableState holders the caller passes in.
 * The text field writes joinName. JOIN reads that name, hands it to onJoinLocked and then clears
 * it. + NEW only sets showCreate to true, so the caller decides what creation looks like and when
 * the flag is reset.
 */
package za.co.quabeto.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Join-by-name row plus the `+ NEW` button that opens group creation. */
internal class GroupsTabJoinItem(
    private val onJoinLocked: (name: String, password: String) -> Unit,
    private val joinName: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
) {
    /**
     * The LazyItemScope receiver means this can only be called inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typed or pasted text is cut to its first 48 characters, so a 60-character paste
            // keeps 48. The field's weight lets it fill whatever width the two buttons leave.
            TextField(
                value = joinName.value,
                onValueChange = { joinName.value = it.take(48) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("enter group name") },
                colors = fieldColors(),
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(Modifier.width(8.dp))
            // JOIN reacts to taps only when the trimmed name has at least 2 characters: " a "
            // becomes "a" and stays disabled, while " ab" is enabled. The button's look does not
            // change either way.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Vx.panel2)
                    .clickable(enabled = joinName.value.trim().length >= 2) {
                        // The trimmed name is passed before the field is cleared, and this path
                        // always sends an empty password.
                        onJoinLocked(joinName.value.trim(), ""); joinName.value = ""
                    }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            ) {
                Text("JOIN", color = Vx.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
            // + NEW has no enabled condition, so it works whether or not a name was typed.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Vx.green)
                    .clickable { showCreate.value = true }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            ) {
                Text("+ NEW", color = Color(0xFF04210F), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
