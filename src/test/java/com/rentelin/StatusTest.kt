package com.rentelin

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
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
    val expected = listOf(
      ConnectionStatus.LEVEL_CONNECTED to "UP",
      ConnectionStatus.LEVEL_START to "CONNECTING",
      ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET to "CONNECTING",
      ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED to "CONNECTING",
      ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT to "CONNECTING",
      ConnectionStatus.LEVEL_NONETWORK to "UNKNOWN",
      ConnectionStatus.LEVEL_NOTCONNECTED to "DOWN",
      ConnectionStatus.LEVEL_CONNECTED to "UP",
    )
    for ((level, status) in expected) {
      host.module.updateState(null, null, 0, level)
      assertEquals(status, host.status())
    }
    host.module.updateState(null, null, 0, null)
    assertEquals("UP", host.status())
  }
}
