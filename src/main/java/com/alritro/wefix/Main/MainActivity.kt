/*
 * Runs the main tabbed screen. Four tab fragments are added once into one container and switched
 * by hiding and showing them, while a row of four image buttons is tinted to mark the current tab.
 * A picker fragment sits on top as an overlay for choosing an order category, and isOpen records
 * whether it is showing. onCreate reads the intent flags and stored preferences, then wires up the
 * fragments, buttons and Firebase token in that order. The Firebase token is saved locally and
 * posted to the server until one request succeeds. onResume decides whether to show a rating
 * prompt, based on the stored first-launch date.
 */
package com.alritro.wefix.Main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.StringRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Fragments.HomeFragment
import com.alritro.wefix.Fragments.MyOrdersFragment
import com.alritro.wefix.Fragments.NotificationsFragment
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Fragments.SettingsFragment
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.ContactUsActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException

class MainActivity : AppCompatActivity() {

    private val fragmentManager = supportFragmentManager
    val homeFragment: HomeFragment = HomeFragment.newInstance()
    val notificationsFragment: NotificationsFragment = NotificationsFragment.newInstance()
    val myOrdersFragment: MyOrdersFragment = MyOrdersFragment.newInstance()
    val settingsFragment: SettingsFragment = SettingsFragment.newInstance()
    val pickerFragment: PickerFragment = PickerFragment.newInstance()
    /**
     * True only while the picker overlay is shown, so onBackPressed hides the overlay instead of
     * leaving the app.
     */
    var isOpen: Boolean = false

    /**
     * Starts as home and index 0, which matches setFragments leaving only homeFragment visible.
     */
    var lastFragment: Fragment = homeFragment
    var lastSelected: Int = 0

    /**
     * Taken from the "Close" extra; decides whether close() finishes this activity or opens
     * LoginActivity.
     */
    var close: Boolean = false
    /**
     * Taken from the "Order" extra; makes setFragments switch straight to the orders tab.
     */
    var order: Boolean = false

    /**
     * Indexed by tab number 0 to 3, in the order set in onCreate, and used by updateUI for
     * tinting.
     */
    lateinit var images: Array<ImageView>

    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState stops the fragment manager from restoring old
        // fragments, so setFragments always adds to an empty container.
        super.onCreate(null)

        Constants.setLocale(this)
        setContentView(R.layout.activity_main)

        preferences = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        // Gives Constants the last saved token before the async fetch in setToken finishes; it is
        // empty if no token was ever saved.
        Constants.firebaseToken = preferences.getString("Firebase", "")!!

        images = arrayOf(
            findViewById(R.id.id_home),
            findViewById(R.id.id_notification),
            findViewById(R.id.id_my_orders),
            findViewById(R.id.id_settings)
        )

        close = intent.getBooleanExtra("Close", false)
        order = intent.getBooleanExtra("Order", false)

