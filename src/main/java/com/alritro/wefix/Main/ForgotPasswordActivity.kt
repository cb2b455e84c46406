/*
 * Runs a three-step password reset: the user enters a phone number, proves ownership through
 * Firebase phone authentication with an SMS code, then sends a new password to the server. A
 * single `step` counter (0, 1, 2) decides what the next button does. The Firebase callbacks and
 * the sign-in listener advance that counter and reveal the matching input layouts. A country-code
 * picker fragment is added hidden once and then shown or hidden on demand, with `isOpen` tracking
 * it so a back press closes it before leaving. The last step posts the phone and new password with
 * Volley and reads a JSON reply.
 */
package com.alritro.wefix.Main

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R
import kotlinx.android.synthetic.main.activity_forgot_password.*
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    val fragmentManager: FragmentManager = supportFragmentManager

    val pickerFragment = PickerFragment.newInstance()

    var isOpen = false

    /**
     * Prefix joined to the typed number; the default "+968" is also the Oman entry offered in the
     * picker.
     */
    var countryCode = "+968"

    /**
     * 0 waits for the phone number, 1 for the SMS code, 2 for the new password; it becomes 1 only
     * in onCodeSent and 2 only after a successful sign-in.
     */
    var step = 0
    /**
     * Filled by onCodeSent and paired with the typed code to build the credential in step 1.
     */
    var verificationID = ""
    /**
     * Stored at step 0 and sent again in the reset request, so the server receives the number
     * Firebase was asked to verify.
     */
    var phone = ""

    override
    fun onCreate(savedInstanceState: Bundle?) {

        // Passing null instead of the saved state keeps fragments from being restored, so
        // setFragments can add the picker afresh.
        super.onCreate(null)

        Constants.setLocale(this)

        setContentView(R.layout.activity_forgot_password)

        // Flips the back arrow for right-to-left Arabic layouts.
        if (getString(R.string.language) == "ar") {
            id_back.rotation = 180f
        }

        setFragments()

        setButtons()

    }

    fun setFragments() {

        // Same hide-and-reset steps as onBackPressed, run when the picker closes itself.
        pickerFragment.close = {

            isOpen = false

            fragmentManager.beginTransaction().hide(pickerFragment).commit()

        }

        // Added once and hidden at once, so later opens only need show and hide transactions.
        fragmentManager.beginTransaction().add(R.id.id_container_forgot, pickerFragment).hide(pickerFragment).commit()

    }

    fun setButtons() {

        // Only the phone field is visible at start; the other layouts appear as step advances.
        id_verification_code_layout.visibility = View.GONE
        id_new_password_layout.visibility = View.GONE
        id_confirm_password_layout.visibility = View.GONE

        id_back.setOnClickListener {

            finish()

        }

        id_country_code.setOnClickListener {

            // Reassigned on every open; the picker passes the chosen index, whose id is the
            // dialing code.
            pickerFragment.select = {

                countryCode = pickerFragment.array[it].id

                id_country_code.text = countryCode

            }

            // Cleared before refilling, so repeated opens do not duplicate the seven entries.
            pickerFragment.array.clear()

            pickerFragment.array.add(PickerClass("+973", "Bahrain"))
            pickerFragment.array.add(PickerClass("+965", "Kuwait"))
            pickerFragment.array.add(PickerClass("+961", "Lebanon"))
            pickerFragment.array.add(PickerClass("+968", "Oman"))
            pickerFragment.array.add(PickerClass("+974", "Qatar"))
            pickerFragment.array.add(PickerClass("+966", "Saudi Arabia"))
            pickerFragment.array.add(PickerClass("+971", "United Arab Emirates"))

            isOpen = true

            pickerFragment.adapter.notifyDataSetChanged()

            fragmentManager.beginTransaction().show(pickerFragment).commit()

        }

        id_next.setOnClickListener {

            if (step == 0) {

                if (id_phone_number.text.toString().isEmpty()) {

                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()

                } else {

                    // Locks the number and hides the button while Firebase works;
                    // onVerificationFailed undoes this.
                    id_phone_number.isEnabled = false
                    id_next.visibility = View.GONE
                    id_progress_bar.visibility = View.VISIBLE

                    // Plain string concatenation, e.g. "+968" and "91234567" give "+96891234567".
                    phone = countryCode + id_phone_number.text

                    val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setPhoneNumber(phone)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
                        .build()
                    // Results arrive through callbacks: onCodeSent moves to step 1, while
                    // onVerificationCompleted may sign in directly without the typed code.
                    PhoneAuthProvider.verifyPhoneNumber(options)

                }

            } else if (step == 1) {

                if (id_verification_code.text.toString().isEmpty()) {

                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()

                } else {

                    id_next.visibility = View.GONE
                    id_progress_bar.visibility = View.VISIBLE

                    // Combines the id saved by onCodeSent with the code the user typed.
                    val credential = PhoneAuthProvider.getCredential(verificationID, id_verification_code.text.toString())
                    signInWithPhoneAuthCredential(credential)
                }

            } else {

                // Both fields must be non-empty and identical before anything is sent.
                if (id_new_password.text.toString().isEmpty() || id_confirm_password.text.toString().isEmpty()) {

                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()

                } else {

                    if (id_new_password.text.toString() != id_confirm_password.text.toString()) {

                        Toast.makeText(this, getString(R.string.both_alert), Toast.LENGTH_LONG).show()

                    } else {

                        id_next.visibility = View.GONE
                        id_progress_bar.visibility = View.VISIBLE

                        request()

                    }



                }

            }

        }

    }

    /**
     * Firebase drives steps 0 to 1 through these callbacks; failure re-enables the phone field so
     * the number can be corrected.
     */
    val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {

            signInWithPhoneAuthCredential(credential)

        }

        override fun onVerificationFailed(e: FirebaseException) {

            id_phone_number.isEnabled = true
            id_next.visibility = View.VISIBLE
            id_progress_bar.visibility = View.GONE

            Toast.makeText(this@ForgotPasswordActivity, e.toString(), Toast.LENGTH_LONG).show()
            Log.e("Response", e.toString())

        }

        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            verificationID = verificationId

            id_next.visibility = View.VISIBLE
            id_progress_bar.visibility = View.GONE

            id_verification_code_layout.visibility = View.VISIBLE
            step = 1

        }

    }

    /**
     * On success moves to step 2 and shows the password fields; on failure step stays 1 so the
     * user can retype the code. The button comes back in both cases.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {

        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this) { task ->

            if (task.isSuccessful) {

                step = 2
                id_next.text = getString(R.string.reset_password)
                id_new_password_layout.visibility = View.VISIBLE
                id_confirm_password_layout.visibility = View.VISIBLE

            } else {

                // The number stays locked here, so only the code can be retried.
                id_phone_number.isEnabled = false

                Toast.makeText(this, getString(R.string.verification_code_alert), Toast.LENGTH_LONG).show()

            }

            id_next.visibility = View.VISIBLE
            id_progress_bar.visibility = View.GONE

        }

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A back press first closes an open picker and only leaves the screen when none is
        // showing.
        if (isOpen) {

            isOpen = false

            fragmentManager.beginTransaction().hide(pickerFragment).commit()

        } else {

            finish()

        }
    }

    fun request() {

        // The endpoint is the shared base URL plus the script name.
        val url = Constants.url + "forgot_password.php"

        val stringRequest = object: StringRequest(Method.POST, url, Response.Listener<String> {

            // A JSONException from requestSuccess, such as a non-JSON body or a missing key, is
            // shown as a toast and restores the button.
            try {

                requestSuccess(it)

            } catch (e: JSONException) {

                Toast.makeText(this@ForgotPasswordActivity, e.toString(), Toast.LENGTH_LONG).show()
                id_progress_bar.visibility = View.GONE
                id_next.visibility = View.VISIBLE

            }

        }, Response.ErrorListener {

            connectionError()

        }) {
            // Sent as POST form fields; the new password is read from its field when Volley builds
            // the request.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["phone"] = phone
                params["new_password"] = id_new_password.text.toString()
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)

    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {

        val obj = JSONObject(response)

        // "0" means the reset succeeded; any other value shows the server's message instead.
        val error = obj.getString("error")

        if (error == "0") {

            val alert = AlertDialog.Builder(this)

            alert.setTitle(getString(R.string.reset_alert))
            // Confirming the dialog closes the screen.
            alert.setPositiveButton(getString(R.string.ok)) { _, _ -> finish() }

            alert.create().show()

        } else {

            val message = obj.getString("message")

            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        }

        // Reached after either outcome so the user can press again.
        id_progress_bar.visibility = View.GONE
        id_next.visibility = View.VISIBLE

    }

    /**
     * Called by the Volley error listener for failed requests; restores the button and shows a
     * generic alert.
     */
    fun connectionError() {

        println("Error2")

        id_progress_bar.visibility = View.GONE
        id_next.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()

    }

}
