/*
 * Hosts the provider's three tabbed screens in one container and switches between them by hiding
 * and showing, never replacing. onCreate loads the saved messaging token from the "Preferences"
 * store, adds all three fragments, wires the tab icons and then asks Firebase for a current token.
 * That token is saved locally and posted to the server until a successful post sets the "Sent"
 * flag, after which later launches skip the upload. The orders and settings fragments call back
 * into close(), which acts on the "Close" extra read at startup.
 */
package com.alritro.wefix.ProviderMain

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.ProviderFragments.ProviderNotificationsFragment
import com.alritro.wefix.ProviderFragments.ProviderOrdersFragment
import com.alritro.wefix.ProviderFragments.ProviderSettingsFragment
import com.alritro.wefix.R

import org.json.JSONException

import java.util.HashMap

class ProviderMainActivity : AppCompatActivity()
{
    private val fragmentManager: FragmentManager = supportFragmentManager

    val providerOrdersFragment = ProviderOrdersFragment.newInstance()
    val providerNotificationsFragment = ProviderNotificationsFragment.newInstance()
    val providerSettingsFragment = ProviderSettingsFragment.newInstance()

    /**
     * Tracks the visible fragment; it starts at the orders fragment because that one is added
     * without hide.
     */
    var lastFragment: Fragment = providerOrdersFragment

    lateinit var images: Array<ImageView>
    /**
     * Index into images of the highlighted tab; 0 matches the initial orders fragment, so tapping
     * home first does nothing.
     */
    var lastSelected : Int = 0

    var close: Boolean = false

    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_main_provider)
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE)
        Constants.firebaseToken = preferences.getString("Firebase", "")!!
        // Order matters: positions 0, 1 and 2 must match the indexes setButtons passes to
        // updateUI.
        images = arrayOf(findViewById(R.id.id_home), findViewById(R.id.id_notification), findViewById(R.id.id_settings))
        // When true, close() finishes this activity instead of opening the login screen.
        close = intent.getBooleanExtra("Close", false)
        setFragments()
        setButtons()
        setToken()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("finishAffinity()"))
    override fun onBackPressed() {
        finishAffinity()
    }

    fun setFragments()
    {
        // All three fragments stay attached for the activity's lifetime and only their visibility
        // changes later, so each keeps its state across tab switches.
        fragmentManager.beginTransaction().add(R.id.id_container_main, providerOrdersFragment).commit()
        fragmentManager.beginTransaction().add(R.id.id_container_main, providerNotificationsFragment).hide(providerNotificationsFragment).commit()
        fragmentManager.beginTransaction().add(R.id.id_container_main, providerSettingsFragment).hide(providerSettingsFragment).commit()

        providerOrdersFragment.close = { close() }
        providerSettingsFragment.close = { close() }
    }

    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_home).setOnClickListener {
            updateUI(0, providerOrdersFragment)
        }

        findViewById<ImageView>(R.id.id_notification).setOnClickListener {
            updateUI(1, providerNotificationsFragment)
        }

        findViewById<ImageView>(R.id.id_settings).setOnClickListener {
            updateUI(2, providerSettingsFragment)
        }
    }

    fun setToken()
    {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->

            if (!task.isSuccessful)
                return@OnCompleteListener

            // Get new FCM registration token
            Constants.firebaseToken = task.result

            println(Constants.firebaseToken)

            val editor = preferences.edit()

            editor.putString("Firebase", Constants.firebaseToken)

            editor.apply()

            // Posts only while no earlier post has succeeded; sendSuccess sets this flag.
            if(!preferences.getBoolean("Sent", false))
                sendToken()

        })

        // Runs right away, without waiting for the token callback above.
        FirebaseMessaging.getInstance().subscribeToTopic("Provider")
    }

    fun updateUI(selected: Int, fragment: Fragment)
    {
        // Tapping the current tab is a no-op, so no transaction or recolouring happens.
        if (lastSelected == selected)
            return

        // Example: going from orders (0) to settings (2) hides orders, shows settings, tints icon
        // 2 primary and icon 0 light gray.
        fragmentManager.beginTransaction().hide(lastFragment).show(fragment).commit()
        images[selected].setColorFilter(ContextCompat.getColor(this, R.color.color_primary))
        images[lastSelected].setColorFilter(ContextCompat.getColor(this, R.color.light_gray))

        lastSelected = selected
        lastFragment = fragment
    }

    fun close()
    {
        if(close)
            finish()
        else
        {
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TOP clears any activities above an existing login activity in the task and
            // brings it forward.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    fun sendToken()
    {
        // The stored session value is sent as-is as the Authorization header.
        val token = preferences.getString("Token", "")

        val postRequest: StringRequest = object : StringRequest(Method.POST, Constants.provider + "update_user_token.php", { _ ->
            try
            {
                sendSuccess()
            }
            catch (e: JSONException)
            {
                println("Error1")
            }
        }, {
            // Failure leaves "Sent" unset, so the next successful token fetch tries the upload
            // again.
            sendError()
        })
        {

            override fun getHeaders(): Map<String, String>
            {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }

            override fun getParams(): Map<String, String>
            {
                val params = HashMap<String, String>()
                // Read when the request is built, so it carries the token just set in setToken's
                // callback.
                params["firebase_token"] = Constants.firebaseToken
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(postRequest)
    }

    fun sendError()
    {
        println("Error2")
    }

    fun sendSuccess()
    {
        // Persisting the flag stops setToken from calling sendToken on later launches.
        val editor = preferences.edit()
        editor.putBoolean("Sent", true)
        editor.apply()
    }
}
