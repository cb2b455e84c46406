/*
 * Lets the provider set per-product counts for an invoice, choosing from the shared
 * Constants.productsArray and narrowing the list by search text. array is the adapter's backing
 * list and holds references to the same product objects. Plus and minus taps change the count on
 * those shared objects, so a count survives re-filtering and closing the screen. Save only calls
 * Constants.reloadInvoice and closes.
 */
package com.alritro.wefix.ProviderMain

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alritro.wefix.Adapters.SelectInvoiceAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.InvoiceSelectClass
import com.alritro.wefix.R
import java.util.Locale

class ProviderInvoiceSelectActivity : AppCompatActivity() {
    /**
     * The currently visible subset of the products; the adapter holds this exact list, so it is
     * cleared and refilled in place, never reassigned.
     */
    val array = ArrayList<InvoiceSelectClass>()
    lateinit var adapter: SelectInvoiceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_invoice_select)
        if(getString(R.string.language) == "ar"){
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        setViews()
        setButtons()
    }

    fun setViews() {
        // Before any search text, every product is listed.
        for(i in Constants.productsArray.indices){
            val item = Constants.productsArray[i]
            array.add(item)
        }
        // adapter is assigned further down; the watcher needs it only once the user types.
        findViewById<EditText>(R.id.id_search_edit_Text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Rebuilds the list from the full product set on each change, e.g. typing "ab"
                // keeps only items whose name, code or description contains "ab" in any case.
                array.clear()
                if(p0.toString().isEmpty()){
                    for(i in Constants.productsArray.indices){
                        val item = Constants.productsArray[i]
                        array.add(item)
                    }
                }else{
                    for(i in Constants.productsArray.indices){
                        val item = Constants.productsArray[i]
                        if(isIncluded(item, p0.toString())){
                            array.add(item)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        })
        // Both callbacks receive a position in the filtered array, not in productsArray. The
        // second never lets a count drop below zero: a count of 0 stays 0.
        adapter = SelectInvoiceAdapter(array, {
            array[it].count ++
            adapter.notifyDataSetChanged()
        }, {
            if(array[it].count > 0){
                array[it].count --
                adapter.notifyDataSetChanged()
            }
        })
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
    }

    // Case-insensitive match of the search text against name, code or description
    fun isIncluded(item: InvoiceSelectClass, text: String): Boolean {
        return item.name.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT)) ||
                item.code.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT)) ||
                item.description.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }
        // Counts are already stored on the shared products, so nothing is sent here. Back closes
        // without calling reloadInvoice, but any changed counts remain in the shared list.
        findViewById<TextView>(R.id.id_save).setOnClickListener {
            Constants.reloadInvoice()
            finish()
        }
    }
}
