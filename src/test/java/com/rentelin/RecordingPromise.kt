/*
 * Stands in for the promise that JS would pass, turning each resolve or reject into one string
 * that the tests compare.
 */
package com.rentelin

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** Records what settles it as "value" or "REJECT CODE: message"; prints "method -> ..." if named. */
class RecordingPromise(private val method: String? = null) : Promise {
  /**
   * Stays null until the promise is settled, and a later settle overwrites it; Volatile, so a
   * settle on another thread is seen by the reader.
   */
  @Volatile var result: String? = null

  private fun settle(text: String) {
    result = text
    if (method != null) println("$method -> $text")
  }

  /**
   * A Boolean comes out as true or false, and a null value as null.
   */
  override fun resolve(value: Any?) = settle(value.toString())
  /**
   * Every other reject overload ends here, so all rejections share one format, and a missing code
   * prints as null.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle("REJECT $code: $message")
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("") override fun reject(message: String) = reject(null, message, null, null)
}
