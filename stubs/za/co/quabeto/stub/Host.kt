// Stand-in for the host's part of running the app (stubs/), which Robolectric leaves to the caller: the
// system would create PttService and hand its binder to bindService; here the host creates it with Robolectric,
// registers the binder, and points the serverUrl setting at the stand-in server. A rule, so it runs before
// the activity starts; the services it made exit when the run ends.
package za.co.quabeto.stub

import android.content.ComponentName
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import za.co.quabeto.android.PttService

class Host(val server: PttServer = PttServer.shared) : TestRule {
  private val services = mutableListOf<PttService>()

  fun service(): PttService = Robolectric.setupService(PttService::class.java).also { services += it }

  override fun apply(base: Statement, description: Description) = object : Statement() {
    override fun evaluate() {
      val app = RuntimeEnvironment.getApplication()
      app.getSharedPreferences("vortex", 0).edit().putString("server_url", server.url).commit()
      // Android hands onBind the Intent used to bind; this host calls it once, with null, before
      // any bindService.
      shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service().onBind(null))
      try { base.evaluate() } finally { services.forEach { it.exit() } }
    }
  }
}
