/*
 * Draws a calendar grid from CalendarClass items, using one of three row layouts per item.
 * getItemViewType turns the item's type string into 0, 1 or 2, and onCreateViewHolder inflates the
 * layout for that number. The ViewHolder then looks up only the views that layout has, and
 * onBindViewHolder fills them by the same number, so these steps must stay in step. Taps on day
 * cells send their index through select, and the selection state is read from the items on every
 * bind.
 */
package com.alritro.wefix.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.CalendarClass
import com.alritro.wefix.R

class CalendarAdapter(val array: ArrayList<CalendarClass>, val context: Context,
                      val select: (Int) -> Unit)
    : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * viewType is kept as a property so that onBindViewHolder can branch on it and know which
     * lateinit views were set.
     */
    class ViewHolder(itemView: View, val viewType: Int) : RecyclerView.ViewHolder(itemView) {
        lateinit var relativeLayout: RelativeLayout
        lateinit var selectedLayout: RelativeLayout
        lateinit var titleTextView: TextView

        /**
         * Type 0 sets no views and type 1 sets only the title. Reading a lateinit field that was
         * skipped for its type throws, so binding touches only the fields set for that type.
         */
        init {
            when (viewType) {
                0 -> {
                }
                1 -> {
                    titleTextView = itemView.findViewById(R.id.id_title_text_view)
                }
                else -> {
                    relativeLayout = itemView.findViewById(R.id.id_relative_layout)
                    selectedLayout = itemView.findViewById(R.id.id_selected_layout)
                    titleTextView = itemView.findViewById(R.id.id_title_text_view)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            0 -> {
                //------ Empty ---- //
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_calendar_empty, parent, false)
                ViewHolder(itemView, viewType)
            }
            1 -> {
                //------ Week ---- //
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_calendar_week, parent, false)
                ViewHolder(itemView, viewType)
            }
            else -> {
                //------ Default ---- //
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_calendar_month, parent, false)
                ViewHolder(itemView, viewType)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.viewType) {
            // Empty cells show nothing and get no click listener.
            0 -> {
            }
            1 -> {
                val cc = array[position]
                holder.titleTextView.text = cc.title
            }
            else -> {
                val cc = array[position]
                holder.titleTextView.text = cc.title
                // Cells have three looks. A selectable, selected cell gets the selected drawable
                // with white text. A selectable, unselected cell gets a white background with
                // primary-colour text. A cell that is not selectable gets a white background with
                // gray text.
                if (cc.selectable) {
                    if (cc.isSelected) {
                        holder.selectedLayout.setBackgroundResource(R.drawable.view_drawable_calendar_selected)
                        holder.titleTextView.setTextColor(context.getColor(R.color.white))
                    } else {
                        holder.selectedLayout.setBackgroundColor(context.getColor(R.color.white))
                        holder.titleTextView.setTextColor(context.getColor(R.color.color_primary))
                    }
                } else {
                    holder.selectedLayout.setBackgroundColor(context.getColor(R.color.white))
                    holder.titleTextView.setTextColor(context.getColor(R.color.gray))
                }

                // The listener is set on cells that are not selectable too, so select also gets
                // their indices.
                holder.relativeLayout.setOnClickListener {
                    select.invoke(position)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, an item typed "Week" gives 1 and the week layout. Any string other than
        // "Empty" or "Week" gives 2 and the day-cell layout.
        return when (array[position].type) {
            "Empty" -> {
                0
            }
            "Week" -> {
                1
            }
            else -> {
                2
            }
        }
    }
}
