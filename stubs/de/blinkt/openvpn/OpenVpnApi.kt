/*
 * Stand-in for the OpenVPN engine's entry point: reads the first remote of the config and asks
 * Android to start OpenVPNService with it and the credentials.
 */
package de.blinkt.openvpn

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.core.OpenVPNService

object OpenVpnApi {
  fun startVpn(context: Context, config: String, user: String?, pass: String?) {
    val remote = Regex("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)").find(config)
      ?: throw IllegalArgumentException("No remote in config")
    context.startService(
      Intent(context, OpenVPNService::class.java)
        .putExtra("config", config)
        .putExtra("host", remote.groupValues[1])
        .putExtra("port", remote.groupValues[2].toInt())
        .putExtra("user", user)
        .putExtra("pass", pass)
    )
  }
}
