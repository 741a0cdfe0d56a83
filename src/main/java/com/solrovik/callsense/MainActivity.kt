/*
 * Main screen for starting or stopping PocketService and choosing whether it starts at boot.
 * onCreate requests READ_PHONE_STATE, and a refusal closes the activity; it then wires the
 * start/stop button and the boot checkbox. The service state isn't stored: it is read from
 * ActivityManager each time the button or status is refreshed, and onResume redraws both and
 * restores the checkbox from the "boot" preference that IncomingCallReceiver reads at boot.
 * Ticking the checkbox on API 29+ also asks for the draw-over-other-apps permission, and the box
 * is unticked again if that permission is not given. The options menu leads to a store rating page
 * and a feedback email.
 */
package com.solrovik.callsense

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solrovik.callsense.databinding.ActivityMainBinding

/**
 * Request code for READ_PHONE_STATE. The same number is used for the overlay settings screen, but
 * that result arrives in onActivityResult, so the two don't collide.
 */
const val PERMISSION_READ_PHONE_STATE = 1001

class MainActivity : AppCompatActivity() {

    private lateinit var binding : ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The return value is ignored. A refusal ends the activity later, either in
        // onRequestPermissionsResult or through the Deny button.
        checkPermission()

        // An intent carrying boot=true toggles the service and closes at once. Because
        // startStopPocketService toggles, this stops the service if it is already running.
        val boot = intent.getBooleanExtra("boot", false)
        Log.d("BOOT", boot.toString())
        if( boot) {
            startStopPocketService()
            finish()
        }

        binding.btnStartStop.setOnClickListener {
            startStopPocketService()
        }

