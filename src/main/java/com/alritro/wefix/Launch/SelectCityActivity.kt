/*
 * Shows the cities of the chosen country in a three-column grid under the country's banner image.
 * The cities come from Constants.selectedCitiesArray, which SelectCountryActivity sets before
 * starting this screen. Tapping a city stores that city's areas array in
 * Constants.selectedAriasArray and opens SelectAreaActivity with the received extras plus the city
 * name.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.alritro.wefix.Adapters.SelectCityAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.CityImageClass
import com.alritro.wefix.R
import org.json.JSONObject

class SelectCityActivity : AppCompatActivity() {

    val array = ArrayList<CityImageClass>()
    lateinit var adapter :SelectCityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)

        setContentView(R.layout.activity_select_city)

        val language = getString(R.string.language)
        if(language == "ar") findViewById<ImageView>(R.id.id_back).rotation = 180f

        // Same order as the other screens: setViews creates the lateinit adapter that setArray
        // notifies.
        setViews()
        setArray()
    }

    fun setViews(){

        val userID = intent.getStringExtra("UserID") as String
        val firstName = intent.getStringExtra("FirstName") as String
        val phone = intent.getStringExtra("Phone") as String
        val email = intent.getStringExtra("Email") as String
        val password = intent.getStringExtra("Password") as String
        val country = intent.getStringExtra("Country") as String

        // Banner is a path relative to Constants.url and is joined to it by plain string
        // concatenation before Picasso loads it.
        val banner = intent.getStringExtra("Banner") as String

        Picasso.get().load(Constants.url + banner).into(findViewById<ImageView>(R.id.id_image_view))


        adapter = SelectCityAdapter(array) {

            val cic = array[it]

            // This must be set before startActivity, since SelectAreaActivity reads this field in
            // onCreate rather than from an extra.
            Constants.selectedAriasArray = cic.jsonArray

            val intent = Intent(this,SelectAreaActivity::class.java)
            intent.putExtra("UserID",userID)
            intent.putExtra("FirstName",firstName)
            intent.putExtra("Phone",phone)
            intent.putExtra("Email",email)
            intent.putExtra("Password",password)
            intent.putExtra("Country",country)
            // Country is passed on as received, and City becomes the tapped city's title. No city
            // id is forwarded.
            intent.putExtra("City",cic.title)
            startActivity(intent)

        }

        val layoutManager = GridLayoutManager(this, 3,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

    }


    fun setArray(){

        val selectedCities = Constants.selectedCitiesArray

        for(x in 0..selectedCities.length() - 1){
            val jsonObject = selectedCities[x] as JSONObject

            val image = jsonObject.getString("image")
            val id = jsonObject.getString("city_Id")
            val title = jsonObject.getString("city_name")
            // Each city keeps its areas as a JSON array, so the next screen parses only the areas
            // of the city that was picked. A missing key throws JSONException here.
            val areas = jsonObject.getJSONArray("areas")

            array.add(CityImageClass(id,title,image,areas))

        }

        adapter.notifyDataSetChanged()
    }
}
