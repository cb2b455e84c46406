/*
 * Shows selectable areas as image-and-title rows and reports the tapped row's position through
 * select. Each image is loaded with Picasso from Constants.url joined to the entry's url and goes
 * into the holder's image view.
 */
package com.alritro.wefix.Adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.AreaClass
import com.alritro.wefix.R

import java.util.ArrayList

class SelectAreaAdapter(
    val array: ArrayList<AreaClass>,
    val select: (Int) -> Unit
): RecyclerView.Adapter<SelectAreaAdapter.ViewHolder>() {
    class ViewHolder(itemView: View, itemType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title_text_View)
    }
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_country, p0, false)
        return ViewHolder(itemView, p1)
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val ac: AreaClass = array[p1]
        // The two strings are joined as they are, so an entry url of "img/a.png" is requested at
        // Constants.url directly followed by "img/a.png".
        Picasso.get().load(Constants.url + ac.url).into(p0.imageView)
        p0.titleTextView.text = ac.title
        // The position is captured at bind time, so the caller receives the index into array as it
        // stood when this row was bound.
        p0.relativeLayout.setOnClickListener { select(p1) }
    }

    override fun getItemCount(): Int {
        return array.size
    }
}
