/*
 * Provides the shared building blocks the screens draw with: text fields, text buttons, the
 * push-to-talk button, avatars and the modal card. Avatars travel as base64 strings: avatarOf
 * shrinks a picked image into one, and Avatar decodes it back, falling back to an initial. Fields
 * use their hint as a test tag, which is how tests find them and type into them.
 */
package za.co.quabeto.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream

/** Text field colours on the dark panels. */
@Composable
internal fun fieldColors() = TextFieldDefaults.colors(
  focusedContainerColor = Vx.panel2, unfocusedContainerColor = Vx.panel2,
  focusedTextColor = Vx.text, unfocusedTextColor = Vx.text, cursorColor = Vx.gold,
  focusedPlaceholderColor = Vx.dim, unfocusedPlaceholderColor = Vx.dim,
  focusedIndicatorColor = Vx.gold, unfocusedIndicatorColor = Vx.line,
)

/** A single-line field in the palette; [hint] is its placeholder and test tag. */
@Composable
internal fun Field(state: MutableState<String>, hint: String, modifier: Modifier = Modifier, secret: Boolean = false) =
  TextField(state.value, { state.value = it }, modifier.testTag(hint), singleLine = true, placeholder = { Text(hint) }, colors = fieldColors(),
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)

/** A small text button: a glyph and/or a word. */
@Composable
internal fun IconBtn(icon: String, label: String, color: Color, onClick: () -> Unit) {
  // Clipping before clickable keeps the press ripple inside the rounded corners.
  Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(8.dp)) {
    // trim drops the joining space when the icon or label is empty, so ("", "LATER") gives
    // "LATER".
    Text("$icon $label".trim(), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }
}

/** Push-to-talk control: pressing calls [onClick] then [onDown], letting go calls [onUp]. */
@Composable
internal fun PttIcon(online: Boolean, onClick: () -> Unit, onDown: () -> Unit, onUp: () -> Unit, size: Int = 40) {
  Box(
    Modifier.size(size.dp).clip(CircleShape).background(if (online) Vx.green else Vx.panel2)
      .border(2.dp, Vx.gold, CircleShape)
      .pointerInput(onClick, onDown, onUp) {
        // onUp runs after tryAwaitRelease whether the finger lifts or the gesture is cancelled, so
        // every started talk is stopped.
        detectTapGestures(onPress = { onClick(); onDown(); tryAwaitRelease(); onUp() })
      },
    contentAlignment = Alignment.Center,
  ) {
    // The label scales with the button: 140 gives 35 sp, and the default 40 gives 10 sp.
    Text("PTT", color = Vx.text, fontSize = (size / 4).sp, fontWeight = FontWeight.Bold)
  }
}

/** The avatar image (base64 JPEG/PNG), or the name's initial when there is none. */
@Composable
internal fun Avatar(name: String, avatar: String?, size: Int) {
  // Decoding runs again only when the avatar string changes. Bad base64, or bytes that are not an
  // image, give null and so fall back to the initial.
  val img = remember(avatar) {
    avatar?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
      ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
  }
  val m = Modifier.size(size.dp).clip(CircleShape)
  if (img != null) Image(img, name, m, contentScale = ContentScale.Crop)
  else Box(m.background(Vx.goldDim), contentAlignment = Alignment.Center) {
    // Half the size in sp, e.g. 16 sp on a 32 dp avatar; an empty name shows no letter.
    Text(name.take(1).uppercase(), color = Vx.text, fontSize = (size / 2).sp, fontWeight = FontWeight.Bold)
  }
}

/** A picked image as the string [Avatar] draws: a small JPEG in base64. */
internal fun avatarOf(ctx: Context, uri: Uri): String? {
  // A missing stream or an image that cannot be decoded returns null before any scaling.
  val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
  val out = ByteArrayOutputStream()
  // Always scaled to 96×96 whatever the source's aspect ratio, then saved as JPEG at quality 85.
  Bitmap.createScaledBitmap(bmp, 96, 96, true).compress(Bitmap.CompressFormat.JPEG, 85, out)
  // NO_WRAP keeps the string on one line, and Avatar's DEFAULT decode still reads it.
  return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** A card over a dimmed screen that takes every touch outside it. */
@Composable
internal fun Overlay(title: String, body: @Composable ColumnScope.() -> Unit) {
  Box(Modifier.fillMaxSize().background(Color(0xCC000000)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
    Column(Modifier.padding(20.dp).clip(RoundedCornerShape(14.dp)).background(Vx.panel)
      .border(1.dp, Vx.line, RoundedCornerShape(14.dp)).padding(16.dp)) {
      Text(title, color = Vx.goldLight, fontSize = 16.sp, fontWeight = FontWeight.Bold)
      // The body runs inside the card's Column, so its children stack under the title.
      body()
    }
  }
}
