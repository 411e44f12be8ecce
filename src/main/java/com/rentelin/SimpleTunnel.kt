/*
 * Minimal WireGuard Tunnel that reports the name given at construction and ignores every state
 * change.
 */
package com.rentelin

import com.wireguard.android.backend.Tunnel

/**
 * Implementación mínima de `Tunnel`: solo identifica el túnel por nombre
 * e ignora los callbacks de estado.
 */
class SimpleTunnel(private val name: String) : Tunnel {
  override fun getName(): String = name
  override fun onStateChange(newState: Tunnel.State) {
    // No-op.
  }
}
