/*
 * Fetches the location tree from get_locations.php and shows its countries in a three-column grid.
 * request posts the app's language string, requestSuccess parses the reply into array and notifies
 * the adapter, and connectionError handles network failures; both of those paths hide the progress
 * bar. Each country keeps its cities as a raw JSON array. When a country is tapped, that array is
 * written to Constants.selectedCitiesArray for SelectCityActivity, which is started with the
 * registration extras, the country name and the banner path.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.SelectCountryAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.CountryImageClass
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject

class SelectCountryActivity : AppCompatActivity() {

    val array = ArrayList<CountryImageClass>()
    lateinit var adapter :SelectCountryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)

        setContentView(R.layout.activity_select_country)

        val language = getString(R.string.language)
        if(language == "ar") findViewById<ImageView>(R.id.id_back).rotation = 180f

        setViews()
        // This runs after setViews, so the adapter exists by the time the response arrives and
        // requestSuccess notifies it.
        request()
    }

    fun setViews(){

        val userID = intent.getStringExtra("UserID") as String
        val firstName = intent.getStringExtra("FirstName") as String
        val phone = intent.getStringExtra("Phone") as String
        val email = intent.getStringExtra("Email") as String
        val password = intent.getStringExtra("Password") as String

        adapter = SelectCountryAdapter(array) {

            val cic = array[it]

            // This is written before the activity starts, because SelectCityActivity reads it in
            // onCreate.
            Constants.selectedCitiesArray = cic.jsonArray

            val intent = Intent(this,SelectCityActivity::class.java)
            intent.putExtra("UserID",userID)
            intent.putExtra("FirstName",firstName)
            intent.putExtra("Phone",phone)
            intent.putExtra("Email",email)
            intent.putExtra("Password",password)
            intent.putExtra("Country",cic.title)
            // Only the banner path is sent, and SelectCityActivity prefixes it with Constants.url.
            intent.putExtra("Banner",cic.banner)
            startActivity(intent)

        }

        val layoutManager = GridLayoutManager(this, 3,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

    }

    fun request(){
        val url = Constants.url + "get_locations.php"

        // Volley calls these listeners on the main thread, so they can touch views directly. A
        // JSONException from parsing is caught and shown as the exception text, while network
        // failures go to connectionError.
        val stringRequest = object : StringRequest(Request.Method.POST,url, Response.Listener<String> { response ->
            try {
                requestSuccess(response)
            }catch(e: JSONException){
                Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = ProgressBar.GONE
            }

        }, Response.ErrorListener { volleyError ->
            connectionError()
        })
        {
            // These are sent as form fields of the POST body. language is the value of
            // R.string.language, so it follows the resource locale in effect.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                val language = getString(R.string.language)
                params.put("language",language)

                return params
            }

        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)

    }

    fun connectionError(){
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = ProgressBar.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * The reply must be a JSON object with an error field. "0" means message holds the country
     * array; any other value means message is text to show the user.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String){

        val obj = JSONObject(response)

        val error = obj.getString("error")

        if(error == "0"){

            val jsonArray = obj.getJSONArray("message")

            // An empty message array adds nothing and leaves the grid empty. Each element needs
            // image, country_Id, country_name, banner and cities, or JSONException propagates to
            // the catch in request.
            for(x in 0..jsonArray.length() - 1){
                val jsonObject = jsonArray[x] as JSONObject

                val image = jsonObject.getString("image")
                val id = jsonObject.getString("country_Id")
                val title = jsonObject.getString("country_name")
                val banner = jsonObject.getString("banner")
                val cities = jsonObject.getJSONArray("cities")

                array.add(CountryImageClass(id,title,banner,image,cities))
            }

        }else{
            val message = obj.getString("message")
            Toast.makeText(this,message,Toast.LENGTH_LONG).show()
        }

        // This runs on both branches, so the progress bar is hidden even when the server reports
        // an error.
        adapter.notifyDataSetChanged()
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = ProgressBar.GONE
    }
}
