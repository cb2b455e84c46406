/*
 * Lets the user toggle service areas in the shared Constants.areasArray list. Each item's
 * selection flag is flipped in place, so the choices stay in that shared list, where
 * ProviderCategoriesActivity later reads them when it builds the sign-up request. Back press, the
 * back icon and the done button all leave the same way: they call Constants.done and then finish.
 */
package com.alritro.wefix.ProviderRegister

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.Adapters.ProviderAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.R

class ProviderAreasActivity: AppCompatActivity() {

    lateinit var adapter:ProviderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_areas)

        val lang = getString(R.string.language)
        if (lang == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }

        setViews()
        setButtons()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Constants.done must be set before this screen opens, because the !! throws if it is
        // null.
        Constants.done!!()
        finish()
    }

    fun setViews(){

        // The click callback gets the row position, flips isSelected on that shared item and
        // redraws the whole list.
        adapter = ProviderAdapter(Constants.areasArray) { position ->

            Constants.areasArray[position].isSelected = !Constants.areasArray[position].isSelected
            adapter.notifyDataSetChanged()
        }
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).setLayoutManager(manager)
        findViewById<RecyclerView>(R.id.id_recycler_view).setAdapter(adapter)
    }

    fun setButtons(){

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            Constants.done!!()
            finish()
        }
        findViewById<TextView>(R.id.id_done).setOnClickListener {
            Constants.done!!()
            finish()
        }
    }
}
