// The view properties that kotlinx.android.synthetic gave for layout activity_profile, as plain lookups.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alritro.wefix.R

/**
 * Typed lookups into the profile layout for an activity: five edit texts for name, phone, email,
 * building and unit, the code label, save and a spinner. Each property calls findViewById again on
 * every access, so no view is kept between reads.
 */
val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
val Activity.id_name_edit_text: EditText get() = findViewById(R.id.id_name_edit_text)
val Activity.id_phone_edit_text: EditText get() = findViewById(R.id.id_phone_edit_text)
val Activity.id_email_edit_text: EditText get() = findViewById(R.id.id_email_edit_text)
val Activity.id_building_edit_text: EditText get() = findViewById(R.id.id_building_edit_text)
val Activity.id_unit_edit_text: EditText get() = findViewById(R.id.id_unit_edit_text)
val Activity.id_code_text_view: TextView get() = findViewById(R.id.id_code_text_view)
/**
 * The two update rows and the enter-code row are plain View, so only View members apply to them
 * without a cast.
 */
val Activity.id_update_region: View get() = findViewById(R.id.id_update_region)
val Activity.id_update_location: View get() = findViewById(R.id.id_update_location)
val Activity.id_enter_code: View get() = findViewById(R.id.id_enter_code)
val Activity.id_save: TextView get() = findViewById(R.id.id_save)
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