        // images must already be set here, because setFragments may call updateUI, which tints
        // images.
        setFragments()
        setButtons()
        setToken()
    }

    override fun onResume() {
        super.onResume()

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val date = Calendar.getInstance().time

        val first = preferences.getString("First", "")!!
        val never = preferences.getBoolean("Never", false)

        // Ask for a rating once more than 14 days have passed since the first launch
        if (first.isNotEmpty()) {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val existDate = formatter.parse(first)!!

            val remains = date.time - existDate.time
            // convert truncates, so 14 days and 23 hours counts as 14 and shows nothing, while 15
            // days shows the prompt. The prompt then comes back on every resume until "Never" is
            // stored.
            if (TimeUnit.DAYS.convert(remains, TimeUnit.MILLISECONDS) > 14 && !never) {
                showRateAlert()
            }

        } else {
            // The first resume only records today's date, so no prompt can appear then.
            val newDate = dateFormatter.format(date)

            val editor = preferences.edit()
            editor.putString("First", newDate)
            editor.apply()
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isOpen) {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        } else {
            // finishAffinity also finishes the activities below this one in the task.
            finishAffinity()
        }
    }

    fun setFragments() {
        // Each fragment is committed on its own, and only home is left visible.
        fragmentManager.beginTransaction().add(R.id.id_container_main, homeFragment).commit()
        fragmentManager.beginTransaction().add(R.id.id_container_main, notificationsFragment).hide(notificationsFragment).commit()
        fragmentManager.beginTransaction().add(R.id.id_container_main, myOrdersFragment).hide(myOrdersFragment).commit()
        fragmentManager.beginTransaction().add(R.id.id_container_main, settingsFragment).hide(settingsFragment).commit()

        homeFragment.close = { close() }

        // Copies the orders categories into the picker's list, refreshes its adapter, then shows
        // the overlay.
        myOrdersFragment.openFilter = {
            pickerFragment.array.clear()

            for (i in 0..myOrdersFragment.categoriesArray.lastIndex) {
                pickerFragment.array.add(myOrdersFragment.categoriesArray[i])
            }

            pickerFragment.adapter.notifyDataSetChanged()

            isOpen = true
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        myOrdersFragment.close = { close() }

        settingsFragment.close = { close() }

        pickerFragment.close = {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        // The picked position goes straight to myOrdersFragment.select.
        pickerFragment.select = { position ->
            myOrdersFragment.select(position)
        }
        // The picker goes into a different container from the tabs, so it is drawn over them.
        fragmentManager.beginTransaction().add(R.id.id_relative_layout, pickerFragment).hide(pickerFragment).commit()

        // This works only because lastSelected is still 0 at this point; otherwise updateUI could
        // skip the switch.
        if (order) {
            updateUI(2, myOrdersFragment)
        }
    }

    fun setButtons() {
        // Home and settings open freely, but notifications and orders go through the login check.
        findViewById<ImageView>(R.id.id_home).setOnClickListener {
            updateUI(0, homeFragment)
        }
        findViewById<ImageView>(R.id.id_notification).setOnClickListener {
            showLoginAlert { updateUI(1, notificationsFragment) }
        }
        findViewById<ImageView>(R.id.id_my_orders).setOnClickListener {
            showLoginAlert { updateUI(2, myOrdersFragment) }
        }
        findViewById<ImageView>(R.id.id_settings).setOnClickListener {
            updateUI(3, settingsFragment)
        }
    }

    fun setToken() {

        // On Android 13 and later this asks for notification permission and ignores the result.
        // Registering here is allowed because setToken runs from onCreate, before the activity
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // The fetch is async; if it fails, the cached token from onCreate stays in use.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            Constants.firebaseToken = task.result

            val editor = preferences.edit()
            editor.putString("Firebase", Constants.firebaseToken)
            editor.apply()

            // The token is posted only until the server has accepted it once. sendToken returns
            // early without a login token, leaving "Sent" false so a later launch tries again.
            val sent = preferences.getBoolean("Sent", false)
            if (!sent) {
                sendToken()
            }
        }

        // The app subscribes to the "Main" topic on every creation.
        FirebaseMessaging.getInstance().subscribeToTopic("Main")

    }

    fun updateUI(selected: Int, fragment: Fragment) {
        // Tapping the current tab again does nothing.
        if (lastSelected == selected) {
            return
        }

        fragmentManager.beginTransaction().hide(lastFragment).show(fragment).commit()
        // For example, going from tab 0 to tab 2 hides home, shows orders, tints images[2] primary
        // and images[0] gray.
        images[selected].setColorFilter(ContextCompat.getColor(this, R.color.color_primary))
        images[lastSelected].setColorFilter(ContextCompat.getColor(this, R.color.light_gray))
        lastSelected = selected
        lastFragment = fragment
    }

    fun showRateAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.rate_app_alert))

        val array: Array<CharSequence> = arrayOf(
            getString(R.string.rate),
            getString(R.string.menu_contact),
            getString(R.string.later),
            getString(R.string.never)
        )

        builder.setNegativeButton(getString(R.string.cancel), null)
        // which follows the array order: 0 is rate, 1 is contact, 2 is later and 3 is never. Later
        // has no branch, so the prompt returns on a later resume.
        builder.setItems(array) { _, which ->
            when (which) {
                // Choosing to rate or to contact also sets "Never", so the prompt is not shown
                // again.
                0 -> {
                    val editor = preferences.edit()
                    editor.putBoolean("Never", true)
                    editor.apply()

                    openURL(Constants.appURL)
                }

                1 -> {
                    val editor = preferences.edit()
                    editor.putBoolean("Never", true)
                    editor.apply()

                    val intent = Intent(this, ContactUsActivity::class.java)
                    startActivity(intent)
                }

                3 -> {
                    val editor = preferences.edit()
                    editor.putBoolean("Never", true)
                    editor.apply()
                }
            }
        }

        builder.show()
    }

    fun openURL(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Any failure to start the activity is swallowed, for example when nothing can open the
        // URL.
        try {
            startActivity(intent)
        } catch (_: Exception) { }
    }

    fun showLoginAlert(action: () -> Unit) {
        // An empty "Token" means nobody is logged in, so the dialog is shown instead of running
        // action.
        val token = preferences.getString("Token", "")!!

        if (token.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.login_alert))
            // The login button goes through close(), so it either finishes this activity or opens
            // LoginActivity, depending on the "Close" extra.
            builder.setPositiveButton(getString(R.string.menu_login)) { _, _ ->

                close()
            }
            builder.setNegativeButton(getString(R.string.cancel), null)

            val dialog = builder.create()
            dialog.show()
        } else {
            action()
        }
    }

    fun close() {
        if (close) {
            finish()
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
            // removed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    fun sendToken() {
        val token = preferences.getString("Token", "")!!

        val url = Constants.url + "add_firebase_token.php"

        if (token.isEmpty()) { return }

        // The login token is sent as the Authorization header and the Firebase token as a form
        // parameter.
        val request = object : StringRequest(Method.POST, url, { _ ->
            try {
                // The response body is ignored, so any successful response counts as accepted.
                sendSuccess()
            } catch (_: JSONException) {
                println("Error1")
            }
        }, {
            // Errors are only printed, and "Sent" stays false, so the next token callback tries
            // again.
            sendError()
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token
                return headers
            }

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["firebase_token"] = Constants.firebaseToken
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun sendError() {
        println("Error2")
    }
    /**
     * Storing "Sent" makes setToken skip sendToken on later launches.
     */
    fun sendSuccess() {
        val editor = preferences.edit()
        editor.putBoolean("Sent", true)

        editor.apply()
    }

}
