/*
 * Lets three kinds of account sign in from one screen (users, providers and building-manager "BM"
 * accounts), plus Google sign-in and a guest skip. The login button picks an endpoint by the first
 * character of the phone field: '#' goes to the provider endpoint and '*' goes to the BM endpoint,
 * each with that character stripped, and anything else goes to the user endpoint. Every request is
 * a form POST queued on the Singleton Volley queue, and its JSON reply is parsed by the matching
 * success handler. On success the handler stores the token in the "Preferences" file and opens
 * that account's main screen. A single picker fragment is added once, hidden, and then shown or
 * hidden to choose the country code that prefixes the phone number.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Main.ForgotPasswordActivity
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.ProviderMain.ProviderMainActivity
import com.alritro.wefix.ProviderRegister.ProviderRegisterActivity
import com.alritro.wefix.R

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

class LoginActivity : AppCompatActivity() {

    // Define fragment to use it later
    var isOpen = false
    val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * One instance serves every country-code pick; this activity refills its array and replaces
     * its select callback on each open.
     */
    val pickerFragment = PickerFragment.newInstance()

    /**
     * Prefixed to the typed number in every phone login, so a user who never opens the picker logs
     * in with +968.
     */
    var countryCode = "+968"
    var email = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null means the system does not restore previously saved fragments, so
        // setFragments always adds the single fresh picker.
        super.onCreate(null)

        Constants.setLocale(this)

        setContentView(R.layout.activity_login)

        setFragments()
        setButtons()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the picker is open, back only hides it; otherwise finishAffinity closes this
        // activity and those below it in the task.
        if (isOpen) {
            isOpen = false
            fragmentManager.beginTransaction()
                .hide(pickerFragment)
                .commit()
        } else {
            finishAffinity()
        }
    }

    fun setFragments() {
        // Mirrors the back-press branch, so isOpen stays in step however the picker is dismissed.
        pickerFragment.close = {
            isOpen = false

            fragmentManager.beginTransaction()
                .hide(pickerFragment)
                .commit()
        }

        // Added and hidden in one transaction, so the picker sits in the container but stays
        // invisible until the country code is tapped.
        fragmentManager.beginTransaction()
            .add(R.id.id_container_login, pickerFragment)
            .hide(pickerFragment)
            .commit()
    }

    fun setButtons() {
        // Registered from onCreate, because result launchers have to be registered before the
        // activity starts; the Google button launches it.
        val launcher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                handleSignInResult(task)
            }

        /**
         * Will skip the login and register activities
         */
        id_skip.setOnClickListener {
            // A guest reaches MainActivity with the same "Close" extra as a user login, but
            // nothing is written to Preferences.
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("Close", true)
            startActivity(intent)
        }

        /**
         * Country Codes Fragment
         */
        id_country_code.setOnClickListener {
            // Reassigned on each tap; the tapped index is looked up in the array, so position 3
            // gives "+968" and sets both the field and the button label.
            pickerFragment.select = { position ->
                countryCode = pickerFragment.array[position].id
                id_country_code.text = countryCode
            }
            // Clearing first keeps repeated taps from stacking duplicate copies of the seven
            // countries.
            pickerFragment.array.clear()
            pickerFragment.array.add(PickerClass("+973", "Bahrain"))
            pickerFragment.array.add(PickerClass("+965", "Kuwait"))
            pickerFragment.array.add(PickerClass("+961", "Lebanon"))
            pickerFragment.array.add(PickerClass("+968", "Oman"))
            pickerFragment.array.add(PickerClass("+974", "Qatar"))
            pickerFragment.array.add(PickerClass("+966", "Saudi Arabia"))
            pickerFragment.array.add(PickerClass("+971", "United Arab Emirates"))
            isOpen = true

            // The list was rebuilt in place, so the adapter has to be told before the picker is
            // shown.
            pickerFragment.adapter.notifyDataSetChanged()

            fragmentManager.beginTransaction()
                .show(pickerFragment)
                .commit()
        }

        /**
         * Forgot Password
         */
        id_forgot_password.setOnClickListener {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }

        /**
         * Login
         */
        id_login.setOnClickListener {
            // Both fields must be non-empty; this also keeps first() below from throwing on an
            // empty string.
            if (id_phone_number.text.toString().isNotEmpty() &&
                id_password.text.toString().isNotEmpty()
            ) {
                // Hiding the button blocks repeat submissions while a request is in flight; the
                // success, error and parse-failure paths of each phone login show it again.
                id_login.visibility = View.GONE
                id_progress_bar.visibility = View.VISIBLE
                // For example, "#91234567" goes to providerLogin and is sent as "+96891234567",
                // while "*5555" goes to BM_Login as "+9685555".
                if (id_phone_number.text.toString().first() == '#') {
                    providerLogin()
                } else if (id_phone_number.text.toString().first() == '*') {
                    BM_Login()
                } else {
                    login()
                }
            } else {
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Register
         */
        id_register.setOnClickListener {
            val intent = Intent(this, FirstRegisterActivity::class.java)
            startActivity(intent)
        }

        /**
         * Provider Register
         */
        id_register_provider.setOnClickListener {
            val intent = Intent(this, ProviderRegisterActivity::class.java)
            startActivity(intent)
        }

        /**
         * Google Login
         */
        id_google_login.setOnClickListener {
            // Only the email scope is requested, but only the account id is sent to the server.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

            val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

            val signInIntent: Intent = mGoogleSignInClient.signInIntent
            launcher.launch(signInIntent)
        }
    }

    // GOOGLE LOGIN

    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val userID = account.id!!
            googleLogin(userID)
        } catch (e: ApiException) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            Log.e("Response", e.toString())
        }
    }

    fun googleLogin(userID: String) {
        val url = Constants.url + "google_login.php"

        // The anonymous subclass exists only to supply the POST form fields through getParams.
        val sr: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    loginSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
                        .show()
                }
            },
            Response.ErrorListener { loginError() }) {
            // Volley calls this when it builds the request body, so the values are read then
            // rather than when the request object is created.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val lang = getString(R.string.language)
                params["language"] = lang
                params["user_Id"] = userID
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(sr)
    }

    // NORMAL LOGIN

    fun login() {
        // Same script name as the provider and BM logins, but under the user base URL
        // Constants.url.
        val url = Constants.url + "login.php"

        val sr: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    loginSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
                        .show()
                    // A reply that is not valid JSON, or lacks an expected key, ends here; the
                    // button is shown again because loginSuccess threw before its own reset.
                    id_progress_bar.visibility = View.GONE
                    id_login.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener { loginError() }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val lang = getString(R.string.language)
                params["language"] = lang
                // The picked code and the typed digits are joined with no separator, e.g. "+968" +
                // "91234567".
                params["phone"] = countryCode + id_phone_number.text
                params["password"] = id_password.text.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(sr)
    }

    /**
     * Handles network or HTTP failures from Volley, as opposed to a server reply that reports an
     * error.
     */
    fun loginError() {
        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE

        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun loginSuccess(response: String) {
        val obj = JSONObject(response)
        if (obj.getString("error") == "0") {
            val message = obj.getJSONObject("message")
            val token = message.getString("token")
            val firstName = message.getString("first_name")
            val building = message.getString("building_number")
            val unit = message.getString("unit_number")
            val buildingManager = message.getString("building_manager")
            val buildingCode = message.getString("building_code")

            // All three success handlers write this same file and mark the account kind in "Type";
            // these writes do not remove keys left by another account kind.
            val sp = getSharedPreferences("Preferences", MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString("Type", "User")
            editor.putString("Token", token)
            editor.putString("FirstName", firstName)
            // Read before the fields are cleared below; swapping the order would store only the
            // country code.
            editor.putString("Phone", countryCode + id_phone_number.text)
            editor.putString("Building", building)
            editor.putString("Unit", unit)
            editor.putString("BuildingManager", buildingManager)
            editor.putString("BuildingCode", buildingCode)
            editor.apply()

            // Clears the inputs so the form is empty if the user comes back to this screen.
            id_phone_number.setText("")
            id_password.setText("")

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("Close", true)
            startActivity(intent)
        } else {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        // Runs after both an accepted and a rejected login, so the button always returns unless
        // parsing threw.
        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE
    }

    // PROVIDER LOGIN

    fun providerLogin() {
        // Provider accounts use their own base URL, Constants.provider.
        val url = Constants.provider + "login.php"

        val sr: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    // The JSON handling is the same as in login, but with provider fields and a
                    // provider error handler.
                    providerSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
                        .show()
                    id_progress_bar.visibility = View.GONE
                    id_login.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener { providerError() }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val lang = getString(R.string.language)
                params["language"] = lang
                // The '#' that routed here is removed, so the server sees a normal international
                // number.
                params["phone"] = countryCode +
                        id_phone_number.text.toString().removePrefix("#")
                params["password"] = id_password.text.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(sr)
    }

    fun providerError() {
        // Matches loginError, plus a line printed to standard output.
        println("Error2")
        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun providerSuccess(response: String) {
        val obj = JSONObject(response)
        if (obj.getString("error") == "0") {
            val message = obj.getJSONObject("message")
            // Provider replies carry an "Id" that user replies lack, and it is stored under "ID".
            val id = message.getString("Id")
            val token = message.getString("token")
            val logo = message.getString("logo")
            val name = message.getString("name")
            val company = message.getString("company_name")

            val sp = getSharedPreferences("Preferences", MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString("ID", id)
            editor.putString("Type", "Provider")
            editor.putString("Token", token)
            editor.putString("Logo", logo)
            editor.putString("Name", name)
            editor.putString("Company", company)
            // Stored in the same stripped form that was sent, so the saved phone has no leading
            // '#'.
            editor.putString(
                "Phone", countryCode +
                        id_phone_number.text.toString().removePrefix("#")
            )
            editor.apply()

            id_phone_number.setText("")
            id_password.setText("")

            val intent = Intent(this, ProviderMainActivity::class.java)
            intent.putExtra("Close", true)
            startActivity(intent)
        } else {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE
    }

    // BM LOGIN

    fun BM_Login() {
        // Building-manager accounts use a third base URL, Constants.BM_url.
        val url = Constants.BM_url + "login.php"

        val sr: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    BM_Success(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    id_progress_bar.visibility = View.GONE
                    id_login.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener { BM_Error() }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val lang = getString(R.string.language)
                params["language"] = lang
                // The '*' that routed here is removed before the country code is prepended.
                params["phone"] = countryCode +
                        id_phone_number.text.toString().removePrefix("*")
                params["password"] = id_password.text.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(sr)
    }

    fun BM_Error() {
        println("Error2")
        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun BM_Success(response: String) {
        val obj = JSONObject(response)
        if (obj.getString("error") == "0") {
            val message = obj.getJSONObject("message")
            val token = message.getString("token")

            val sp = getSharedPreferences("Preferences", MODE_PRIVATE)
            val editor = sp.edit()
            // Only Type and Token are written here; no phone or profile data is stored for this
            // account kind.
            editor.putString("Type", "BM")
            editor.putString("Token", token)
            editor.apply()

            id_phone_number.setText("")
            id_password.setText("")

            // Opens the BM home screen with the same "Close" extra that the other logins pass.
            val intent = Intent(this, BM_MainActivity::class.java)
            intent.putExtra("Close", true)
            startActivity(intent)
        } else {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        id_progress_bar.visibility = View.GONE
        id_login.visibility = View.VISIBLE
    }
}
