/*
 * Shows the shared provider list from Constants in a vertical list and closes as soon as the user
 * taps an entry, after passing that entry's index to Constants.select. onCreate applies the locale
 * before inflating the layout, mirrors the back arrow for Arabic, then wires the list and the two
 * buttons.
 */
package com.alritro.wefix.SendOrder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alritro.wefix.Adapters.PreferredProviderAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

class PreferredProviderActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so that the inflated layout and the language string read
        // below both come from the chosen locale.
        Constants.setLocale(this)
        setContentView(R.layout.activity_preferred_provider)

        // Arabic reads right to left, so the back arrow is turned to point the other way.
        if (getString(R.string.language) == "ar")
            findViewById<ImageView>(R.id.id_back).rotation = 180f

        setViews()
        setButtons()
    }

    fun setViews()
    {
        // An empty list shows the empty-state layout. The adapter is still attached below, so the
        // list simply has no rows.
        if (Constants.providersArray.isEmpty())
        {
            findViewById<RelativeLayout>(R.id.id_no_item_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.id_main_layout).visibility = View.VISIBLE
        }

        // The callback receives the tapped row's position. It returns to the previous screen right
        // after Constants.select runs.
        val adapter = PreferredProviderAdapter(Constants.providersArray)
        {index ->
            Constants.select(index)
            finish()
        }
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
    }

    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.id_main).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the task, CLEAR_TOP closes every activity above it,
            // this one included, instead of stacking another copy on top.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }
}
