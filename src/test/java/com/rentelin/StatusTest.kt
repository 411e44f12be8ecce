/*
 * Feeds connection levels straight into the module's updateState and checks the status string that
 * each level maps to.
 */
package com.rentelin

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusTest {
  @Test
  fun mapsReportedLevelsAndKeepsTheLastOnNull() {
    val host = TestHost()
    assertEquals("DOWN", host.status())
    // The list ends on CONNECTED, so the null-level step below can show that UP is kept.
    val expected = listOf(
      LEVEL_CONNECTED to "UP",
      LEVEL_START to "CONNECTING",
      LEVEL_CONNECTING_NO_SERVER_REPLY_YET to "CONNECTING",
      LEVEL_CONNECTING_SERVER_REPLIED to "CONNECTING",
      LEVEL_WAITING_FOR_USER_INPUT to "CONNECTING",
      LEVEL_NONETWORK to "UNKNOWN",
      LEVEL_NOTCONNECTED to "DOWN",
      LEVEL_CONNECTED to "UP",
    )
    for ((level, status) in expected) {
      host.module.updateState(null, null, 0, level)
      assertEquals(status, host.status())
    }
    // A null level leaves the last status in place.
    host.module.updateState(null, null, 0, null)
    assertEquals("UP", host.status())
  }
}
