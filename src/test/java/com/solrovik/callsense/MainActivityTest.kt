/*
 * Drives MainActivity through Robolectric: the service status shown at launch, the start/stop
 * button, the start-at-boot box with its overlay-permission dialog and settings round trip, the
 * READ_PHONE_STATE request and its rationale, the "boot" launch extra, and the rate and email menu
 * items. State is set before launch through the fake ActivityManager service list, the
 * overlay-permission flag and the "CallSensePrefs" file. It is then checked through the view
 * binding, the saved "boot" flag, started services and activities, dialogs and toasts. The helpers
 * idle the main looper so that dialogs and click handlers have run before anything is read.
 */
package com.solrovik.callsense

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solrovik.callsense.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same file and "boot" key that decide whether a boot broadcast starts the
     * service, opened in private mode (0).
     */
    private val prefs = app.getSharedPreferences("CallSensePrefs", 0)
    private val pocket = ComponentName(app, PocketService::class.java)

    /**
     * The default launch uses the package's launcher intent. setup() takes the activity to a
     * resumed, visible state, so its views and permission request already exist.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun views(activity: MainActivity) =
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    private fun serviceRunning() {
        // Listing PocketService among the running services is enough for the activity to show it
        // as running.
        val info = ActivityManager.RunningServiceInfo().apply { service = pocket }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    private fun launchRunningWithBootSaved(): MainActivity {
        serviceRunning()
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean("boot", true).commit()
        return launch()
    }

    /** The dialog on screen, after checking its title. */
    private fun dialog(title: String): AlertDialog {
        // Idling first lets any work the launch or click posted finish. The latest dialog is then
        // the one that opened last.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        return dialog
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Idling lets the button's handler and anything it posts finish before the test continues.
        ShadowLooper.idleMainLooper()
    }

    private fun grantPhoneState() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    @Test
    fun launchShowsServiceStopped() {
        val views = views(launch())
        // Without serviceRunning the status reads stopped in red, the button offers Start, and the
        // box follows the empty preferences, so it is unchecked.
        assertEquals("Service stopped", views.rbServiceStatus.text)
        assertEquals(Color.RED, views.rbServiceStatus.buttonTintList!!.defaultColor)
        assertEquals(app.getString(R.string.start), views.btnStartStop.text)
        assertFalse(views.chkStartAtBoot.isChecked)
    }

    @Test
    fun runningServiceAndSavedBootAreShown() {
        val views = views(launchRunningWithBootSaved())
        assertEquals("Service running", views.rbServiceStatus.text)
        assertEquals(Color.GREEN, views.rbServiceStatus.buttonTintList!!.defaultColor)
        assertEquals("Stop", views.btnStartStop.text)
        assertTrue(views.chkStartAtBoot.isChecked)
    }

    @Test
    fun startButtonStartsServiceAndTicksBoot() {
        // Overlay permission is granted before the press. The press starts the service, ticks the
        // boot box and saves the flag as true.
        ShadowSettings.setCanDrawOverlays(true)
        val views = views(launch())
        views.btnStartStop.performClick()
        assertEquals(pocket, shadowOf(app).nextStartedService.component)
        assertTrue(views.chkStartAtBoot.isChecked)
        assertTrue(prefs.getBoolean("boot", false))
    }

    @Test
    fun stopButtonStopsServiceAndClearsBoot() {
        val views = views(launchRunningWithBootSaved())
        views.btnStartStop.performClick()
        // Stopping does the reverse: the service is stopped, and both the boot box and the saved
        // flag are cleared.
        assertEquals(pocket, shadowOf(app).nextStoppedService.component)
        assertFalse(views.chkStartAtBoot.isChecked)
        assertFalse(prefs.getBoolean("boot", true))
    }

    /** Ticks start-at-boot, presses Continue in the dialog and returns what it opened. */
    private fun tickAndContinue(activity: MainActivity): Intent {
        views(activity).chkStartAtBoot.isChecked = true
        // The tick is saved at once, before the dialog is answered, and later steps may undo it.
        assertTrue(prefs.getBoolean("boot", false))
        dialog("Start At Boot").press(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The overlay-settings result comes back under this request code, 1001.
        assertEquals(1001, started.requestCode)
        return started.intent
    }

    @Test
    fun bootTickAsksForOverlayPermission() {
        val activity = launch()
        val settings = tickAndContinue(activity)
        // The settings screen is opened for this package only, through its "package:" URI.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.action)
        assertEquals(Uri.parse("package:com.solrovik.callsense"), settings.data)
        ShadowSettings.setCanDrawOverlays(true)
        // receiveResult delivers the result for the 1001 request. Permission was granted by then,
        // so the tick and the saved flag stay.
        shadowOf(activity).receiveResult(settings, 0, null)
        assertTrue(views(activity).chkStartAtBoot.isChecked)
        assertTrue(prefs.getBoolean("boot", false))
    }

    @Test
    fun bootTickIsClearedWithoutOverlayPermission() {
        val activity = launch()
        val box = views(activity).chkStartAtBoot
        box.isChecked = true
        // Cancelling the dialog unticks the box and writes false.
        dialog("Start At Boot").press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(box.isChecked)
        assertFalse(prefs.getBoolean("boot", true))

        // This time the settings screen returns without overlay permission, so the tick is undone
        // just as it is on Cancel.
        shadowOf(activity).receiveResult(tickAndContinue(activity), 0, null)
        assertFalse(box.isChecked)
        assertFalse(prefs.getBoolean("boot", true))
    }

    @Test
    fun phoneStatePermissionIsRequestedAndNeeded() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Launching without the permission makes the activity request it at once, under the
        // PERMISSION_READ_PHONE_STATE code.
        assertEquals(PERMISSION_READ_PHONE_STATE, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())

        // A grant keeps the activity open. An empty result array counts as a refusal and finishes
        // it, and so does an explicit denial on a fresh launch.
        activity.onRequestPermissionsResult(PERMISSION_READ_PHONE_STATE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        activity.onRequestPermissionsResult(PERMISSION_READ_PHONE_STATE, request.requestedPermissions, intArrayOf())
        assertTrue(activity.isFinishing)

        val denied = launch()
        denied.onRequestPermissionsResult(PERMISSION_READ_PHONE_STATE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)

        grantPhoneState()
        // Once the permission is granted, a launch requests nothing.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun rationaleDialogComesFirst() {
        // When a rationale is due, the request waits for the "Read Phone State" dialog. The
        // positive button makes the request, and the negative one finishes the activity.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        val allowed = launch()
        assertNull(shadowOf(allowed).lastRequestedPermission)
        dialog("Read Phone State").press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PERMISSION_READ_PHONE_STATE, shadowOf(allowed).lastRequestedPermission.requestCode)

        val denied = launch()
        dialog("Read Phone State").press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(denied.isFinishing)
    }

    @Test
    fun bootExtraStartsOrStopsServiceAndFinishes() {
        // The permission is granted first so that no permission request is part of these launches.
        grantPhoneState()
        // A "boot" extra makes the activity toggle the service and close. It starts PocketService
        // when the service is not running, and stops it when the fake service list shows it
        // running.
        val boot = Intent(app, MainActivity::class.java).putExtra("boot", true)
        val started = launch(boot)
        assertEquals(pocket, shadowOf(app).nextStartedService.component)
        assertTrue(started.isFinishing)

        serviceRunning()
        val stopped = launch(boot)
        assertEquals(pocket, shadowOf(app).nextStoppedService.component)
        assertTrue(stopped.isFinishing)
    }

    /** Launches the main screen where starting an activity that nothing handles throws, as on a phone. */
    private fun launchWithoutApps(): MainActivity {
        grantPhoneState()
        // checkActivities(true) makes startActivity fail for intents that no installed activity
        // resolves, instead of recording them.
        shadowOf(app).checkActivities(true)
        return launch()
    }

    /** Installs an app that opens [action] for URIs of [scheme]. */
    private fun installApp(action: String, scheme: String) {
        val component = ComponentName("com.example.handler", "com.example.handler.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            // Implicit intents sent through startActivity only match filters with the default
            // category, so the handler needs it to be found.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun rateOpensPlayStore() {
        val activity = launchWithoutApps()
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        dialog("Rate Call-Sense").press(DialogInterface.BUTTON_POSITIVE)
        // The failed start leaves nothing recorded, and a failure toast is shown instead of the
        // thanks toast.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Unable to direct to Play Store", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowToast.showedToast("Thanks for rating Call-Sense!"))

        installApp(Intent.ACTION_VIEW, "market")
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        dialog("Rate Call-Sense").press(DialogInterface.BUTTON_NEGATIVE)
        // Declining the rating dialog opens nothing, even with a market app installed.
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(activity).clickMenuItem(R.id.action_rate)
        dialog("Rate Call-Sense").press(DialogInterface.BUTTON_POSITIVE)
        val market = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        // The market URI points to this package's details page.
        assertEquals(Uri.parse("market://details?id=com.solrovik.callsense"), market.data)
        assertEquals("Thanks for rating Call-Sense!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailOpensMailApp() {
        val activity = launchWithoutApps()
        shadowOf(activity).clickMenuItem(R.id.action_email)
        // The email item opens its app directly, without a dialog.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Unable to send email from this device.", ShadowToast.getTextOfLatestToast())

        installApp(Intent.ACTION_SENDTO, "mailto")
        shadowOf(activity).clickMenuItem(R.id.action_email)
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.data.toString().contains("subject=Call-Sense v1.5"))
        // Only the earlier failure toast was shown, so a successful send adds no toast.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
