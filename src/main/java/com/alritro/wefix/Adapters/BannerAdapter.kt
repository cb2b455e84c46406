/*
 * Shows each string in array as a banner image, one row per element. Each string is appended to
 * Constants.url, and Picasso loads the result into the row's image view as a resized image with
 * rounded corners.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.R

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

class BannerAdapter(val array : ArrayList<String>) : RecyclerView.Adapter<BannerAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    class ViewHolder(itemView: View,viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_banner, parent, false)
        return ViewHolder(view,viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var img = array[position]

        // The URL is Constants.url and the element joined with nothing between them, so any
        // separator has to be in one of the two. The image is resized to 600 by 240 pixels and
        // gets corners of radius 10 with no margin. Loading is asynchronous, and Picasso cancels
        // an earlier request into the same recycled image view.
        Picasso.get()
            .load(Constants.url + img)
            .transform(RoundedCornersTransformation(10, 0)).resize(600 , 240)
            .into(holder.imageView)


    }

}
