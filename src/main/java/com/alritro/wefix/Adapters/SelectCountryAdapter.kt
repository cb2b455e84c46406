/*
 * Shows each CountryImageClass entry as a row with a remotely loaded picture and its title, and
 * reports taps to the owner through select. RecyclerView sizes the list with getItemCount,
 * inflates row_layout_country in onCreateViewHolder and fills one holder per index of array in
 * onBindViewHolder.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.CountryImageClass
import com.alritro.wefix.R

class SelectCountryAdapter(
    val array: ArrayList<CountryImageClass>,
    val select: (Int) -> Unit
) : RecyclerView.Adapter<SelectCountryAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_country, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cic: CountryImageClass = array[position]

        // The image address is Constants.url with cic.url appended directly, so cic.url must be
        // the rest of the path after that base, with no separator added here.
        Picasso.get().load(Constants.url + cic.url).into(holder.imageView)
        holder.titleTextView.text = cic.title

        // The callback gets the index this holder was last bound to, not the entry, so the owner
        // reads array itself; each rebind replaces the listener with the new index.
        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    /**
     * The three views are found once per inflated row and then reused each time RecyclerView
     * recycles the holder.
     */
    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title_text_View)
    }
}
