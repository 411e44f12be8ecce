/* Plays the React Native host and Android for the module; README tells how to run it. */
package com.rentelin

import android.app.Activity
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class GuardianOpenVpnExample {
  @Test
  fun run() {
    val host = TestHost()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Makes this activity the current one, so prepare can start the consent dialog instead of
    // rejecting.
    host.context.onHostResume(activity)

    println("status -> " + host.status())
    host.module.prepare(RecordingPromise("prepare"))
    // Answers the dialog by the consent property, where any value but deny grants; clearing the
    // prepare result lets later consent checks pass.
    shadowOf(activity).nextStartedActivityForResult?.let {
      val ok = System.getProperty("consent") != "deny"
      if (ok) ShadowVpnService.setPrepareResult(null)
      host.context.onActivityResult(activity, it.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
    // A missing ovpn path, or one that is not a file, yields an empty config.
    val ovpn = File(System.getProperty("ovpn") ?: "").takeIf { it.isFile }?.readText() ?: ""
    println("connect -> " + host.connect(ovpn, System.getProperty("user"), System.getProperty("pass")))
    println("status -> " + host.status())
    host.module.disconnect(RecordingPromise("disconnect"))
    // Runs what disconnect left on the main looper before the last status is read.
    shadowOf(Looper.getMainLooper()).idle()
    println("status -> " + host.status())
    println("tunnel -> " + SimpleTunnel(System.getProperty("tunnel") ?: "wg0").name)
  }
}
