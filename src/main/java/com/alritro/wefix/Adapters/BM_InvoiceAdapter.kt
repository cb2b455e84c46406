/*
 * Shows invoices in a RecyclerView, followed by one trailing row that holds a loading indicator.
 * getItemViewType gives the trailing row type 1 and every invoice row type 0. onCreateViewHolder
 * inflates the matching layout, and ViewHolder looks up only that layout's views, so
 * onBindViewHolder has to branch on holder.viewType before it touches any view. showProgress
 * decides whether the trailing row's progress bar is visible. A tap on an invoice row passes its
 * position to select.
 */
package com.alritro.wefix.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.BM_InvoiceClass
import com.alritro.wefix.R

class BM_InvoiceAdapter(val array : ArrayList<BM_InvoiceClass>,
                        val context : Context,
                        val select: (Int) -> Unit) : RecyclerView.Adapter<BM_InvoiceAdapter.ViewHolder>() {

    /**
     * Read only when the trailing row is bound, so a new value appears only after that row is
     * bound again.
     */
    var showProgress = false

    // One extra row at the end holds the loading indicator
    override fun getItemCount(): Int {
        return array.size + 1
    }

    /**
     * Example: with 3 invoices, positions 0 to 2 return 0 and position 3 returns 1. With an empty
     * list, position 0 is the loading row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == array.size){
            return 1
        }
        return 0
    }

    /**
     * viewType is the view type. Only the views of that type's layout are looked up, so reading the
     * other type's lateinit fields throws.
     */
    class ViewHolder(itemView: View,val viewType: Int) : RecyclerView.ViewHolder(itemView) {

        lateinit var relativeLayout : RelativeLayout
        lateinit var progressBar: ProgressBar

        lateinit var idTextView : TextView
        lateinit var categoryTextView : TextView
        lateinit var customerTextView : TextView
        lateinit var codeTextView : TextView
        lateinit var dateTextView : TextView
        lateinit var amountTextView : TextView

        init {
            if (viewType == 0)
            {
                relativeLayout = itemView.findViewById(R.id.id_relative_layout)
                idTextView = itemView.findViewById(R.id.id_order_id)
                categoryTextView = itemView.findViewById(R.id.id_category)
                customerTextView = itemView.findViewById(R.id.id_customer)
                codeTextView = itemView.findViewById(R.id.id_code)
                dateTextView = itemView.findViewById(R.id.id_date)
                amountTextView = itemView.findViewById(R.id.id_amount)
            }
            else
            {
                progressBar = itemView.findViewById(R.id.id_progress_bar)
            }

        }
    }

    /**
     * Any viewType other than 0 gets the loading layout, matching the ViewHolder's else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == 0){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_layout_bm_invoice, parent, false)
            return ViewHolder(view,viewType)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_loading, parent, false)
        return ViewHolder(view,viewType)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (holder.viewType == 0){
            // Here position is always below array.size, because only position array.size yields
            // type 1.
            var bmic = array[position]
            holder.idTextView.text = bmic.id
            holder.categoryTextView.text = bmic.category
            holder.customerTextView.text = bmic.customer
            holder.codeTextView.text = bmic.code
            holder.dateTextView.text = bmic.date
            holder.amountTextView.text = bmic.amount

            // An exact, case-sensitive match. Any other payment value, including an empty one,
            // gets green.
            if (bmic.payment == "UnPaid"){
                // A color is set on both branches, so a recycled holder never keeps the previous
                // invoice's color.
                holder.amountTextView.setTextColor(context.getColor(R.color.red))
            }
            else {
                holder.amountTextView.setTextColor(context.getColor(R.color.green))
            }

            // The lambda captures the position from this bind, and select receives that index
            // until the row is bound again.
            holder.relativeLayout.setOnClickListener {
                select(position)
            }

        }
        else{
            // Visibility is set both ways because the same holder can be reused for the trailing
            // row.
            if (showProgress){
                holder.progressBar.visibility = View.VISIBLE
            }
            else{
                holder.progressBar.visibility = View.GONE
            }
        }

    }


}
