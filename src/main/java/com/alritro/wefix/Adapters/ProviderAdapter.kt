/*
 * Lists ProviderClass items by title, shows a marker image on those flagged as selected, and calls
 * select with the tapped row's index. The marker is only set during binding, so a changed
 * selection in array appears once the caller notifies the adapter.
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

import java.util.ArrayList

class ProviderAdapter (
    val array: ArrayList<ProviderClass>, val select: (Int) -> Unit) : RecyclerView.Adapter<ProviderAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.count()
    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_provider,p0,false)
        return ViewHolder(view,p1)
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val pc = array[p1]
        p0.titleTextView.text = pc.title

        // Comparing with true shows the marker only for a true value; anything else hides it. Both
        // branches are set so a recycled row drops a marker left from its previous item.
        if (pc.isSelected == true) {
            p0.imageView.visibility = View.VISIBLE
        } else {
            p0.imageView.visibility = View.GONE
        }

        p0.relativeLayout.setOnClickListener{
            select(p1)
        }
    }


    class ViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
    }
}
