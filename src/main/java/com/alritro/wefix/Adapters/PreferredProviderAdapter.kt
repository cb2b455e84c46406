/*
 * Renders PreferredProviderClass items as rows with a remote image, provider, company and
 * experience text, and a five-star rating area, and forwards a tapped row's index to select. The
 * ViewHolder collects the five star ImageViews into starsArray in order. onBindViewHolder then
 * sets each star's visibility from the item's rate string. An empty rate swaps the star area for a
 * no-rating label.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.RoundedCornersTransform
import com.alritro.wefix.DataClasses.PreferredProviderClass
import com.alritro.wefix.R

import java.util.ArrayList

class PreferredProviderAdapter (
    val array: ArrayList<PreferredProviderClass>, val select: (Int) -> Unit) : RecyclerView.Adapter<PreferredProviderAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.count()
    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_preferred_provider,p0,false)
        return ViewHolder(view,p1)
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val ppc = array[p1]

        // The item's path is appended to Constants.url and loaded by Picasso, which applies
        // RoundedCornersTransform before placing the image into the row's ImageView.
        Picasso.get().load(Constants.url + ppc.url)
            .transform(
                RoundedCornersTransform()
            ).into(p0.imageView)

        p0.providerTextView.text = ppc.provider
        p0.companyTextView.text = ppc.company
        p0.experienceTextView.text = ppc.experience

        // Both views are set in each branch because rows are recycled; setting only one would
        // leave the other in the state of the previously bound item.
        if (ppc.rate.length == 0) {
            p0.noRatingTextView.visibility = View.VISIBLE
            p0.linearLayout.visibility = View.GONE
        } else {
            p0.noRatingTextView.visibility = View.GONE
            p0.linearLayout.visibility = View.VISIBLE

            // rate must be an integer string, since toInt throws NumberFormatException otherwise.
            // Each star whose index is below rate is hidden and the rest are shown. For example,
            // rate "3" hides stars 0 to 2 and shows 3 and 4, and 5 or more hides all five.
            var rate = ppc.rate.toInt()
            for (i in 0..p0.starsArray.count()-1) {
                if (i < rate) {
                    p0.starsArray[i].visibility = View.GONE
                } else {
                    p0.starsArray[i].visibility = View.VISIBLE
                }
            }
        }


        p0.relativeLayout.setOnClickListener{
            select(p1)
        }
    }


    class ViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val imageView: ImageView = itemView.findViewById(R.id.id_image_view)
        val providerTextView: TextView = itemView.findViewById(R.id.id_provider)
        val companyTextView: TextView = itemView.findViewById(R.id.id_company)
        val experienceTextView: TextView = itemView.findViewById(R.id.id_experience)
        val noRatingTextView: TextView = itemView.findViewById(R.id.id_no_rating)
        val linearLayout: LinearLayout = itemView.findViewById(R.id.id_linear_layout)

        /**
         * Holds the stars in display order 1 to 5, filled once in init so the bind loop can index
         * them.
         */
        var starsArray: ArrayList<ImageView> = ArrayList()

        init {
            starsArray.add(itemView.findViewById(R.id.id_star_1))
            starsArray.add(itemView.findViewById(R.id.id_star_2))
            starsArray.add(itemView.findViewById(R.id.id_star_3))
            starsArray.add(itemView.findViewById(R.id.id_star_4))
            starsArray.add(itemView.findViewById(R.id.id_star_5))
        }
    }
}
