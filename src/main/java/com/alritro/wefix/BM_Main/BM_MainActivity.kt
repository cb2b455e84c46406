/*
 * Hosts four tab fragments in one container and switches between them with four bottom icons; it
 * also fetches the Firebase messaging token and registers it with the server. All four fragments
 * are added at start with three hidden, and updateUI then only swaps visibility, tracking the
 * visible tab in lastSelected and lastFragment. setToken caches the token in the "Firebase"
 * preference and calls sendToken while the "Sent" preference is false, and sendSuccess sets that
 * flag after the first successful post. The orders and settings fragments get a callback to
 * close(), which the "Close" intent extra steers between finishing and opening LoginActivity.
 */
package com.alritro.wefix.BM_Main

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.R
import org.json.JSONException
import java.util.HashMap

class BM_MainActivity : AppCompatActivity() {

    val fragmentMgr: FragmentManager = supportFragmentManager

    val ordersFragment = BM_OrdersFragment.newInstance()
    val invoicesFragment = BM_InvoicesFragment.newInstance()
    val notificationsFragment = BM_NotificationsFragment.newInstance()
    val settingsFragment = BM_SettingsFragment.newInstance()
    /**
     * These start as tab 0 and ordersFragment because setFragments leaves only the orders fragment
     * visible, and updateUI hides lastFragment on the next switch.
     */
    var lastSelected = 0
    var lastFragment: Fragment = ordersFragment
    lateinit var images:Array<ImageView>
    lateinit var preferences:SharedPreferences
    var close = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps saved fragment state from being
        // restored, so setFragments always starts from an empty container.
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_main_bm)
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE)
        // Loads the cached token so Constants has a value before the asynchronous fetch in
        // setToken finishes.
        Constants.firebaseToken = preferences.getString("Firebase","")!!
        val home:ImageView = findViewById(R.id.id_home)
        val invoices:ImageView = findViewById(R.id.id_invoices)
        val notification:ImageView = findViewById(R.id.id_notification)
        val settings:ImageView = findViewById(R.id.id_settings)
        // The array order fixes the indices 0 to 3 that setButtons passes to updateUI.
        images = arrayOf(home, invoices, notification, settings)
        close = intent.getBooleanExtra("Close", false)
        setFragments()
        setButtons()
        setToken()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("finishAffinity()"))
    override fun onBackPressed() {
        finishAffinity()
    }

    fun setFragments() {
        // Each fragment is added in its own transaction; only orders stays visible, and the others
        // are added hidden so they keep their views while switching tabs.
        fragmentMgr.beginTransaction().add(R.id.id_container_main, ordersFragment).commit()
        fragmentMgr.beginTransaction().add(R.id.id_container_main, invoicesFragment).hide(invoicesFragment).commit()
        fragmentMgr.beginTransaction().add(R.id.id_container_main, notificationsFragment).hide(notificationsFragment).commit()
        fragmentMgr.beginTransaction().add(R.id.id_container_main, settingsFragment).hide(settingsFragment).commit()
        // These lambdas let the fragments end the session through this activity's close().
        ordersFragment.close = { close() }
        settingsFragment.close = { close() }
    }

    fun setButtons(){
        // setting all the buttons on click listeners
        findViewById<ImageView>(R.id.id_home).setOnClickListener { updateUI(0,ordersFragment) }
        findViewById<ImageView>(R.id.id_invoices).setOnClickListener { updateUI(1,invoicesFragment) }
        findViewById<ImageView>(R.id.id_notification).setOnClickListener { updateUI(2,notificationsFragment) }
        findViewById<ImageView>(R.id.id_settings).setOnClickListener { updateUI(3,settingsFragment) }
    }

    fun setToken(){
        // The listener runs later; if the fetch fails, the cached token from onCreate is kept and
        // nothing is sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {  task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            Constants.firebaseToken = token
            println(Constants.firebaseToken)
            val editor = preferences.edit()
            editor.putString("Firebase", Constants.firebaseToken)
            editor.apply()
            // "Sent" is set only by sendSuccess, so every launch retries until one post succeeds.
            if(!preferences.getBoolean("Sent",false))
                sendToken()
        }
        // The topic subscription happens whether or not the token fetch succeeds.
        FirebaseMessaging.getInstance().subscribeToTopic("Main")
    }

    fun updateUI(selected:Int, fragment:Fragment){
        // Returning on the same index stops the transaction from hiding the very fragment it would
        // show.
        if(lastSelected == selected)
            return
        fragmentMgr.beginTransaction().hide(lastFragment).show(fragment).commit()
        // From tab 0 to tab 2: orders is hidden, notifications shown, icon 2 tinted primary and
        // icon 0 light gray.
        images[selected].setColorFilter(ContextCompat.getColor(this,R.color.color_primary))
        images[lastSelected].setColorFilter(ContextCompat.getColor(this,R.color.light_gray))
        lastSelected = selected
        lastFragment = fragment
    }

    fun close(){
        // With the extra true the activity finishes and returns to whatever started it; otherwise
        // LoginActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
        if(close)
            finish()
        else{
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    fun sendToken(){
        // "Token" holds the server authorization value, separate from the "Firebase" token; if it
        // is empty no request is made and "Sent" stays false.
        val token = preferences.getString("Token", "")!!
        val request_url = Constants.BM_url + "update_user_token.php"
        if(token.isEmpty())
            return
        val responseListener = Response.Listener<String> {
            try {
                sendSuccess()

            }catch (e:JSONException){
                println("Error1")
            }
        }

        val errorListener = Response.ErrorListener {
            sendError()
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST,request_url,responseListener,errorListener){
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Constants.firebaseToken is read when Volley builds the body, not when the
                // request is created.
                params["firebase_token"] = Constants.firebaseToken
                return params
            }

            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun sendError(){
        println("Error2")
    }

    fun sendSuccess(){
        val editor = preferences.edit()
        editor.putBoolean("Sent", true)
        editor.apply()
    }
}
