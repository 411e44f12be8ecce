package com.rentelin

import com.facebook.react.bridge.BridgeReactContext
import de.blinkt.openvpn.core.OpenVPNService
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for tests: a context, the module that OpenVpnPackage gives on it, and Android. */
class TestHost {
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  val module = OpenVpnPackage().createNativeModules(context).single() as OpenVpnNativeModule
  val remote by lazy { ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 } }

  fun accept() = remote.accept().apply { soTimeout = 5000 }

  fun status() = RecordingPromise().also { module.status(it) }.result

  /** Connects as JS would, starts the service that connect asked for, waits while CONNECTING. */
  fun connect(config: String, user: String? = null, pass: String? = null): String? {
    val p = RecordingPromise()
    module.connect(config, user, pass, p)
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
      Robolectric.buildService(OpenVPNService::class.java, it).create().startCommand(0, 1)
      val end = System.currentTimeMillis() + 5000
      while (status() == "CONNECTING" && System.currentTimeMillis() < end) Thread.sleep(20)
    }
    return p.result
  }
}
