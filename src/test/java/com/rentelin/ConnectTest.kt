/*
 * Drives connect against a loopback server socket that plays the remote, and checks the promise
 * text, what reached the remote and the status after it; consent is granted before every test.
 */
package com.rentelin

import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
  private val host = TestHost()
  private val remote = "remote 127.0.0.1 ${host.remote.localPort}\n"
  /**
   * The padded user, the padded password and the blank line are expected to reach the remote as
   * just alice and secret.
   */
  private val inline = remote + "<auth-user-pass>\n alice\n\n secret \n</auth-user-pass>\n"

  @Before
  fun consent() = ShadowVpnService.setPrepareResult(null)

  private fun received() = host.accept().getInputStream().bufferedReader().let { listOf(it.readLine(), it.readLine()) }

  @Test
  fun sendsInlineCredentialsToTheRemoteAndComesUp() {
    assertEquals("true", host.connect(inline))
    assertEquals(listOf("alice", "secret"), received())
    assertEquals("UP", host.status())
  }

  @Test
  fun credentialsFromJsTakePrecedence() {
    host.connect(inline, "bob", "pw")
    assertEquals(listOf("bob", "pw"), received())
  }

  @Test
  fun rejectsWhatCannotStart() {
    ShadowVpnService.setPrepareResult(android.content.Intent())
    // A blank config is expected to be refused while consent is still missing, so that check runs
    // before the consent check.
    assertEquals("REJECT EMPTY_CONFIG: .ovpn vacío", host.connect(" \n"))
    assertEquals("REJECT NOT_PREPARED: Llama a prepare() primero", host.connect(inline))
    ShadowVpnService.setPrepareResult(null)
    assertEquals("REJECT CONNECT_FAIL: No remote in config", host.connect("client\n"))
    assertEquals("DOWN", host.status())
  }

  @Test
  fun waitsForCredentialsWhenNoneAreGiven() {
    // With no credentials, the stub reports WAITING_FOR_USER_INPUT and writes nothing, so
    // TestHost.connect waits its full 5 s before returning.
    assertEquals("true", host.connect(remote + "auth-user-pass\n"))
    val socket = host.accept().apply { soTimeout = 500 }
    assertThrows(SocketTimeoutException::class.java) { socket.getInputStream().read() }
    assertEquals("CONNECTING", host.status())
  }

  @Test
  fun refusingRemoteLeavesStatusUnknown() {
    // The config still names this now closed port, so the stub's connect fails and its NONETWORK
    // report maps to UNKNOWN.
    host.remote.close()
    assertEquals("true", host.connect(inline))
    assertEquals("UNKNOWN", host.status())
  }
}
