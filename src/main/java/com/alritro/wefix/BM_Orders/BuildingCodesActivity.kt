/*
 * Shows a vertical list of building codes taken from one of two shared arrays in Constants, chosen
 * by the "Type" intent extra, and lets the user toggle each entry's isSelected flag by tapping it.
 * The toggles are written straight into the shared array objects, so they remain after this screen
 * closes. Leaving by the back key, the back icon or the filter button all go through filter(),
 * which invokes the matching reload callback and then finishes. Because type starts empty,
 * filter() only picks the invoice callback after setViews() has read the extra.
 */
package com.alritro.wefix.BM_Orders

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alritro.wefix.Adapters.BuildingCodesAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.R

class BuildingCodesActivity : AppCompatActivity() {
    lateinit var adapter: BuildingCodesAdapter
    var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_building_codes)
        // In Arabic the back arrow is turned 180 degrees to suit the right-to-left layout.
        if (getString(R.string.language) == "ar") findViewById<ImageView>(R.id.id_back).rotation = 180F
        setViews()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("filter()"))
    override fun onBackPressed(){
        filter()
    }

    fun setViews(){
        // The "Type" extra must be present, since the !! throws if it is missing. Only the exact
        // value "Invoices" selects the invoice array, and any other value falls to the order
        // array.
        type = intent.getStringExtra("Type")!!
        if(type == "Invoices")adapter = BuildingCodesAdapter(Constants.invoiceBuildingsArray) { position ->
            val code = Constants.invoiceBuildingsArray[position]
            // The tapped item is flipped in place and the whole list is redrawn. For example, a
            // code with isSelected false becomes true, and the shared array keeps that value after
            // finish().
            code.isSelected = !code.isSelected; adapter.notifyDataSetChanged()
        }
        else adapter = BuildingCodesAdapter(Constants.orderBuildingsArray) {position ->
            val code = Constants.orderBuildingsArray[position]
            code.isSelected = !code.isSelected; adapter.notifyDataSetChanged()
        }
        findViewById<ImageView>(R.id.id_back).setOnClickListener{filter()}
        findViewById<TextView>(R.id.id_filter).setOnClickListener{filter()}
        val manager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = manager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
    }

    fun filter(){
        // Uses the same type test as setViews(), so the reload callback always matches the array
        // that was just edited.
        if(type == "Invoices")Constants.BM_reloadInvoices.invoke()
        else Constants.BM_reloadOrders.invoke()
        finish()
    }

}
