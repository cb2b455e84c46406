/*
 * Shows each OrderTypeClass as a row with a count, a title and a background color chosen from a
 * code string, and passes the tapped row's index to select. RecyclerView calls getItemCount, then
 * onCreateViewHolder to inflate rows and onBindViewHolder to fill them. The ViewHolder looks up
 * its views once, so later binds of a recycled row reuse them.
 */
package com.alritro.wefix.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.OrderTypeClass
import com.alritro.wefix.R

import java.util.ArrayList

class OrdersTypeAdapter (
    val array: ArrayList<OrderTypeClass>, val context: Context ,val select: (Int) -> Unit) : RecyclerView.Adapter<OrdersTypeAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.count()
    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_order_type,p0,false)
        return ViewHolder(view,p1)
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val otc = array[p1]
        p0.countTextView.text = otc.count
        p0.titleTextView.text = otc.title

        // Codes "1" to "8" each map to one drawable; for example, "4" gives the red one. Any other
        // code matches no branch and leaves whatever background the reused row already had.
        if (otc.color.equals("1")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_green)
        } else if (otc.color.equals("2")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_orange)
        } else if (otc.color.equals("3")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_gray)
        } else if (otc.color.equals("4")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_red)
        } else if (otc.color.equals("5")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_brown)
        } else if (otc.color.equals("6")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_blue)
        } else if (otc.color.equals("7")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_ocean)
        } else if (otc.color.equals("8")) {
            p0.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_type_purple)
        }

        // The listener is replaced on every bind, so a recycled row reports the position it was
        // last bound to.
        p0.relativeLayout.setOnClickListener{
            select(p1)
        }
    }


    class ViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val countTextView: TextView = itemView.findViewById(R.id.id_count_text_view)
        val titleTextView: TextView = itemView.findViewById(R.id.id_title_text_view)
        val colorLayout: RelativeLayout = itemView.findViewById(R.id.id_color_layout)
    }
}
