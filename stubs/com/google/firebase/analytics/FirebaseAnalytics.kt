// Stand-in for Firebase Analytics, a vendor's service: logEvent writes the event's name to the Android log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

object FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        // The params argument is dropped here, unlike Firebase Analytics, which records it with
        // the event.
        Log.i("FirebaseAnalytics", name)
    }
}
