/*
 * Checks prepare both with consent already standing and through the consent dialog, whose answer
 * reaches the module by way of the context's activity-result callback.
 */
package com.rentelin

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PrepareTest {
  private val host = TestHost()
  private fun prepare() = RecordingPromise().also { host.module.prepare(it) }

  @Test
  fun resolvesWithoutDialogOnlyWhenConsentIsGiven() {
    // With no resumed activity and no standing consent, prepare is expected to reject rather than
    // wait.
    assertEquals("REJECT NO_ACTIVITY: No current activity", prepare().result)
    ShadowVpnService.setPrepareResult(null)
    assertEquals("true", prepare().result)
  }

  @Test
  fun dialogResultWithItsRequestCodeSettlesThePromise() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.context.onHostResume(activity)
    // Runs the same flow for a grant and then a refusal, each with a fresh prepare call.
    for (answer in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
      val p = prepare()
      val code = shadowOf(activity).nextStartedActivityForResult.requestCode
      // A result carrying another request code must leave the promise unsettled.
      host.context.onActivityResult(activity, code + 1, answer, null)
      assertNull(p.result)
      host.context.onActivityResult(activity, code, answer, null)
      val expected = if (answer == Activity.RESULT_OK) "true" else "REJECT PERMISSION_DENIED: User denied VPN permission"
      assertEquals(expected, p.result)
    }
  }
}
