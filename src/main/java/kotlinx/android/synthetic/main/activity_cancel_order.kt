// The view properties that kotlinx.android.synthetic gave for layout activity_cancel_order, as plain lookups.
package kotlinx.android.synthetic.main.activity_cancel_order

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alritro.wefix.R

/**
 * Each property calls findViewById on every read, with nothing cached. It finds the view only once
 * this activity's content view holds that id, and the declared type must match the view's class.
 */
val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
val Activity.id_select_reason: TextView get() = findViewById(R.id.id_select_reason)
val Activity.id_reason_edit_text: EditText get() = findViewById(R.id.id_reason_edit_text)
val Activity.id_cancel: TextView get() = findViewById(R.id.id_cancel)
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
