package com.solrovik.callsense

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

var telephony: TelephonyManager? = null
var phoneStateListener:PhoneStateListener? = null

class PocketService : Service(), SensorEventListener {

    internal var analytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Until the first sensor event this is 0, which counts as near whenever maxRange is above 0.
     */
    internal var distance: Float = 0f

    /**
     * Instantiate Variables
     */
    internal lateinit var wakeLock: PowerManager.WakeLock
    internal lateinit var sensorManager: SensorManager
    private var phoneRinging: Boolean = false
    /**
     * Without a proximity sensor this stays 0, so distance < maxRange never holds and the lock is
     * never taken.
     */
    internal var maxRange: Float = 0f
    private var mProximity: Sensor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("POCKETSERVICE", "Service onStartCommand $startId")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the service must enter the foreground soon after it is started. Reading
            // foregroundNotification first resolves the channel id, which creates the channel
            // before the builder uses it. The id falls in 1..10000 and is never 0.
            startForeground(foregroundNotificationId, foregroundNotification)
        }

        /**
         Get access to the sensor manager
         */
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        /**
         * Register listener to Proximity sensor data
         */
        mProximity?.also { proximity ->
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("PROXIMITY", "Max Range: ${proximity.maximumRange}")
            maxRange = proximity.maximumRange
        }

        /**
         Configure Broadcast Receiver
         */
        configureReceiver()
        // START_STICKY lets the system recreate the service with a null intent, which this method
        // never reads.
        return START_STICKY
    }

    private var receiver: BroadcastReceiver? = null
    private val bcr = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            phoneRinging = intent?.getBooleanExtra("ringing", false)!!
            Log.d("BROADCAST MSG", "Ringing: $phoneRinging")
            Log.d("DISTANCE", distance.toString())
            Log.d("MAXRANGE", maxRange.toString())

            /**
             * If ringing from Broadcast Receiver & Proximity sensors say something is close,
             * acquire wakelock and turn off screen.
             */
            if (distance < maxRange && phoneRinging) {
                analytics.logEvent("turn_screen_off", null)
                acquireWakeLock()
            } else if (!phoneRinging) {
                /**
                 * If not ringing but wakelock is held, release wakelock
                 */
                analytics.logEvent("turn_screen_on", null)
                // A ring while nothing is near does nothing here; onSensorChanged takes the lock
                // once something comes close.
                releaseWakeLock()
            }
        }
    }

    private fun configureReceiver() {
        val filter = IntentFilter()
        // Senders must use exactly this action and put a boolean "ringing" extra; a missing extra
        // reads as not ringing.
        filter.addAction("PHONE_STATE_BROADCAST")
        receiver = bcr
        registerReceiver(bcr, filter)
    }

    private fun acquireWakeLock() {
        // The lock is created on first need only; later calls reuse it and re-acquire only when it
        // is not held.
        if (!this::wakeLock.isInitialized) {
            val mgr = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = mgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "myApp:Proximity")
            // The timeout is 2 * 60 * 1000 = 120000 ms, so the screen comes back after two minutes
            // even if no release call follows.
            wakeLock.acquire(2 * 60 * 1000L)
        } else {
            if (!wakeLock.isHeld) {
                /**
                 * If not already held, acquire; otherwise, do nothing
                 */
                Log.d("POCKETSERVICE", "Acquire WakeLock")
                wakeLock.acquire(2 * 60 * 1000L) // 2 minutes
            }
        }
    }

    private fun releaseWakeLock() {
        if (this::wakeLock.isInitialized) {
            // Any exception from release is logged instead of ending the service.
            try {
                if (wakeLock.isHeld) {
                    wakeLock.release()
                    Log.d("POCKETSERVICE", "Release WakeLock")
                }
            } catch (e: Exception) {
                Log.e("WAKELOCK", e.toString())
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // values[0] is the distance in centimetres. Many sensors report only 0 or maximumRange, so
        // any reading below maxRange is treated as near.
        distance = event!!.values[0]
        Log.d("PROXIMITY", distance.toString())

        /**
         * If proximity sensor not close, releaseWakeLock
         */
        if (distance >= maxRange) {
            // Moving away releases the lock even while the phone is still ringing.
            releaseWakeLock()
        } else if (phoneRinging) {
            /**
             * If phone is ringing and Proximity sensor data says something is close,
             * acquireWakeLock
             */
            acquireWakeLock()
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.i("POCKETSERVICE", "Service onBind")
        // Returning null refuses binding; the service is only started.
        return null
    }

    override fun onDestroy() {
        Log.i("POCKETSERVICE", "Service onDestroy")

        /**
         * Unregister the Proximity listener and Broadcast receiver
         */
        if (this::sensorManager.isInitialized) {
            sensorManager.unregisterListener(this)
        } else {
            Log.i("POCKETSERVICE", "sensorManager uninitialized")
            analytics.logEvent("sensormanager_uninitialized", null)
        }
        unregisterReceiver(receiver)
        releaseWakeLock()
    }

    /**
     * Some lazy-loaded values that can't be constants, for creating the
     * persistent notification. The service only starts in the foreground on
     * API 26+.
     */
    /**
     * Id for the foreground notification, derived from the current time.
     */
    private val foregroundNotificationId = (System.currentTimeMillis() % 10000).toInt() + 1
    private val foregroundNotification: Notification by lazy {
        /**
         Build the notification. NotificationCompat.Builder is used
         for backwards compatibility. Building the notification does not
         post a notification - it only creates one; it is posted by
         passing it into Service.startForeground.
         */
        NotificationCompat.Builder(this, foregroundNotificationChannelId)
            .setSmallIcon(R.drawable.icon_512)
            .setContentTitle("Call-Sense is running")
            .setContentText("Tap for more info")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
            .setSound(null)
            .build()
    }
    private val foregroundNotificationChannelName: String by lazy {
        getString(R.string.channel_name)
    }
    private val foregroundNotificationChannelDescription: String by lazy {
        getString(R.string.channel_description)
    }
    private val foregroundNotificationChannelId: String by lazy {
        /**
        As of Android O, notifications are grouped into NotificationChannels,
        and NotificationCompat.Builder() is passed one of those channel IDs.
        Creating the channel is wrapped inside of an SDK check for O.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            /**
             * Check if there's a channel already defined for the ID we want to use,
             * and if not, then we create a new channel.
             */

            val notificationChannelId = "ForegroundServiceSample.NotificationChannel"

            // An existing channel keeps its settings; those below apply only on first creation.
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                /**
              Create the channel for the notification
             */

                val notificationChannel = NotificationChannel(
                    /**
                    ID of the channel.
                     */
                    notificationChannelId,

                    /**
                    The user visible name of this channel.
                     */
                    foregroundNotificationChannelName,

                    /**
                    Importance level of the persistent foreground notification.
                     */
                    NotificationManager.IMPORTANCE_MIN
                )

                /**
                Sets the user visible description of this channel.
                 */
                notificationChannel.description = foregroundNotificationChannelDescription

                // On a secure lock screen only the notification's existence is shown, not its
                // text.
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationChannel.vibrationPattern = null
                notificationChannel.setSound(null, null)
                notificationChannel.setShowBadge(false)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        // This must match the id created above, or the notification is posted to a channel that
        // does not exist.
        return@lazy "ForegroundServiceSample.NotificationChannel"
    }
}