        // Setting isChecked from code fires this listener too when the value changes. So the
        // toggles in startStopPocketService, the dialogs and onResume all save the preference, and
        // on Q+ they can open the overlay dialog.
        binding.chkStartAtBoot.setOnCheckedChangeListener { buttonView, isChecked ->
            saveBootPref(isChecked)
            if( isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkOverlayPermission()
            }

        }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_rate -> {
                reviewApp()
                true
            }
            R.id.action_email -> {
                sendEmail()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starting ticks start-at-boot and stopping unticks it, which saves the preference through the
     * checkbox listener. The button and status are then redrawn from the live service check.
     */
    private fun startStopPocketService(){
        val pocket = Intent(this, PocketService::class.java)

        if( !isServiceRunning() ) {
            startService(pocket)
            binding.chkStartAtBoot.isChecked = true
            checkServiceState()
        }
        else {
            stopService(pocket)
            binding.chkStartAtBoot.isChecked = false
            checkServiceState()
        }
    }

    private fun getBootPref() : Boolean {
        return getSharedPreferences("CallSensePrefs", Context.MODE_PRIVATE).getBoolean("boot", false)
    }

    private fun saveBootPref(boot : Boolean){
        val prefs = getSharedPreferences("CallSensePrefs", Context.MODE_PRIVATE)
        prefs?.let {
            val edit = it.edit()
            edit.putBoolean("boot", boot)
            // commit writes synchronously, so the flag is stored before this returns.
            edit.commit()
        }
    }

    /**
     * When the overlay permission is already granted, nothing is shown.
     */
    private fun checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this)
                .setTitle("Start At Boot")
                .setMessage("For Call-Sense to start when this phone starts, please tap Continue & switch 'Allow display over other apps' to On.")
                .setPositiveButton(
                    "Continue"
                ) { dialog, which ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getApplicationContext().packageName)
                    )
                    startActivityForResult(intent, 1001)

                }
                .setNegativeButton(
                    "Cancel"
                ) { dialog, which ->
                    binding.chkStartAtBoot.isChecked = false
                    // Unticking the box already saves false through the listener, so this second
                    // save stores the same value.
                    saveBootPref(false)
                }
                .create()
                .show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permission is read back directly instead of trusting resultCode. canDrawOverlays
        // exists only from API 23 (M).
        if( requestCode == 1001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (!Settings.canDrawOverlays(this)) {
                binding.chkStartAtBoot.isChecked = false
                saveBootPref(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        checkServiceState()
        // Restoring the box here can fire the listener, so on Q+ the overlay dialog may reappear
        // while that permission is missing.
        binding.chkStartAtBoot.isChecked = getBootPref()
    }

    private fun checkServiceState(){
        if( isServiceRunning() ) {
            binding.btnStartStop.text = getString(R.string.stop)
            binding.rbServiceStatus.text = getString(R.string.service_running)
            // Green tint means running and red means stopped.
            binding.rbServiceStatus.buttonTintList = ColorStateList.valueOf( Color.GREEN)
        }
        else {
            binding.btnStartStop.text = getString(R.string.start)
            binding.rbServiceStatus.text = getString(R.string.service_stopped)
            binding.rbServiceStatus.buttonTintList = ColorStateList.valueOf( Color.RED )
        }
    }

    private fun isServiceRunning() : Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // From API 26 this call returns only the app's own services, which still includes
        // PocketService.
        for (service in am.getRunningServices(Integer.MAX_VALUE)) {
            val componentName : ComponentName = service.service
            val shortclassName : String = componentName.shortClassName
            // This is a substring match on the short class name, so any running service whose name
            // contains "PocketService" counts as running.
            if( shortclassName.contains( PocketService::class.simpleName.toString() ) ) {
                return true
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_READ_PHONE_STATE -> {

                // An empty result means the request was interrupted, and it is treated as a
                // denial. Only index 0 is checked because only one permission is requested.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish()
                }
            }
        }
    }

    private fun checkPermission() : Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            makeRequest();

            return false
        } else return true
    }

    private fun makeRequest() {
        // This is true after an earlier denial without "don't ask again". The dialog can't be
        // dismissed with Back, so the user must either Allow, which requests the permission, or
        // Deny, which closes the activity.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_PHONE_STATE
            )
        ) {
            var alertDialog = AlertDialog.Builder(this)
                .setTitle("Read Phone State")
                .setMessage("This permission is requied for Call-Sense to detect incoming calls & turn the screen off to prevent the call being answered or rejected when the phone is in your pocket. Without this permission Call-Sense will not work.")
                .setCancelable(false)
                .setPositiveButton(
                    "Allow"
                ) { dialog, which ->
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        PERMISSION_READ_PHONE_STATE
                    )
                }
                .setNegativeButton(
                    "Deny"
                ) { dialog, which ->
                    finish()
                }
                .create()
            alertDialog.show()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                PERMISSION_READ_PHONE_STATE
            )
        }
    }

    private fun sendEmail() {
        val subject = "Call-Sense v1.5"
        val emailAddresses = "feedback@mail.example"
        val uri : Uri = Uri.parse("mailto:?to=${emailAddresses}&subject=${subject}")
        val intent = Intent(Intent.ACTION_SENDTO,  uri)
        // If no app handles mailto, the user sees a toast instead of startActivity throwing.
        val contactPoint : ComponentName? = intent.resolveActivity(packageManager)
        if( contactPoint == null ) {
            Toast.makeText(this, "Unable to send email from this device.", Toast.LENGTH_LONG).show()
        } else {
            startActivity(intent)
        }
    }

    private fun reviewApp(){
        var alertDialog = AlertDialog.Builder(this)
            .setTitle("Rate Call-Sense")
            .setMessage("Rate Call-Sense on Play Store?")
            .setPositiveButton("Ok") { dialog, which ->

                val uri = Uri.parse("market://details?id=com.solrovik.callsense")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // A market: link resolves only when a store app is installed; otherwise a toast is
                // shown. The thank-you toast appears as soon as the page opens, whether or not a
                // rating is left.
                val marketPoint : ComponentName? = intent.resolveActivity(packageManager)
                if( marketPoint == null ) {
                    Toast.makeText(this, "Unable to direct to Play Store", Toast.LENGTH_LONG).show()
                } else {
                    startActivity(intent)
                    Toast.makeText(this, "Thanks for rating Call-Sense!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
        alertDialog.show()

    }


}
