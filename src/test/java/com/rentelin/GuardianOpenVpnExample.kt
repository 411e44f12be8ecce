/*
 * Plays the React Native host and Android for the module: see README. Run with
 * mvn -B -q test -Dtest=GuardianOpenVpnExample -Dovpn=client.ovpn -Duser=... -Dpass=...
 */
package com.rentelin

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class GuardianOpenVpnExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val context = BridgeReactContext(app)
    val module = OpenVpnPackage().createNativeModules(context).single() as OpenVpnNativeModule
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)

    module.status(RecordingPromise("status"))
    module.prepare(RecordingPromise("prepare"))
    shadowOf(activity).nextStartedActivityForResult?.let {
      val ok = System.getProperty("consent") != "deny"
      if (ok) ShadowVpnService.setPrepareResult(null)
      context.onActivityResult(activity, it.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
    val ovpn = File(System.getProperty("ovpn") ?: "").takeIf { it.isFile }?.readText() ?: ""
    module.connect(ovpn, System.getProperty("user"), System.getProperty("pass"), RecordingPromise("connect"))
    shadowOf(app).nextStartedService?.let {
      Robolectric.buildService(OpenVPNService::class.java, it).create().startCommand(0, 1)
      val status = RecordingPromise()
      val end = System.currentTimeMillis() + 5000
      do { Thread.sleep(50); module.status(status) } while (status.result == "CONNECTING" && System.currentTimeMillis() < end)
    }
    module.status(RecordingPromise("status"))
    module.disconnect(RecordingPromise("disconnect"))
    shadowOf(Looper.getMainLooper()).idle()
    module.status(RecordingPromise("status"))
    println("tunnel -> " + SimpleTunnel(System.getProperty("tunnel") ?: "wg0").name)
  }
}
