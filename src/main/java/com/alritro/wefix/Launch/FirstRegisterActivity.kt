/*
 * Runs registration by phone or by Google account, and both paths end by starting
 * SelectCountryActivity with the same five extras. On the phone path, the first valid Next tap
 * starts Firebase verification with the shared callbacks object. onCodeSent then reveals the code
 * field and sets step to 2, so the next tap builds a credential from verificationID and the typed
 * code. A PickerFragment is added hidden once at creation and is then only shown or hidden for
 * dial-code selection. isOpen tracks that state so Back hides the picker before it finishes the
 * screen.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.PrivacyActivity

import java.util.concurrent.TimeUnit

class FirstRegisterActivity : AppCompatActivity() {

    /**
     * True while the picker is shown; onBackPressed and the picker's close callback both clear it
     * and hide the fragment.
     */
    var isOpen = false
    var step = 1

    val fragmentManager = supportFragmentManager
    val pickerFragment = PickerFragment.newInstance()
    /**
     * Default dial code, replaced when a picker row is chosen and prefixed to the typed number to
     * form phone.
     */
    var countryCode = "+968"
    /**
     * Full number to verify, e.g. "+968" plus "12345678" gives "+96812345678"; it is set on the
     * Next tap and reused by Resend and next().
     */
    var phone = ""
    /**
     * Filled by onCodeSent and paired with the typed code to build the credential at step 2.
     */
    var verificationID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        // Called before setContentView so that any locale it applies is in effect when the
        // layout's strings are resolved.
        Constants.setLocale(this)
        setContentView(R.layout.activity_first_register)

        // The back arrow is mirrored when the language string resource reads "ar".
        if (getString(R.string.language) == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        }

        setFragments()

        setButtons()

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isOpen) {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        } else {
            finish()
        }
    }

    fun setFragments() {

        // The picker's own close action takes the same path as Back: clear the flag, then hide.
        pickerFragment.close = {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        // Attached once and hidden at once, so later opens only toggle its visibility instead of
        // adding it again.
        fragmentManager.beginTransaction().add(R.id.id_container_first_register, pickerFragment).hide(pickerFragment).commit()
    }

    fun setButtons() {

        val activity = this

        // Registered during setup because activity-result launchers must be registered before the
        // activity is started; the returned Intent is handed to handleSignInResult.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val signInAccount = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleSignInResult(signInAccount)
        }

        // Code entry stays hidden until onCodeSent shows it.
        findViewById<RelativeLayout>(R.id.id_code_layout).visibility = View.GONE

        // Skipping registration opens the main screen with a Close extra set to true.
        findViewById<TextView>(R.id.id_skip).setOnClickListener {
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("Close", true)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.id_country_code).setOnClickListener {
            // The select callback is set again on each open. id holds the dial code, e.g.
            // "+965", not the country name.
            pickerFragment.select = {
                countryCode = pickerFragment.array[it].id
                findViewById<TextView>(R.id.id_country_code).text = countryCode
            }

            // The list is rebuilt on every open so repeated taps add no duplicate rows;
            // notifyDataSetChanged then refreshes the adapter before the fragment is shown.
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

        // Starts a new verification for the stored phone with the same callbacks, so a fresh
        // onCodeSent replaces verificationID.
        findViewById<TextView>(R.id.id_resend).setOnClickListener {
            val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)       // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this)                 // Activity (for callback binding)
                .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
                .build()
            PhoneAuthProvider.verifyPhoneNumber(options)
        }

        findViewById<TextView>(R.id.id_next).setOnClickListener {

            // All three fields must be non-empty before the length checks run; otherwise the
            // empty-field toast is shown.
            if (findViewById<EditText>(R.id.id_first_name).text.toString().isNotEmpty() &&
                findViewById<EditText>(R.id.id_phone_number).text.toString().isNotEmpty() &&
                findViewById<EditText>(R.id.id_password).text.toString().isNotEmpty()) {

                // Lengths are checked on the raw text: a name needs at least 3 characters and the
                // local number at least 8, so "1234567" is rejected.
                if (findViewById<EditText>(R.id.id_first_name).text.toString().length < 3) {

                    Toast.makeText(this, getString(R.string.first_name_alert), Toast.LENGTH_LONG).show()

                } else if (findViewById<EditText>(R.id.id_phone_number).text.toString().length < 8) {

                    Toast.makeText(this, getString(R.string.phone_alert), Toast.LENGTH_LONG).show()

                } else {

                    // Only onCodeSent changes step, setting it to 2. At 1 the tap sends the SMS; at
                    // 2 it checks the typed code.
                    if (step == 0) {


                        phone = countryCode + findViewById<EditText>(R.id.id_phone_number).text
                        next()

                    } else if (step == 1) {

                        // Next is hidden and the spinner shown while Firebase works, and the
                        // number field is locked so phone stays the number being verified;
                        // onVerificationFailed undoes all three.
                        findViewById<TextView>(R.id.id_next).visibility = View.GONE
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                        phone = countryCode + findViewById<EditText>(R.id.id_phone_number).text
                        findViewById<EditText>(R.id.id_phone_number).isEnabled = false

                        // The timeout is 60 seconds, and the outcome arrives through callbacks
                        // rather than as a return value.
                        val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                            .setPhoneNumber(phone)       // Phone number to verify
                            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                            .setActivity(this)                 // Activity (for callback binding)
                            .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
                            .build()
                        PhoneAuthProvider.verifyPhoneNumber(options)

                    } else {

                        if (findViewById<EditText>(R.id.id_code_edit_text).text.toString().isEmpty()) {

                            Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()

                        } else {

                            findViewById<TextView>(R.id.id_next).visibility = View.GONE
                            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                            // The credential pairs verificationID from onCodeSent with the typed
                            // code; the sign-in call then decides whether they match.
                            val credential = PhoneAuthProvider.getCredential(verificationID, findViewById<EditText>(R.id.id_code_edit_text).text.toString())
                            signInWithPhoneAuthCredential(credential)

                        }

                    }

                }

            } else {

                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()

            }

        }

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.id_privacy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        findViewById<TextView>(R.id.id_google_register).setOnClickListener {

            // Requests default sign-in plus email; the chosen account comes back through launcher.
            val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            val googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
            val googleSignInIntent = googleSignInClient.signInIntent
            launcher.launch(googleSignInIntent)

        }

    }

    /**
     * Used both for a typed code and for automatic verification; success moves on through next(),
     * while failure restores Next and shows the code alert.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {

        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {

                    next()

                } else {

                    findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.verification_code_alert), Toast.LENGTH_LONG).show()

                }
            }

    }

    /**
     * Initialised when the activity is constructed, so it exists before any click passes it to the
     * options builder.
     */
    val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        // Instant or auto-retrieved verification signs in without the code field.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {

            signInWithPhoneAuthCredential(credential)

        }

        // Unlocks the number field and restores Next so the number can be corrected and sent
        // again; the exception text is both shown and logged.
        override fun onVerificationFailed(e: FirebaseException) {

            findViewById<EditText>(R.id.id_phone_number).isEnabled = true
            findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
            Toast.makeText(this@FirstRegisterActivity, e.toString(), Toast.LENGTH_LONG).show()
            Log.e("Response", e.toString())

        }

        // Moving to step 2 makes the next Next tap verify the code instead of sending another SMS;
        // the resend token is not kept.
        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
            step = 2
            verificationID = verificationId

            findViewById<RelativeLayout>(R.id.id_code_layout).visibility = View.VISIBLE

        }
    }

    /**
     * getResult throws ApiException when sign-in failed, which is shown and logged; a missing name
     * or email becomes an empty string.
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {

        try {
            val googleAccount: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            next(googleAccount!!.id!!, googleAccount.displayName ?: "", googleAccount.email ?: "")
        } catch (e: ApiException) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            Log.e("Response", e.toString())
        }

    }

    /**
     * Phone-path hand-off: restores Next, hides the spinner, then passes the form's name and
     * password with phone, while UserID and Email go empty.
     */
    fun next() {
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE

        val intent = Intent(this, SelectCountryActivity::class.java)
        intent.putExtra("UserID", "")
        intent.putExtra("FirstName", findViewById<EditText>(R.id.id_first_name).text.toString())
        intent.putExtra("Phone", phone)
        intent.putExtra("Email", "")
        intent.putExtra("Password", findViewById<EditText>(R.id.id_password).text.toString())
        startActivity(intent)
    }

    /**
     * Google-path hand-off with the same five extras: account id, name and email filled, with
     * Phone and Password empty.
     */
    fun next(userID: String, name: String, email: String) {
        val intent = Intent(this, SelectCountryActivity::class.java)
        intent.putExtra("UserID", userID)
        intent.putExtra("FirstName", name)
        intent.putExtra("Phone", "")
        intent.putExtra("Email", email)
        intent.putExtra("Password", "")
        startActivity(intent)
    }

}
