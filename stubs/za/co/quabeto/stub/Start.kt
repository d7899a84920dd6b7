// The start example (stubs/), not a test: the stand-in server and the host's part (Host), then MainActivity
// launched under Robolectric as the launcher would; prints the screen's texts and saves it to target/start.png
// where native graphics run (-Drobolectric.graphicsMode=NATIVE; its library is missing on Arm).
package za.co.quabeto.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import za.co.quabeto.android.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
  @get:Rule(order = 0) val host = Host()
  @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

  @Test fun start() {
    println("Stand-in server: ${host.server.url}")
    compose.waitForIdle()
    println("Screen: " + compose.onAllNodes(hasText("", substring = true), true).fetchSemanticsNodes()
      .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | "))
    if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return println("No native graphics: no PNG")
    val view = compose.activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    compose.runOnUiThread { view.draw(Canvas(bmp)) }
    File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen saved: target/start.png")
  }
}
