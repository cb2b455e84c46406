/*
 * Feeds a RecyclerView from a list of NotificationClass items, one row per element. Each row gets
 * the item's title, text and date, and a tap passes the element's index to the caller. The list is
 * read directly on every count and bind, so after changing it the caller must call the adapter's
 * notify methods.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.NotificationClass
import com.alritro.wefix.R

import java.util.ArrayList

class NotificationsAdapter (
    val array: ArrayList<NotificationClass>, val select: (Int) -> Unit) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.count()
    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_notification,p0,false)
        return ViewHolder(view,p1)
    }

    /**
     * The click listener captures the position given at this bind, so select receives that index
     * into array. Rebinding replaces the listener.
     */
    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val nc = array[p1]
        p0.titleTextView.text = nc.title
        p0.textTextView.text = nc.text
        p0.dateTextView.text = nc.date
        p0.relativeLayout.setOnClickListener{
            select(p1)
        }
    }


    class ViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)

        val titleTextView: TextView = itemView.findViewById(R.id.id_title)
        val textTextView: TextView = itemView.findViewById(R.id.id_text)
        val dateTextView: TextView = itemView.findViewById(R.id.id_date)

    }
}
