/*
 * Starts PocketService after boot or an app update when the saved "boot" flag is true, using
 * startForegroundService from API 26 (O) and startService before that. On every broadcast it also
 * registers a PhoneStateListener for call-state changes, unless one is already held. That listener
 * re-broadcasts ringing as "PHONE_STATE_BROADCAST" with ringing=true and idle with ringing=false.
 * The listener and the TelephonyManager are kept in properties that outlive this receiver
 * instance, so later broadcasts reuse them instead of registering again.
 */
package com.solrovik.callsense

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

class IncomingCallReceiver : BroadcastReceiver() {

    // phoneStateListener and telephony are the shared top-level properties from PocketService.kt
    override fun onReceive(context: Context?, intent: Intent?) {

        Log.d("RECEIVED BROADCAST", intent.toString())

        // Boot completion and replacement of this app's package take the same path, so the service
        // comes back after an update without the app being reopened.
        if( Intent.ACTION_BOOT_COMPLETED == intent?.action || Intent.ACTION_MY_PACKAGE_REPLACED == intent?.action) {
            // The flag is written by MainActivity's start-at-boot checkbox and reads as false if
            // it was never saved.
            val boot = context?.getSharedPreferences("CallSensePrefs", Context.MODE_PRIVATE)?.getBoolean("boot", false)
            Log.d("BOOT", boot.toString())
            if( boot!!) {
                val pocket = Intent(context, PocketService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context?.startForegroundService(pocket)
                }
                else {
                    context?.startService(pocket)
                }
            }

        }

        if(phoneStateListener == null) {
            Log.d("INCOMINGCALLRECEIVER", "phoneStateListener is null")
            // The listener is created only while the shared property is null, so repeated
            // broadcasts don't stack listeners. It keeps the context of the broadcast that created
            // it.
            phoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state : Int, phoneNumber : String?) {
                    super.onCallStateChanged(state, phoneNumber)
                    val stateChangeIntent = Intent("PHONE_STATE_BROADCAST")
                    when(state){
                        TelephonyManager.CALL_STATE_RINGING -> {
                            stateChangeIntent.putExtra("ringing", true)
                        }
                        // Off-hook returns before sending, so answering or dialing produces no
                        // broadcast.
                        TelephonyManager.CALL_STATE_OFFHOOK -> return
                        TelephonyManager.CALL_STATE_IDLE -> {
                            stateChangeIntent.putExtra("ringing", false)
                        }
                    }
                    context?.sendBroadcast(stateChangeIntent)
                }
            }
        }

        if(telephony == null) {
            Log.d("INCOMINGCALLRECEIVER", "telephony is null")
            telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Once telephony is non-null, later broadcasts skip this block and the listener is
            // registered only once.
            telephony?.listen(phoneStateListener,  PhoneStateListener.LISTEN_CALL_STATE)
        }

    }
}
