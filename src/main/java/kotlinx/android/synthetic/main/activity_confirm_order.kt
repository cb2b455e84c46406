// The view properties that kotlinx.android.synthetic gave for layout activity_confirm_order, as plain lookups.
package kotlinx.android.synthetic.main.activity_confirm_order

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alritro.wefix.R

/**
 * Each layout has its own package, so names such as id_back and id_progress_bar repeat those of
 * activity_cancel_order. A file importing both by name has to alias one of them.
 */
val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
val Activity.id_title_text_view: TextView get() = findViewById(R.id.id_title_text_view)
val Activity.id_unit_text_view: TextView get() = findViewById(R.id.id_unit_text_view)
val Activity.id_building_text_view: TextView get() = findViewById(R.id.id_building_text_view)
val Activity.id_date_text_view: TextView get() = findViewById(R.id.id_date_text_view)
/**
 * Every read is a fresh lookup, so code that sets several texts in a row searches the view tree
 * each time.
 */
val Activity.id_time_text_view: TextView get() = findViewById(R.id.id_time_text_view)
val Activity.id_service_text_view: TextView get() = findViewById(R.id.id_service_text_view)
val Activity.id_details_text_view: TextView get() = findViewById(R.id.id_details_text_view)
val Activity.id_payment_text_view: TextView get() = findViewById(R.id.id_payment_text_view)
val Activity.id_promo_text_view: TextView get() = findViewById(R.id.id_promo_text_view)
val Activity.id_provider_text_view: TextView get() = findViewById(R.id.id_provider_text_view)
/**
 * id_linear_layout and id_no_rating are typed only as View, so anything beyond View members needs
 * a cast.
 */
val Activity.id_linear_layout: View get() = findViewById(R.id.id_linear_layout)
val Activity.id_no_rating: View get() = findViewById(R.id.id_no_rating)
/**
 * The five stars are separate properties with one lookup each, so code that fills a rating reads
 * them one by one.
 */
val Activity.id_star_1: ImageView get() = findViewById(R.id.id_star_1)
val Activity.id_star_2: ImageView get() = findViewById(R.id.id_star_2)
val Activity.id_star_3: ImageView get() = findViewById(R.id.id_star_3)
val Activity.id_star_4: ImageView get() = findViewById(R.id.id_star_4)
val Activity.id_star_5: ImageView get() = findViewById(R.id.id_star_5)
val Activity.id_send: TextView get() = findViewById(R.id.id_send)
/**
 * The type is ProgressBar, so the view with this id in the layout must be a ProgressBar or a
 * subclass of it.
 */
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
