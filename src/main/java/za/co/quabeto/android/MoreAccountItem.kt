/*
 * Draws an account card for a lazy list: a rounded, bordered panel with an avatar and the user's
 * name over a fixed subtitle. When displayName is empty, me stands in for it.
 */
package za.co.quabeto.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MoreAccountItem(displayName: String, avatar: String?, me: String) {
    // Clip and border share one 12dp shape so the fill and outline corners match, and padding
    // comes last so it insets only the content.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Vx.panel).border(1.dp, Vx.line, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(displayName.ifEmpty { me }, avatar, 48)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all width left after the avatar and spacer.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(displayName.ifEmpty { me }, fontWeight = FontWeight.Bold, color = Vx.text, fontSize = 15.sp)
            Text("Operator · Vortex PTT", color = Vx.muted, fontSize = 11.sp)
        }
    }
    // This spacer is outside the Row, so the 14dp gap falls below the card within the same lazy
    // item.
    Spacer(Modifier.height(14.dp))
}
