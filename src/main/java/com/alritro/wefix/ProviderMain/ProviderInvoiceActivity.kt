/*
 * Shows the invoice for one order to a provider and submits it to move the order to the quotation
 * stage. onCreate wires the views and hooks, then request posts the order id and requestSuccess
 * fills one list and a running total from the server rows plus any locally chosen products.
 * getProducts fills the shared productsArray catalogue only when it is empty, so counts chosen
 * earlier survive between openings. The shared reloadInvoice and done hooks both point at reload,
 * which clears and refetches. save posts only products with a positive count; on success it clears
 * the catalogue, fires the reload and reloadOrders hooks and closes the screen.
 */
package com.alritro.wefix.ProviderMain

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.InvoiceAdapter
import com.alritro.wefix.Classes.Constants.Companion.done
import com.alritro.wefix.Classes.Constants.Companion.productsArray
import com.alritro.wefix.Classes.Constants.Companion.provider
import com.alritro.wefix.Classes.Constants.Companion.reload
import com.alritro.wefix.Classes.Constants.Companion.reloadInvoice
import com.alritro.wefix.Classes.Constants.Companion.reloadOrders
import com.alritro.wefix.Classes.Constants.Companion.setLocale
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.InvoiceClass
import com.alritro.wefix.DataClasses.InvoiceSelectClass
import com.alritro.wefix.R
import kotlinx.android.synthetic.main.activity_provider_invoice.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProviderInvoiceActivity : AppCompatActivity() {

    lateinit var adapter: InvoiceAdapter
    lateinit var id : String
    /**
     * Holds both InvoiceClass rows from the server and InvoiceSelectClass catalogue items, which
     * is why it is typed as Any; the adapter renders this same list, so changes must be followed
     * by a notify call.
     */
    val array = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLocale(this)
        setContentView(R.layout.activity_provider_invoice)

        // The back arrow is flipped for the Arabic layout direction.
        if(getString(R.string.language) == "ar")
            id_back.rotation = 180F

        setViews()
        request()
        // The product catalogue lives in shared state and is fetched when empty; later openings
        // reuse it along with any counts already chosen.
        if(productsArray.isEmpty())
            getProducts()
    }

    fun setViews(){
        // These are shared hooks stored in Constants, so any code that invokes them refreshes this
        // screen's invoice.
        reloadInvoice = {reload()}
        done = {reload()}
        // The order id extra is required; the !! throws if the screen is started without it.
        id = intent.getStringExtra("ID")!!
        id_back.setOnClickListener {
            finish()
        }
        id_select.setOnClickListener {
            startActivity(Intent(this, ProviderInvoiceSelectActivity::class.java))
        }
        id_add.setOnClickListener {
            val intent = Intent(this, ProviderInvoiceAddActivity::class.java)
            intent.putExtra("ID", id)
            startActivity(intent)
        }
        id_save.setOnClickListener {
            // The button is hidden while the request runs so it can't be tapped twice;
            // saveSuccess, saveError and the JSON failure branch each restore it.
            id_save_progress_bar.visibility = View.VISIBLE
            id_save.visibility = View.GONE
            save()
        }
        adapter = InvoiceAdapter(array, this) {reload()}
        id_recycler_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        id_recycler_view.adapter = adapter
    }

    fun reload(){
        // requestSuccess appends to the list rather than replacing it, so without this clear every
        // reload would duplicate the rows and inflate the total.
        array.clear()
        adapter.total = 0.0
        adapter.notifyDataSetChanged()
        id_progress_bar.visibility = View.VISIBLE
        request()
    }

    fun request(){
        // When no token is stored this falls back to an empty string, which is then sent as the
        // Authorization header.
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            .getString("Token", "")
        val url = provider + "order_invoice.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                requestSuccess(response)
            }
            catch (error: JSONException){
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        },
            Response.ErrorListener {
                connectionError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }
            override fun getParams(): MutableMap<String, String>{
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun connectionError(){
        System.out.println("Error2")
        id_progress_bar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String){
        // Any response other than "0" under "error" is treated as a failure, and its message is
        // shown as a toast.
        val jsonObject = JSONObject(response)
        if (jsonObject.getString("error") == "0") {
            val messageArray = jsonObject.getJSONArray("message")
            adapter.total = 0.0
            // Each server row adds quantity times unit price: quantity "2" and unit_price "7.5"
            // give 15.0, stored as the text "15.0". An empty message array makes 0..-1 an empty
            // range, so nothing is added.
            for(index in 0..messageArray.length()-1){
                val product = messageArray[index] as JSONObject
                val id = product.getString("Id")
                val count = product.getString("quantity")
                val price = product.getString("unit_price")
                val description = product.getString("description")
                val countDouble = count.toDouble()
                var priceDouble = price.toDouble()
                priceDouble *= countDouble
                adapter.total += priceDouble
                array.add(InvoiceClass(id, description, count, price, priceDouble.toString()))
            }
            // Catalogue items with a positive count are appended after the server rows: price 3.0
            // with count 4 adds 12.0, bringing the example total to 27.0. Items still at count 0
            // are skipped.
            for(index in productsArray.indices){
                val item = productsArray[index]
                if(item.count > 0){
                    adapter.total += item.price * item.count
                    array.add(item)
                }
            }
        }
        else{
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // The notify and hiding the progress bar run on the error branch too, so the list redraws
        // after a server-side refusal.
        adapter.notifyDataSetChanged()
        id_progress_bar.visibility = View.GONE
    }

    fun getProducts(){
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            .getString("Token", "")
        val url = provider + "get_products.php"
        // This request and the invoice request run independently; if the catalogue arrives later,
        // its counts are all 0, so requestSuccess would have added nothing from it anyway.
        val request = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                productsSuccess(response)
            }
            catch (error: JSONException){
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        },
            Response.ErrorListener {
                productsError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }
            override fun getParams(): MutableMap<String, String>{
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun productsError(){
        System.out.println("Error2")
        id_progress_bar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun productsSuccess(response: String){
        val jsonObject = JSONObject(response)
        if (jsonObject.getString("error") == "0") {
            val messageArray = jsonObject.getJSONArray("message")
            // The catalogue is appended, not replaced, which is why onCreate only calls this when
            // productsArray is empty.
            for(index in 0..messageArray.length()-1){
                val product = messageArray[index] as JSONObject
                val id = product.getString("Id")
                val name = product.getString("name")
                val code = product.getString("code")
                val description = product.getString("description")
                val type = product.getString("type")
                val price = product.getString("price").toDouble()
                // Every product starts with a count of 0, so it stays out of the invoice and out
                // of the save payload until its count is raised.
                productsArray.add(InvoiceSelectClass(id, name, code, description, type, price, 0))
            }
        }
        else{
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // The progress bar is shared with the invoice request, so this can hide it while that
        // request is still running.
        id_progress_bar.visibility = View.GONE
    }

    fun save(){
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            .getString("Token", "")
        val url = provider + "update_stage.php"
        // Only products with a positive count are sent, as a JSON array of objects holding
        // product_Id and quantity. For example, a product with count 4 becomes one object with
        // quantity 4, and an empty selection sends "[]".
        val productsArrayJson = JSONArray()
        for(index in productsArray.indices){
            val item = productsArray[index]
            if(item.count > 0){
                val jsonItem = JSONObject()
                jsonItem.put("product_Id", item.id)
                jsonItem.put("quantity", item.count)
                productsArrayJson.put(jsonItem)
            }
        }
        val request = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                saveSuccess(response)
            }
            catch (error: JSONException){
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                id_save_progress_bar.visibility = View.GONE
                id_save.visibility = View.VISIBLE
            }
        },
            Response.ErrorListener {
                saveError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }
            override fun getParams(): MutableMap<String, String>{
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["Id"] = id
                // The stage value is sent as the fixed string "Quotation"; the server rows already
                // on the invoice are not resent, only the id and the chosen products.
                params["stage"] = "Quotation"
                params["products"] = productsArrayJson.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun saveError(){
        System.out.println("Error2")
        id_save_progress_bar.visibility = View.GONE
        id_save.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun saveSuccess(response: String){
        val jsonObject = JSONObject(response)
        if (jsonObject.getString("error") == "0") {
            // Clearing the shared catalogue drops every chosen count and forces the next opening
            // of this screen to fetch the products again.
            productsArray.clear()
            // This calls the imported reload hook property, not this class's reload method,
            // because a bare reference to a member function would need the :: form.
            reload.invoke()
            reloadOrders.invoke()
            finish()
        }
        else{
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // These run on both branches, so after a refusal the save button comes back; after a
        // success the screen is already finishing.
        id_save_progress_bar.visibility = View.GONE
        id_save.visibility = View.VISIBLE
    }
}
