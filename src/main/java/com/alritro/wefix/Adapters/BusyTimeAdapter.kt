/*
 * Shows BusyTimeClass entries as rows with a title and a dot, and the dot is visible only for
 * entries flagged isSelected. A tap on a row passes its list index to the select callback. The
 * adapter never changes the flags itself, so the caller must update isSelected and notify the
 * adapter before the dot moves.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.BusyTimeClass
import com.alritro.wefix.R

class BusyTimeAdapter(val array: ArrayList<BusyTimeClass>, val select: (Int) -> Unit)
    : RecyclerView.Adapter<BusyTimeAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * viewType is not read here, because every row uses the same layout.
     */
    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val dotView: View = itemView.findViewById(R.id.id_dot)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_busy_time, parent, false)
        return ViewHolder(itemView, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val btc = array[position]
        holder.titleTextView.text = btc.title
        if (btc.isSelected) {
            holder.dotView.visibility = View.VISIBLE
        } else {
            holder.dotView.visibility = View.GONE
        }
        // The lambda keeps the position from the time the row was bound.
        holder.relativeLayout.setOnClickListener {
            select.invoke(position)
        }
    }
}
