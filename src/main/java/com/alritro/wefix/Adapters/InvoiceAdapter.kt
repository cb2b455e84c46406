/*
 * Feeds a RecyclerView from one mixed list of invoice entries and invoice item entries, then adds
 * a single total row after them. getItemViewType picks type 0, 1 or 2 for each position,
 * onCreateViewHolder inflates the matching layout, and the ViewHolder looks up only that layout's
 * views, so binding must use the same type number. Invoice rows carry a delete action: a
 * confirmation dialog starts delete, which queues a POST, and its Volley callbacks end in
 * deleteSuccess or deleteError, both of which show the row's delete link again. A delete the
 * server accepts hands control to the reload callback.
 */
package com.alritro.wefix.Adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.InvoiceClass
import com.alritro.wefix.DataClasses.InvoiceSelectClass
import com.alritro.wefix.R

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

//Class is used for recycler view of invoices, invoice items and their total
class InvoiceAdapter(val array: ArrayList<Any>,
                     val context: Context,
                     val reload: () -> Unit): RecyclerView.Adapter<InvoiceAdapter.ViewHolder>() {

    /**
     * Shown by the total row whenever that row binds; a changed value appears only after the row
     * at position array.size is bound again.
     */
    var total = 0.0

    override fun getItemCount(): Int {

        // One more than the list so the last position is the total row; an empty list still shows
        // that row on its own.
        return array.size + 1

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Type numbers follow getItemViewType: 0 is an invoice row, 1 an item row, and any other
        // value the total layout.
        return when(viewType) {

            0 -> {

                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_invoice, parent, false)

                ViewHolder(view, viewType)
            }
            1 -> {

                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_invoice_item, parent, false)

                ViewHolder(view, viewType)
            }
            else -> {

                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_layout_total, parent, false)

                ViewHolder(view, viewType)
            }

        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(holder.viewType == 0) {

            // The cast relies on getItemViewType returning 0 only for InvoiceClass entries.
            val ic = array[position] as InvoiceClass

            holder.descriptionTextView.text = ic.description
            holder.quantityTextView.text = ic.quantity
            holder.priceTextView.text = ic.price
            holder.amountTextView.text = ic.amount

            holder.deleteTextView.setOnClickListener {

                val builder = AlertDialog.Builder(context)

                builder.setTitle("Are you sure you want to delete this invoice?")

                builder.setPositiveButton("Yes") { _, _ ->

                    holder.progressBar.visibility = View.VISIBLE
                    // Hiding the link while the request runs keeps it from being tapped again; the
                    // callbacks of delete show it once more.
                    holder.deleteTextView.visibility = View.GONE

                    delete(holder, ic.id)

                }

                builder.setNegativeButton("No", null)

                builder.create().show()

            }

        }

        else if(holder.viewType == 1) {

            val isc = array[position] as InvoiceSelectClass

            // Computed here rather than read from the entry: count times price, so a count of 3 at
            // price 2.5 shows 7.5.
            val amount = (isc.count * isc.price).toString()

            holder.nameTextView.text = isc.name
            holder.codeTextView.text = isc.code
            holder.descriptionTextView.text = isc.description
            holder.typeTextView.text = isc.type
            holder.priceTextView.text = isc.price.toString()
            holder.quantityTextView.text =isc.count.toString()
            holder.amountTextView.text = amount

        }

        else {

            holder.totalTextView.text = total.toString()

        }

    }

    override fun getItemViewType(position: Int): Int {

        // Checked first because array[array.size] would be out of range.
        if(position == array.size) {

            return 2

        }

        val obj = array[position]

        if(obj is InvoiceClass) {

            return 0

        }

        // Any entry that is not InvoiceClass becomes an item row and is cast to InvoiceSelectClass
        // when bound.
        return 1

    }

    class ViewHolder(itemView: View,
                     val viewType: Int): RecyclerView.ViewHolder(itemView) {

        /**
         * Only the views for the holder's viewType are assigned in init; reading another type's
         * view throws UninitializedPropertyAccessException.
         */
        lateinit var descriptionTextView: TextView // Invoice row, item row
        lateinit var quantityTextView: TextView // Invoice row, item row
        lateinit var priceTextView: TextView // Invoice row, item row
        lateinit var amountTextView: TextView // Invoice row, item row
        lateinit var deleteTextView: TextView // Invoice row
        lateinit var progressBar: ProgressBar // Invoice row
        lateinit var nameTextView: TextView // Item row
        lateinit var codeTextView: TextView // Item row
        lateinit var typeTextView: TextView // Item row
        lateinit var totalTextView: TextView // Total row

        init {

            if(viewType == 0) {

                descriptionTextView = itemView.findViewById(R.id.id_description)
                quantityTextView = itemView.findViewById(R.id.id_quantity)
                priceTextView = itemView.findViewById(R.id.id_price)
                amountTextView = itemView.findViewById(R.id.id_amount)
                deleteTextView = itemView.findViewById(R.id.id_delete)
                progressBar = itemView.findViewById(R.id.id_progress_bar)

            }

            else if (viewType == 1){

                nameTextView = itemView.findViewById(R.id.id_name)
                codeTextView = itemView.findViewById(R.id.id_code)
                descriptionTextView =  itemView.findViewById(R.id.id_description)
                typeTextView =  itemView.findViewById(R.id.id_type)
                quantityTextView = itemView.findViewById(R.id.id_quantity)
                priceTextView =  itemView.findViewById(R.id.id_price)
                amountTextView =  itemView.findViewById(R.id.id_amount)

            }

            else {

                totalTextView = itemView.findViewById(R.id.id_total)

            }

        }

    }

    /**
     * Posts the invoice id to the provider's order_invoice_delete.php with the saved token as the
     * Authorization header; the request runs asynchronously and reports back to the holder passed
     * in.
     */
    fun delete(holder: ViewHolder,
               id: String) {

        val sharedPreferences = context
            .getSharedPreferences("Preferences",
                Context.MODE_PRIVATE)

        val token = sharedPreferences.getString("Token", "")

        val url = Constants.provider  +
                "order_invoice_delete.php"

        val request = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response ->

                try {

                    // A body that is not JSON, or lacks an error field, makes deleteSuccess throw
                    // before its own restore step, so the controls are restored here.
                    deleteSuccess(holder, response)

                }catch(e: JSONException) {

                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()

                    holder.progressBar.visibility = View.GONE
                    holder.deleteTextView.visibility = View.VISIBLE

                }

            },
            Response.ErrorListener { _ ->

                deleteError(holder, id)

            }
        ) {

            override fun getHeaders(): MutableMap<String, String> {

                val params = HashMap<String, String>()

                params["Authorization"] = token!!

                return params
            }

            override fun getParams(): MutableMap<String, String> {

                val params = HashMap<String, String>()

                // Form fields of the POST: the app's language string resource and the invoice id.
                params["language"] = context.getString(R.string.language)
                params["Id"] = id

                return params

            }

        }

        Singleton.getInstance(context).addToRequestQueue(request)

    }

    fun deleteError(holder: ViewHolder,
                    id: String) {

        // Reached for any Volley failure, such as no connection or an HTTP error status; the id is
        // not used.
        println("Error2")

        holder.progressBar.visibility = View.GONE
        holder.deleteTextView.visibility = View.VISIBLE

        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()

    }

    @Throws(JSONException::class)
    fun deleteSuccess(holder: ViewHolder,
                      response: String) {

        val jsonObject = JSONObject(response)

        val error = jsonObject.getString("error")

        // The server signals success with error equal to the string "0"; anything else shows its
        // message field, which must exist or getString throws into the caller's catch.
        if(error == "0") {

            reload()

        }

        else {

            val message = jsonObject.getString("message")

            Toast.makeText(context, message, Toast.LENGTH_LONG).show()

        }

        // Runs for both outcomes so the row can be used again.
        holder.progressBar.visibility = View.GONE
        holder.deleteTextView.visibility = View.VISIBLE

    }

}
