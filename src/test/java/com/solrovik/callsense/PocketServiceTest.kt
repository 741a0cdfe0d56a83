/*
 * Drives PocketService with a fake proximity sensor and with phone-state broadcasts. When a call
 * is ringing and the sensor reads near, the service holds a proximity screen-off wake lock and
 * logs "turn_screen_off". It releases the lock and logs "turn_screen_on" when ringing stops or the
 * reading turns far. The tests also check the foreground notification, registration and cleanup of
 * the listener and receiver, and the path from a telephony call-state change through the receiver
 * to the wake lock.
 */
package com.solrovik.callsense

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PocketServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    /**
     * The service reports this maximum range of 5 as maxRange. In these tests 0, 1 and 2 count as
     * near, while 5 and 8 count as far.
     */
    private val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }

    @Before
    fun freshTelephony() {
        telephony = null
        phoneStateListener = null
    }

    private fun start(withSensor: Boolean = true): PocketService {
        if (withSensor) shadowOf(sensorManager).addSensor(proximity)
        // The service is started the way the system would: create(), then startCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(PocketService::class.java).create().startCommand(0, 1).get()
    }

    private fun sense(distance: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(distance)).build())

    private fun ringing(ringing: Boolean) {
        // This is the same broadcast and extra that the phone-state receiver sends, so the service
        // can be tested without telephony.
        app.sendBroadcast(Intent("PHONE_STATE_BROADCAST").putExtra("ringing", ringing))
        ShadowLooper.idleMainLooper()
    }

    private fun listensForCallState() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("PHONE_STATE_BROADCAST") }

    private fun wakeLock() = ShadowPowerManager.getLatestWakeLock()

    /**
     * FirebaseAnalytics.logEvent writes each event name to the log under this tag, so this returns
     * the logged events in order.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun startRunsInForegroundAndListens() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Call-Sense is running", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Tap for more info", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        assertTrue(shadowOf(sensorManager).hasListener(service, proximity))
        assertEquals(5f, service.maxRange)
        assertTrue(listensForCallState())
        // A later start with no intent still returns START_STICKY, which asks the system to
        // recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    }

    @Test
    fun startsWithoutProximitySensor() {
        start(withSensor = false)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        ringing(true)
        // Without a sensor no near reading ever arrives, so ringing alone takes no wake lock.
        assertEquals(null, wakeLock())
    }

    @Test
    fun ringingInPocketTurnsScreenOff() {
        start()
        sense(0f)
        ringing(true)
        assertTrue(wakeLock().isHeld)
        // mFlags is read by reflection to confirm that the lock is of the proximity screen-off
        // kind.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ReflectionHelpers.getField<Int>(wakeLock(), "mFlags"))
        assertEquals(listOf("turn_screen_off"), analytics())
        ringing(false)
        assertFalse(wakeLock().isHeld)
        assertEquals(listOf("turn_screen_off", "turn_screen_on"), analytics())
    }

    @Test
    fun sensorDecidesWhileRinging() {
        start()
        sense(5f)
        ringing(true)
        // A reading of 5, equal to the maximum range, counts as far, so ringing takes no lock. The
        // near reading of 1 while the call is still ringing then takes it.
        assertEquals(null, wakeLock())
        sense(1f)
        assertTrue(wakeLock().isHeld)
        ringing(true)
        sense(2f)
        // A repeated ringing broadcast and another near reading do not acquire the lock again, so
        // it has been held only once.
        assertEquals(1, shadowOf(wakeLock()).timesHeld)
        sense(8f)
        // A reading of 8 is far, so the lock is released while the call is still ringing.
        assertFalse(wakeLock().isHeld)
    }

    @Test
    fun stopUnregistersSensorAndReceiver() {
        val service = start()
        service.onDestroy()
        assertFalse(shadowOf(sensorManager).hasListener(service))
        assertFalse(listensForCallState())
    }

    @Test
    fun incomingCallInPocketHoldsWakeLockUntilItEnds() {
        start()
        sense(0f)
        // End to end: the phone-state broadcast makes the receiver attach its listener to the
        // shared telephony. The call-state changes then reach the service as
        // PHONE_STATE_BROADCAST.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        ShadowLooper.idleMainLooper()
        shadowOf(telephony!!).setCallState(TelephonyManager.CALL_STATE_RINGING, "555")
        ShadowLooper.idleMainLooper()
        assertTrue(wakeLock().isHeld)
        shadowOf(telephony!!).setCallState(TelephonyManager.CALL_STATE_IDLE, "555")
        ShadowLooper.idleMainLooper()
        assertFalse(wakeLock().isHeld)
    }
}
