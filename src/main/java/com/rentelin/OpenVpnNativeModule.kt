/*
 * Bridges React Native calls to the OpenVPN library, reporting results through promises. JS calls
 * prepare to obtain VPN consent, then connect with config text and optional credentials; connect
 * rejects with NOT_PREPARED while the system still asks for consent. prepare keeps its promise in
 * prepareSubmitted until onActivityResult, or a later prepare, settles it. Library state callbacks
 * write lastStatus, which status maps to strings and disconnect reads to skip work when nothing is
 * running.
 */
package com.rentelin

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.VpnStatus

/**
 * Bridge RN -> ics-openvpn.
 * Métodos:
 *   prepare(): Promise<boolean>      // pide permiso VPN si hace falta
 *   connect(ovpnContent, user, pass): Promise<boolean>
 *   disconnect(): Promise<boolean>
 *   status(): Promise<string>        // UP | DOWN | CONNECTING | UNKNOWN
 *
 * Cualquier fallo en este módulo NO debe matar la app: envolvemos todo en try/catch.
 * Si `OpenVpnApi.startVpn(...)` lanza SecurityException, se reporta al JS como
 * APP_IN_BACKGROUND.
 */
class OpenVpnNativeModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener, VpnStatus.StateListener {

  /**
   * Holds the promise from prepare while the consent dialog is open; onActivityResult settles it
   * and clears the field.
   */
  private var prepareSubmitted: Promise? = null

  companion object {
    /**
     * Request code given to startActivityForResult and matched in onActivityResult, so results of
     * other activities are ignored.
     */
    private const val REQ_VPN_PREPARE = 0xC0FFEE
  }

  /**
   * Written by updateState from library callbacks and read by status and disconnect on bridge
   * threads, hence volatile; it starts as not connected.
   */
  @Volatile
  private var lastStatus: VpnStatus.ConnectionStatus =
    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED

  /**
   * Each registration has its own try, so one failure does not skip the rest; if addStateListener
   * fails, lastStatus stays not connected and status keeps answering DOWN.
   */
  init {
    try {
      ctx.addActivityEventListener(this)
    } catch (e: Throwable) {
      android.util.Log.e("GuardianOpenVpn", "init addActivityEventListener: ${e.message}")
    }
    try {
      VpnStatus.initLogCache(ctx.cacheDir)
    } catch (e: Throwable) {
      android.util.Log.e("GuardianOpenVpn", "init initLogCache: ${e.message}")
    }
    try {
      VpnStatus.addStateListener(this)
    } catch (e: Throwable) {
      android.util.Log.e("GuardianOpenVpn", "init addStateListener: ${e.message}")
    }
  }

  override fun getName(): String = "GuardianOpenVpn"

  /** On teardown both listeners go, so this module is no longer kept or called. */
  override fun invalidate() {
    ctx.removeActivityEventListener(this)
    VpnStatus.removeStateListener(this)
  }

