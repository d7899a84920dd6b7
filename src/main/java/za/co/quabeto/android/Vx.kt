/*
 * Holds the fixed Compose colours for the app's dark theme in one shared object.
 */
package za.co.quabeto.android

import androidx.compose.ui.graphics.Color

/**
 * UI palette: dark panels, soft white type and gold accents.
 */
internal object Vx {
  /**
   * Each value packs ARGB into a Long, and the leading FF makes every shade fully opaque.
   */
  val bg = Color(0xFF0A0D12)
  val panel = Color(0xFF11161D)
  val panel2 = Color(0xFF161D27)
  val line = Color(0xFF1F2630)
  val text = Color(0xFFE8EAED)
  val muted = Color(0xFF8D96A3)
  val dim = Color(0xFF5A6470)
  val green = Color(0xFF7DAA65)
  val orange = Color(0xFFD18B47)
  val red = Color(0xFFC94D4D)
  val blue = Color(0xFF5E86B8)

  /** Gold accent shades. */
  val gold = Color(0xFFB89B5E)
  val goldLight = Color(0xFFD4B77A)
  val goldDim = Color(0xFF6E5E39)
}
