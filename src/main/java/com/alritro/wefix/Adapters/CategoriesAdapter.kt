/*
 * Lists CategoryClass items as tappable rows, each with a title, an image loaded from the network
 * and an extra view that only some items show. Each bind reads the item at that position, loads
 * its image with Picasso and sends taps to select with the list index.
 */
package com.alritro.wefix.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.CategoryClass
import com.alritro.wefix.R

class CategoriesAdapter(val array: ArrayList<CategoryClass>, val context: Context,
                        val select: (Int) -> Unit)
    : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * viewType is not used, because all rows share one layout.
     */
    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val view: View = itemView.findViewById(R.id.id_view)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_layout_category, parent, false)
        return ViewHolder(itemView, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cc = array[position]
        holder.titleTextView.text = cc.title
        // The image address is Constants.url with the item's url appended to it.
        Picasso.get().load(Constants.url + cc.url).into(holder.imageView)
        // Only the exact string "1" shows the view. Any other value sets it to GONE, so it takes
        // up no space in the row.
        if (cc.manager == "1") holder.view.visibility = View.VISIBLE else holder.view.visibility = View.GONE
        // The callback gets the index from bind time, not the item.
        holder.relativeLayout.setOnClickListener {
            select.invoke(position)
        }
    }
}
