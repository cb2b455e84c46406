/*
 * Shows one order per row from a single layout and reports taps back through the select callback.
 * onBindViewHolder copies the order's title, date, time, id and stage into the row's views and
 * picks a colored background from its color code, while the ViewHolder looks its views up once
 * when it is created.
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

import java.util.ArrayList

class MyOrdersAdapter(val array: ArrayList<MyOrderClass>,
                      val context: Context,
                      val select: (MyOrderClass) -> Unit): RecyclerView.Adapter<MyOrdersAdapter.ViewHolder>() {

    override fun getItemCount(): Int {

        return array.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_my_order, parent, false)

        return ViewHolder(view, viewType)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val moc = array[position]

        holder.categoryTextView.text = moc.title
        holder.dateTextView.text = moc.date
        holder.timeTextView.text = moc.time
        // Prefixed label, so an order with id 42 shows as No. 42.
        holder.orderIDTextView.text = "No. ${moc.id}"
        holder.stageTextView.text = moc.stage

        // Codes "1" to "8" each select one drawable; any other value sets nothing, so the view
        // keeps the background it had from its layout or an earlier binding.
        if(moc.color == "1"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_green)

        }

        else if(moc.color == "2"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_orange)

        }

        else if(moc.color == "3"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_gray)

        }

        else if(moc.color == "4"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_red)

        }

        else if(moc.color == "5"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_brown)

        }

        else if(moc.color == "6"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_blue)

        }

        else if(moc.color == "7"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_ocean)

        }

        else if(moc.color == "8"){

            holder.colorLayout.setBackgroundResource(R.drawable.view_drawable_order_purple)

        }

        // Setting the listener on every bind replaces the earlier one, so a recycled row reports
        // the order it was last bound to.
        holder.relativeLayout.setOnClickListener {

            select(moc)

        }

    }

    /**
     * viewType is accepted but not stored, since every row uses the same layout.
     */
    class ViewHolder(itemView: View,
                     viewType: Int): RecyclerView.ViewHolder(itemView) {

        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val categoryTextView: TextView = itemView.findViewById(R.id.id_category_text_view)
        val dateTextView: TextView = itemView.findViewById(R.id.id_date_text_view)
        val timeTextView: TextView = itemView.findViewById(R.id.id_time_text_view)
        val orderIDTextView: TextView = itemView.findViewById(R.id.id_order_id_text_view)
        val stageTextView: TextView = itemView.findViewById(R.id.id_stage)
        val colorLayout: RelativeLayout = itemView.findViewById(R.id.id_color_layout)

    }

}
