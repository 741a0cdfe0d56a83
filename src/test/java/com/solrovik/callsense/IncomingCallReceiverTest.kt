/*
 * Checks the receiver for boot and phone-state broadcasts. A boot action starts PocketService only
 * when the saved "boot" flag is true. The first phone-state broadcast attaches one call-state
 * listener to the shared telephony, and its call-state changes are passed on as
 * PHONE_STATE_BROADCAST with a "ringing" extra. The tests drive it through real broadcasts and
 * read the results back from Robolectric shadows.
 */
package com.solrovik.callsense

import android.content.ComponentName
import android.content.Intent
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IncomingCallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshTelephony() {
        // The package-level telephony and listener are cleared so that state from an earlier test
        // does not carry into this one.
        telephony = null
        phoneStateListener = null
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        // Idling the main looper lets the receiver run before the test looks at its effects.
        ShadowLooper.idleMainLooper()
    }

    private fun savedBoot(boot: Boolean) = app.getSharedPreferences("CallSensePrefs", 0).edit().putBoolean("boot", boot).commit()

    @Test
    fun bootStartsServiceWhenSaved() {
        savedBoot(true)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            broadcast(action)
            // nextStartedService takes one start off the queue, so each pass checks the start made
            // by that pass's broadcast.
            assertEquals(ComponentName(app, PocketService::class.java), shadowOf(app).nextStartedService.component)
        }
        savedBoot(false)
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun ringingSent(state: Int): Boolean? {
        shadowOf(app).clearBroadcastIntents()
        shadowOf(telephony!!).setCallState(state, "555")
        // This is null when no such broadcast was sent, as for OFFHOOK. Otherwise it is true for
        // RINGING and false for IDLE.
        return shadowOf(app).broadcastIntents.singleOrNull { it.action == "PHONE_STATE_BROADCAST" }
            ?.getBooleanExtra("ringing", false)
    }

    @Test
    fun callStateIsPassedOn() {
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        val listener = phoneStateListener!!
        assertSame(listener, shadowOf(telephony!!).listener)
        // A second phone-state broadcast must reuse the listener rather than attach another one.
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        assertSame(listener, phoneStateListener)

        assertEquals(true, ringingSent(TelephonyManager.CALL_STATE_RINGING))
        assertEquals(null, ringingSent(TelephonyManager.CALL_STATE_OFFHOOK))
        assertEquals(false, ringingSent(TelephonyManager.CALL_STATE_IDLE))
    }
}
