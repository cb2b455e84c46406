/*
 * Shows a list of provider orders in a RecyclerView, one row per entry of array, and reports taps
 * back through select. onCreateViewHolder inflates a row and the ViewHolder looks its views up
 * once; onBindViewHolder then fills that holder from the entry at the given position, so one
 * holder is reused for many entries. The adapter reads array directly, so the caller has to notify
 * it after changing the list.
 */
package com.alritro.wefix.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.ProviderOrderClass
import com.alritro.wefix.R

import java.util.ArrayList

class ProviderOrdersAdapter(
    val array: ArrayList<ProviderOrderClass>,
    val context: Context,
    val select: (ProviderOrderClass) -> Unit
): RecyclerView.Adapter<ProviderOrdersAdapter.ViewHolder>() {
    /**
     * Caches the row's child views so binding does not search the layout each time; itemType is
     * accepted but not kept.
     */
    class ViewHolder(itemView: View, itemType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
        val dateTextView: TextView = itemView.findViewById(R.id.id_date)
        val stageTextView: TextView = itemView.findViewById(R.id.id_stage)
        val colorLayout: RelativeLayout = itemView.findViewById(R.id.id_color_layout)
    }
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ProviderOrdersAdapter.ViewHolder {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while RecyclerView does the attaching.
        val itemView: View = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_provider_order, p0, false)
        return ViewHolder(itemView, p1)
    }

    override fun onBindViewHolder(p0: ProviderOrdersAdapter.ViewHolder, p1: Int) {
        val poc: ProviderOrderClass = array[p1]
        p0.titleTextView.text = poc.title
        p0.dateTextView.text = poc.date
        p0.stageTextView.text = poc.stage
        // Color codes "1" to "8" each pick one drawable, so "3" gives the gray one; any other
        // value sets nothing and leaves the current background in place.
        if (poc.color == "1") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_green)
        } else if (poc.color == "2") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_orange)
        } else if (poc.color == "3") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_gray)
        } else if (poc.color == "4") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_red)
        } else if (poc.color == "5") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_brown)
        } else if (poc.color == "6") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_blue)
        } else if (poc.color == "7") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_ocean)
        } else if (poc.color == "8") {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_purple)
        }
        // The lambda captures this entry, so a tap hands back the order bound here, not a
        // position.
        p0.relativeLayout.setOnClickListener { select(poc) }
    }

    override fun getItemCount(): Int {
        return array.size
    }
}
