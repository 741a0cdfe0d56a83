@file:JvmName("PocketServiceKt")

package com.solrovik.callsense

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

var telephony: TelephonyManager? = null
var phoneStateListener:PhoneStateListener? = null
