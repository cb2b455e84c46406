// The view properties that kotlinx.android.synthetic gave for layout activity_provider_orders, as plain lookups.
package kotlinx.android.synthetic.main.activity_provider_orders

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alritro.wefix.R

/**
 * Lookups for the provider orders layout: back arrow, filter label and its layout, empty-list
 * text, spinner, list and swipe-refresh container, each found by findViewById on every read. Names
 * such as id_back and id_progress_bar repeat in other layout packages, so the import decides which
 * screen's view is meant.
 */
val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
val Activity.id_filter: TextView get() = findViewById(R.id.id_filter)
val Activity.id_filter_layout: View get() = findViewById(R.id.id_filter_layout)
val Activity.id_no_item: TextView get() = findViewById(R.id.id_no_item)
val Activity.id_progress_bar: ProgressBar get() = findViewById(R.id.id_progress_bar)
val Activity.id_recycler_view: RecyclerView get() = findViewById(R.id.id_recycler_view)
val Activity.id_refresh: SwipeRefreshLayout get() = findViewById(R.id.id_refresh)
