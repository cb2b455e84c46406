/*
 * Binds each order in array to one row_layout_my_order row. onBindViewHolder copies the order's
 * title, date, time, id and stage into text views. It also picks the color strip's background from
 * the order's color code. Two tap targets are wired on each row: the order area calls
 * openOrderInfo and the tracking area calls openOrderTracking, each with the row position.
 */
package com.alritro.wefix.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.MyOrderClass
import com.alritro.wefix.R

class BM_OrdersAdapter(val array : ArrayList<MyOrderClass>,
                       val context : Context,
                       val openOrderInfo : (Int) -> Unit,
                       val openOrderTracking : (Int) -> Unit) : RecyclerView.Adapter<BM_OrdersAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * All eight views are looked up once, when the holder is created, and the same references are
     * reused for every order bound to it.
     */
    class ViewHolder(itemView: View,viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val orderLayout: RelativeLayout = itemView.findViewById(R.id.id_order_layout)
        val trackingLayout: RelativeLayout = itemView.findViewById(R.id.id_tracking_layout)
        val categoryTextView: TextView = itemView.findViewById(R.id.id_category_text_view)
        val dateTextView: TextView = itemView.findViewById(R.id.id_date_text_view)
        val timeTextView: TextView = itemView.findViewById(R.id.id_time_text_view)
        val orderIDTextView: TextView = itemView.findViewById(R.id.id_order_id_text_view)
        val stageTextView: TextView = itemView.findViewById(R.id.id_stage)
        val colorLayout: RelativeLayout = itemView.findViewById(R.id.id_color_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_my_order, parent, false)
        return ViewHolder(view,viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The order is read from array at each bind, so the row reflects the list as it stands
        // when RecyclerView binds it.
        var moc = array[position]
        holder.categoryTextView.text = moc.title
        holder.dateTextView.text = moc.date
        holder.timeTextView.text = moc.time
        // Example: an id of "57" shows as "No. 57".
        holder.orderIDTextView.text = "No. " + moc.id
        holder.stageTextView.text = moc.stage

        // Background drawable chosen by the order's color code
        if (moc.color == "1"){
            // Codes "1" to "8" map in order to green, orange, gray, red, brown, blue, ocean and
            // purple. Any other value, including an empty one, sets no background, so a recycled
            // holder keeps the one from the order it showed before.
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_green)
        }
        else if (moc.color == "2"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_orange)
        }
        else if (moc.color == "3"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_gray)
        }
        else if (moc.color == "4"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_red)
        }
        else if (moc.color == "5"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_brown)
        }
        else if (moc.color == "6"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_blue)
        }
        else if (moc.color == "7"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_ocean)
        }
        else if (moc.color == "8"){
            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_purple)
        }

        // Both listeners capture the position from this bind and are replaced each time the holder
        // is bound again.
        holder.orderLayout.setOnClickListener {
            openOrderInfo(position)
        }
        holder.trackingLayout.setOnClickListener {
            openOrderTracking(position)
        }



    }


}
