/*
 * Stand-in for the OpenVPN engine's status hub (no registry serves the engine): keeps the listeners,
 * hands every reported state to each of them and writes a line per state to a log in the cache dir.
 */
package de.blinkt.openvpn.core

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
  enum class ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED
  }

  interface StateListener {
    fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?)
  }

  private val listeners = CopyOnWriteArrayList<StateListener>()
  @Volatile private var logFile: File? = null

  fun initLogCache(dir: File) {
    logFile = File(dir, "vpnstatus.log")
  }

  fun addStateListener(listener: StateListener) {
    listeners.add(listener)
  }

  fun removeStateListener(listener: StateListener) {
    listeners.remove(listener)
  }

  /** How the engine reports a state: logged, then given to every listener. */
  fun updateStateString(state: String, msg: String?, level: ConnectionStatus) {
    logFile?.appendText("$state $level ${msg.orEmpty()}\n")
    for (l in listeners) l.updateState(state, msg, 0, level)
  }
}
