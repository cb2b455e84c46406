/*
 * Displays the signed-in provider's logo, name, company and phone, all read from the local
 * "Preferences" store rather than from the network.
 */
package com.alritro.wefix.ProviderMain

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.RoundedCornersTransform
import com.alritro.wefix.R

class ProviderProfileActivity : AppCompatActivity()
{
    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_profile)
        // Mirrors the back arrow for the Arabic right-to-left layout.
        if (getString(R.string.language) == "ar") { findViewById<ImageView>(R.id.id_back).rotation = 180f }
        setViews(); setButtons()
    }


    fun setViews()
    {
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Missing keys default to empty strings, so the fields just appear blank.
        val logo     = preferences.getString("Logo", "")
        val name     = preferences.getString("Name", "")
        val company  = preferences.getString("Company", "")
        val phone    = preferences.getString("Phone", "")
        // The stored logo value is appended to the base URL and loaded with rounded corners.
        Picasso.get().load(Constants.url + logo).transform(RoundedCornersTransform())
            .into(findViewById<ImageView>(R.id.id_image_view))
        findViewById<TextView>(R.id.id_name).text = name
        findViewById<TextView>(R.id.id_company).text = company
        findViewById<TextView>(R.id.id_phone_number).text = phone
    }


    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_back).setOnClickListener { finish() }
    }
}
