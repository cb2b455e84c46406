/*
 * Lists InvoiceSelectClass entries with their name, code, description, type, price and count, each
 * row carrying an add and a remove button. The adapter never changes array or any count itself; it
 * only hands the row's index to the add or remove callback. The owner must update the entry and
 * notify the adapter for a changed count to appear, since text is only written during
 * onBindViewHolder.
 */
package com.alritro.wefix.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.InvoiceSelectClass
import com.alritro.wefix.R

class SelectInvoiceAdapter(
    val array: ArrayList<InvoiceSelectClass>,
    val add: (Int) -> Unit,
    val remove: (Int) -> Unit
) : RecyclerView.Adapter<SelectInvoiceAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_layout_invoice_select, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val isc: InvoiceSelectClass = array[position]

        holder.nameTextView.text = isc.name
        holder.codeTextView.text = isc.code
        holder.descriptionTextView.text = isc.description
        holder.typeTextView.text = isc.type
        // Price and count are shown with plain toString, so no currency, rounding or grouping is
        // applied here.
        holder.priceTextView.text = isc.price.toString()
        holder.countTextView.text = isc.count.toString()

        // Listeners are set on every bind, replacing those the recycled holder kept from its
        // previous row, so a tap always reports the index last bound.
        holder.add.setOnClickListener {
            add(position)
        }
        holder.remove.setOnClickListener {
            remove(position)
        }
    }

    class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val relativeLayout: RelativeLayout = itemView.findViewById(R.id.id_relative_layout)
        val nameTextView: TextView = itemView.findViewById(R.id.id_name)
        val codeTextView: TextView = itemView.findViewById(R.id.id_code)
        val descriptionTextView: TextView = itemView.findViewById(R.id.id_description)
        val typeTextView: TextView = itemView.findViewById(R.id.id_type)
        val priceTextView: TextView = itemView.findViewById(R.id.id_price)
        val add: ImageView = itemView.findViewById(R.id.id_add)
        val remove: ImageView = itemView.findViewById(R.id.id_remove)
        val countTextView: TextView = itemView.findViewById(R.id.id_count_text_view)
    }
}
