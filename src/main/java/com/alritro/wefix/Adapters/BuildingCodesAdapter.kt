/*
 * Lists ProviderClass items by title and shows a marker image only on items whose isSelected is
 * true. A tap on a row passes its position to select. The adapter never changes isSelected itself,
 * so the marker moves only after the caller updates the flags and the affected rows are bound
 * again.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.R

class BuildingCodesAdapter(val array : ArrayList<ProviderClass>,
                           val select: (Int) -> Unit) : RecyclerView.Adapter<BuildingCodesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * The three views are looked up once per holder and reused for every item bound to it.
     */
    class ViewHolder(itemView: View,viewType: Int) : RecyclerView.ViewHolder(itemView) {

        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_provider, parent, false)
        return ViewHolder(view,viewType)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var pc = array[position]

        holder.titleTextView.text = pc.title

        // Both branches set visibility, so a recycled row never keeps the marker of the item it
        // showed before.
        if (pc.isSelected){
            holder.imageView.visibility = View.VISIBLE
        }
        else{
            holder.imageView.visibility = View.GONE
        }

        // The position is captured at this bind and is what select receives until the row is bound
        // again.
        holder.relativeLayout.setOnClickListener {
            select(position)
        }
    }


}
