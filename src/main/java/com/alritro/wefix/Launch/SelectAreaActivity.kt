/*
 * Shows the areas of the chosen city as a three-column grid and, when one is tapped, opens
 * SecondRegisterActivity with the registration extras it received plus the area's id and name. The
 * areas come from Constants.selectedAriasArray, which SelectCityActivity sets before starting this
 * screen. onCreate builds the adapter in setViews and only then fills the list in setArray.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alritro.wefix.Adapters.SelectAreaAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.AreaClass
import com.alritro.wefix.R
import org.json.JSONObject

class SelectAreaActivity : AppCompatActivity() {

    /**
     * setArray fills this list, and the tap position passed to the adapter callback indexes into
     * it.
     */
    val array = ArrayList<AreaClass>()
    lateinit var adapter :SelectAreaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)

        setContentView(R.layout.activity_select_area)

        val language = getString(R.string.language)
        if(language == "ar") findViewById<ImageView>(R.id.id_back).rotation = 180f

        // setViews must run first, because setArray calls notifyDataSetChanged on the lateinit
        // adapter and would otherwise throw UninitializedPropertyAccessException.
        setViews()
        setArray()
    }

    fun setViews(){

        // Each extra must be present, because getStringExtra returns null for a missing key and
        // the cast to String then throws.
        val userID = intent.getStringExtra("UserID") as String
        val firstName = intent.getStringExtra("FirstName") as String
        val phone = intent.getStringExtra("Phone") as String
        val email = intent.getStringExtra("Email") as String
        val password = intent.getStringExtra("Password") as String
        val country = intent.getStringExtra("Country") as String
        val city = intent.getStringExtra("City") as String

        adapter = SelectAreaAdapter(array) {

            val ac = array[it]

            val intent = Intent(this, SecondRegisterActivity::class.java)
            intent.putExtra("UserID", userID)
            intent.putExtra("FirstName", firstName)
            intent.putExtra("Phone", phone)
            intent.putExtra("Email", email)
            intent.putExtra("Password", password)
            intent.putExtra("Country", country)
            intent.putExtra("City", city)
            intent.putExtra("AreaID", ac.id)
            intent.putExtra("Area", ac.title)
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

        val selectedArias = Constants.selectedAriasArray

        // An empty array gives the range 0..-1, so no rows are added. Each element needs image,
        // area_Id and area_name, or getString throws JSONException.
        for(x in 0..selectedArias.length() - 1){
            val jsonObject = selectedArias[x] as JSONObject

            val image = jsonObject.getString("image")
            val id = jsonObject.getString("area_Id")
            val title = jsonObject.getString("area_name")

            array.add(AreaClass(id,title,image))
        }

        adapter.notifyDataSetChanged()
    }
}
