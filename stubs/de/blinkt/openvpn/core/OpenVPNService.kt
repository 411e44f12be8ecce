/*
 * Stand-in for the OpenVPN engine's service: no tunnel, only a TCP connection to the config's remote
 * that carries the credentials, with the states the engine would report on the way.
 */
package de.blinkt.openvpn.core

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class OpenVPNService : Service() {
  @Volatile private var socket: Socket? = null

  private val stopReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = stop()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    registerReceiver(stopReceiver, IntentFilter("de.blinkt.openvpn.STOP_SERVICE"), RECEIVER_NOT_EXPORTED)
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    VpnStatus.updateStateString("START", null, ConnectionStatus.LEVEL_START)
    // Set here, on the thread that runs stop(), so a stop while connecting closes this socket.
    val s = Socket().also { socket = it }
    thread { connect(intent, s) }
    return START_NOT_STICKY
  }

  private fun connect(intent: Intent, s: Socket) {
    VpnStatus.updateStateString("CONNECTING", null, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
    try {
      s.connect(InetSocketAddress(intent.getStringExtra("host"), intent.getIntExtra("port", 0)))
      val user = intent.getStringExtra("user").orEmpty()
      val askForAuth = Regex("(?m)^\\s*auth-user-pass\\s*$").containsMatchIn(intent.getStringExtra("config").orEmpty())
      if (askForAuth && user.isEmpty()) {
        VpnStatus.updateStateString("AUTH", null, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
        return
      }
      s.getOutputStream().write("$user\n${intent.getStringExtra("pass").orEmpty()}\n".toByteArray())
      s.getOutputStream().flush()
      VpnStatus.updateStateString("CONNECTED", null, ConnectionStatus.LEVEL_CONNECTED)
    } catch (e: IOException) {
      // A socket that stop() closed has already reported NOTCONNECTED.
      if (socket === s) VpnStatus.updateStateString("NONETWORK", e.message, ConnectionStatus.LEVEL_NONETWORK)
    }
  }

  private fun stop() {
    socket?.close()
    socket = null
    VpnStatus.updateStateString("NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
  }

  override fun onDestroy() {
    unregisterReceiver(stopReceiver)
    stop()
    super.onDestroy()
  }
}
