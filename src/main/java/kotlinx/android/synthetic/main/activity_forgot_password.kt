// The view properties that kotlinx.android.synthetic gave for layout activity_forgot_password, as plain lookups.
package kotlinx.android.synthetic.main.activity_forgot_password

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alritro.wefix.R

/**
 * Gives an activity with the forgot-password layout typed access to its back arrow, phone and
 * country code, verification code and password fields, next button and spinner. Each getter runs
 * findViewById again on every read, so nothing is cached between reads.
 */
val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
/**
 * The three row layouts are typed as plain View, so only View members such as visibility can be
 * used on them without a cast.
 */
val Activity.id_verification_code_layout: View get() = findViewById(R.id.id_verification_code_layout)
val Activity.id_new_password_layout: View get() = findViewById(R.id.id_new_password_layout)
val Activity.id_confirm_password_layout: View get() = findViewById(R.id.id_confirm_password_layout)
val Activity.id_country_code: TextView get() = findViewById(R.id.id_country_code)
val Activity.id_next: TextView get() = findViewById(R.id.id_next)
val Activity.id_phone_number: EditText get() = findViewById(R.id.id_phone_number)
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
val Activity.id_verification_code: EditText get() = findViewById(R.id.id_verification_code)
val Activity.id_new_password: EditText get() = findViewById(R.id.id_new_password)
val Activity.id_confirm_password: EditText get() = findViewById(R.id.id_confirm_password)
