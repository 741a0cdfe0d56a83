package com.solrovik.callsense

import android.content.Intent
import android.view.ViewGroup
import com.solrovik.callsense.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun views(activity: MainActivity) =
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    @Test
    fun launchShowsServiceStopped() {
        val views = views(launch())
        assertEquals("Service stopped", views.rbServiceStatus.text)
        assertEquals(app.getString(R.string.start), views.btnStartStop.text)
    }
}
