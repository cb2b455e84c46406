/*
 * Shows each SettingsClass entry as a row with an icon and a title, and passes the tapped index to
 * select. Icons are drawable resources rather than loaded images, so the adapter keeps a Context
 * to resolve them, while rows are inflated from row_layout_settings with the parent's context.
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

import com.alritro.wefix.DataClasses.SettingsClass
import com.alritro.wefix.R

class SettingsAdapter(
    val array: ArrayList<SettingsClass>,
    val context: Context,
    val select: (Int) -> Unit
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_settings, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sc: SettingsClass = array[position]

        holder.titleTextView.text = sc.title
        // sc.icon is a drawable resource id, turned into a Drawable through the context given to
        // the constructor each time the row is bound.
        holder.imageView.setImageDrawable(context.getDrawable(sc.icon))
        // Only the index is passed; the owner maps it back to its own entry in array.
        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }
}
