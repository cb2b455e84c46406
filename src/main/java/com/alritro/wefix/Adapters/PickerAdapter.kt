/*
 * Shows the title of each PickerClass in a row_layout_select view. A tap on a row calls select
 * with that row's position, so the caller decides what the choice does. The list is read directly,
 * so after changing it the caller has to notify the adapter.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.R

class PickerAdapter(
    val array: ArrayList<PickerClass>,
    val select: (Int) -> Unit
) : RecyclerView.Adapter<PickerAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleTextView.text = array[position].title
        // The position captured here is the one from the last bind.
        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }
}
