// The view properties that kotlinx.android.synthetic gave for layout activity_login, as plain lookups.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.alritro.wefix.R

/**
 * Exposes the login layout's views to an activity: skip, forgot-password, login and register
 * links, phone and password fields, country code, spinner and Google sign-in. Every read repeats
 * the findViewById lookup.
 */
val Activity.id_skip: TextView get() = findViewById(R.id.id_skip)
val Activity.id_country_code: TextView get() = findViewById(R.id.id_country_code)
val Activity.id_forgot_password: TextView get() = findViewById(R.id.id_forgot_password)
val Activity.id_login: TextView get() = findViewById(R.id.id_login)
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
val Activity.id_phone_number: EditText get() = findViewById(R.id.id_phone_number)
val Activity.id_password: EditText get() = findViewById(R.id.id_password)
/**
 * The register, provider and Google entries are typed as bare View, which is enough for click
 * listeners and visibility.
 */
val Activity.id_register: View get() = findViewById(R.id.id_register)
val Activity.id_register_provider: View get() = findViewById(R.id.id_register_provider)
val Activity.id_google_login: View get() = findViewById(R.id.id_google_login)