  @ReactMethod
  fun prepare(promise: Promise) {
    try {
      // A null intent means consent is already granted, so the promise resolves with no dialog.
      val intent = VpnService.prepare(ctx)
      if (intent == null) {
        promise.resolve(true)
        return
      }
      val activity = ctx.currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "No current activity")
        return
      }
      // Stored before launching the dialog so onActivityResult finds it when the result arrives.
      // One still waiting is rejected first, so its caller does not hang.
      prepareSubmitted?.reject("PREPARE_FAIL", "Superseded by a new prepare call")
      prepareSubmitted = promise
      activity.startActivityForResult(intent, REQ_VPN_PREPARE)
    } catch (e: Exception) {
      promise.reject("PREPARE_FAIL", e.message, e)
    }
  }

  /**
   * Parser ultra-simple: extrae <auth-user-pass>user\npass</auth-user-pass>
   * y lo sustituye por la directiva `auth-user-pass`.
   * Return: (ovpnSinAuth, user, pass)
   */
  private fun extractInlineAuth(ovpn: String): Triple<String, String?, String?> {
    // (?s) lets the dot cross newlines, and the lazy group stops at the first closing tag, so only
    // the first block is read.
    val regex = Regex("(?s)<auth-user-pass>\\s*(.*?)\\s*</auth-user-pass>")
    val m = regex.find(ovpn) ?: return Triple(ovpn, null, null)
    val content = m.groupValues[1].trim()
    // For a block "alice\n\n secret " this yields [alice, secret]; lines after the second are
    // ignored.
    val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // With fewer than two non-blank lines the config is returned untouched and no credentials are
    // parsed.
    if (lines.size < 2) return Triple(ovpn, null, null)
    // Replaces the whole block, tags included, with the bare directive, so the library reads
    // credentials from the values passed to startVpn.
    val cleaned = ovpn.replaceRange(m.range, "auth-user-pass")
    return Triple(cleaned, lines[0], lines[1])
  }

  @ReactMethod
  fun connect(ovpnContent: String, user: String?, pass: String?, promise: Promise) {
    try {
      if (ovpnContent.isBlank()) {
        promise.reject("EMPTY_CONFIG", ".ovpn vacío")
        return
      }
      // Detener cualquier VPN anterior colgado.
      try {
        // Limited to this app's package, so only its own receivers get the stop request.
        val stop = Intent("de.blinkt.openvpn.STOP_SERVICE")
        stop.setPackage(ctx.packageName)
        ctx.sendBroadcast(stop)
        // Blocks the calling thread for 300 ms after the stop broadcast before the new start.
        Thread.sleep(300)
      } catch (e: Throwable) {
        android.util.Log.w("GuardianOpenVpn", "pre-connect cleanup: ${e.message}")
      }

      // If the check itself throws, prep is null and connection goes ahead as if consent were
      // granted.
      val prep = try { VpnService.prepare(ctx) } catch (e: Throwable) {
        android.util.Log.e("GuardianOpenVpn", "prepare check: ${e.message}")
        null
      }
      if (prep != null) { promise.reject("NOT_PREPARED", "Llama a prepare() primero"); return }

      // A parser failure falls back to the raw config with no parsed credentials.
      val (cleanConfig, parsedUser, parsedPass) = try {
        extractInlineAuth(ovpnContent)
      } catch (e: Throwable) {
        android.util.Log.e("GuardianOpenVpn", "extractInlineAuth: ${e.message}")
        Triple(ovpnContent, null, null)
      }
      // JS arguments take precedence over inline ones: user "bob" with inline "alice" gives "bob";
      // with neither, an empty string is passed.
      val finalUser = user ?: parsedUser ?: ""
      val finalPass = pass ?: parsedPass ?: ""

      // Logs only the config length and whether a user is set, never the credentials.
      android.util.Log.i("GuardianOpenVpn", "connect: ovpn=${cleanConfig.length}b, user=${if (finalUser.isNotEmpty()) "<set>" else "<empty>"}")

      try {
        OpenVpnApi.startVpn(ctx, cleanConfig, finalUser, finalPass)
        // Resolves once startVpn returns; tunnel progress shows up later through updateState and
        // status.
        promise.resolve(true)
      } catch (se: SecurityException) {
        android.util.Log.e("GuardianOpenVpn", "startVpn SecurityException: ${se.message}")
        promise.reject("APP_IN_BACKGROUND", "Mantén la app abierta y vuelve a pulsar Conectar")
      } catch (e: Throwable) {
        android.util.Log.e("GuardianOpenVpn", "startVpn: ${e.javaClass.simpleName}: ${e.message}")
        promise.reject("CONNECT_FAIL", e.message ?: e.javaClass.simpleName)
      }
    } catch (e: Throwable) {
      // Catch-all del catch-all: ABSOLUTAMENTE nada de aquí debe escapar.
      android.util.Log.e("GuardianOpenVpn", "connect TOP-LEVEL: ${e.message}")
      // The reject itself is guarded so that a failure while settling cannot escape.
      try { promise.reject("CONNECT_FAIL_TOP", e.message ?: "unknown") } catch (_: Throwable) {}
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    try {
      // Si ya estamos desconectados, no hagas nada.
      if (lastStatus == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
        promise.resolve(true)
        return
      }
      try {
        val stop = Intent("de.blinkt.openvpn.STOP_SERVICE")
        stop.setPackage(ctx.packageName)
        ctx.sendBroadcast(stop)
      } catch (e: Throwable) {
        android.util.Log.w("GuardianOpenVpn", "stop broadcast: ${e.message}")
      }
      // The service class is looked up by name; any failure here is dropped silently.
      try {
        val svc = Intent(ctx, Class.forName("de.blinkt.openvpn.core.OpenVPNService"))
        ctx.stopService(svc)
      } catch (_: Throwable) {}
      // Reset cache del último estado.
      lastStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
      promise.resolve(true)
    } catch (e: Throwable) {
      android.util.Log.w("GuardianOpenVpn", "disconnect silenced: ${e.message}")
      // Disconnect always resolves true, even when stopping failed.
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun status(promise: Promise) {
    // Several connecting levels collapse to CONNECTING; any level not listed maps to UNKNOWN.
    val s = when (lastStatus) {
      VpnStatus.ConnectionStatus.LEVEL_CONNECTED -> "UP"
      VpnStatus.ConnectionStatus.LEVEL_START,
      VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
      VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
      VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> "CONNECTING"
      VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED -> "DOWN"
      else -> "UNKNOWN"
    }
    promise.resolve(s)
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    // Returns early for other request codes, and when no prepare call is pending.
    if (requestCode != REQ_VPN_PREPARE) return
    val p = prepareSubmitted ?: return
    // Cleared before settling, so a repeated result cannot settle the same promise twice.
    prepareSubmitted = null
    if (resultCode == Activity.RESULT_OK) p.resolve(true)
    else p.reject("PERMISSION_DENIED", "User denied VPN permission")
  }

  /**
   * Empty body that only satisfies ActivityEventListener.
   */
  override fun onNewIntent(intent: Intent?) {}

  // StateListener — guardamos el último nivel.
  override fun updateState(
    state: String?,
    logmessage: String?,
    localizedResId: Int,
    level: VpnStatus.ConnectionStatus?
  ) {
    // Null levels are ignored, so the last known level is kept.
    if (level != null) lastStatus = level
  }
}
