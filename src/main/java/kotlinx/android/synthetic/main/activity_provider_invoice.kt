// The view properties that kotlinx.android.synthetic gave for layout activity_provider_invoice, as plain lookups.
package kotlinx.android.synthetic.main.activity_provider_invoice

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.R

val Activity.id_back: ImageView get() = findViewById(R.id.id_back)
val Activity.id_select: TextView get() = findViewById(R.id.id_select)
val Activity.id_add: TextView get() = findViewById(R.id.id_add)
val Activity.id_save: TextView get() = findViewById(R.id.id_save)
val Activity.id_save_progress_bar: ProgressBar get() = findViewById(R.id.id_save_progress_bar)
// Each row of id_recycler_view holds an id_progress_bar too; the screen's own sits beside the list.
val Activity.id_progress_bar: ProgressBar
    get() = (id_recycler_view.parent as ViewGroup).children.first { it.id == R.id.id_progress_bar } as ProgressBar
val Activity.id_recycler_view: RecyclerView get() = findViewById(R.id.id_recycler_view)
