/*
 * Checks that disconnect resolves with nothing running, and that once a connection is up,
 * disconnect brings status back to DOWN and ends the stream to the remote.
 */
package com.rentelin

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DisconnectTest {
  private val host = TestHost()
  private fun disconnect() = RecordingPromise().also { host.module.disconnect(it) }.result

  @Test
  fun stopsTheConnectionAndResolvesEvenWithNothingRunning() {
    assertEquals("true", disconnect())
    ShadowVpnService.setPrepareResult(null)
    host.connect("remote 127.0.0.1 ${host.remote.localPort}\n", "alice", "secret")
    val socket = host.accept()
    assertEquals("UP", host.status())
    assertEquals("true", disconnect())
    // DOWN is expected only after the work pending on the main looper has run.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("DOWN", host.status())
    // readLines returns only when the stub's socket closes, so this shows the connection closed
    // after exactly the two credential lines.
    assertEquals(listOf("alice", "secret"), socket.getInputStream().bufferedReader().readLines())
  }
}
