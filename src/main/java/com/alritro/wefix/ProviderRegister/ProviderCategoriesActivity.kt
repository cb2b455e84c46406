/*
 * Builds a searchable, multi-select list of categories from Constants.array and submits the whole
 * provider sign-up as one multipart POST. The personal fields come from this activity's intent
 * extras, the areas from Constants.areasArray, the categories from allArray and the optional photo
 * from Constants.bitmap1. When the server reports success, ProviderConfirmActivity opens with the
 * server's message. Otherwise the message is shown in a toast. Every outcome hides the spinner and
 * shows the sign-up button again.
 */
package com.alritro.wefix.ProviderRegister

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.Adapters.ProviderAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.FileDataPart
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Classes.VolleyFileUploadRequest
import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.R

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ProviderCategoriesActivity: AppCompatActivity() {

    /**
     * Full category list, built once. request() reads the selections from this list.
     */
    val allArray = ArrayList<ProviderClass>()
    /**
     * Visible subset bound to the adapter. It holds the same ProviderClass objects as allArray, so
     * a toggle made while a filter is active also shows up in allArray.
     */
    val categoriesArray = ArrayList<ProviderClass>()
    lateinit var adapter:ProviderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_categories)

        val lang = getString(R.string.language)
        if (lang == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }

        setViews()
        setButtons()
    }

    fun setViews(){

        // Each entry must be a JSONObject with string fields Id and name, or the cast or getString
        // throws. Every category starts unselected.
        for (subScript in 0 until Constants.array.length() ) {

            val json = Constants.array[subScript] as JSONObject

            val Id = json.getString("Id")
            val name = json.getString("name")

            allArray.add(ProviderClass(Id, name, false))
        }

        for (subScript in 0 until allArray.size ) {
            val category = allArray[subScript]

            categoriesArray.add(category)
        }

        adapter = ProviderAdapter(categoriesArray) { position ->

            categoriesArray[position].isSelected = !categoriesArray[position].isSelected
            adapter.notifyDataSetChanged()
        }
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).setLayoutManager(manager)
        findViewById<RecyclerView>(R.id.id_recycler_view).setAdapter(adapter)
    }

    fun setButtons(){

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.id_sign_up).setOnClickListener {
            // Hides the button while the request runs so it can't be sent twice. The success path
            // and both failure paths restore it.
            findViewById<TextView>(R.id.id_sign_up).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            request()
        }
        findViewById<EditText>(R.id.id_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Rebuilds the visible list on every keystroke. Empty text brings back all
                // categories. Otherwise a case-insensitive substring match on the title decides,
                // so typing "plu" keeps a title like "Plumbing".
                categoriesArray.clear()

                if (s!!.length == 0) {

                    for (subScript in 0 until allArray.size ) {
                        val category = allArray[subScript]

                        categoriesArray.add(category)
                    }
                } else {
                    for (subScript in 0 until allArray.size ) {
                        val category = allArray[subScript]

                        if (category.title.lowercase().contains(s.toString().lowercase())) {
                            categoriesArray.add(category)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }
        })
        findViewById<TextView>(R.id.id_terms).setOnClickListener {
            openURL(Constants.termsURL)
        }
    }

    fun request(){

        val url = Constants.url + "sign_up_providers.php"
        val areas = ArrayList<String>()
        val categories = ArrayList<String>()

        // Only the ids of selected items are collected. The areas list is the one toggled in
        // ProviderAreasActivity.
        for (subScript in 0 until Constants.areasArray.size ) {
            val area = Constants.areasArray[subScript]

            if (area.isSelected) {
                areas.add(area.id)
            }
        }
        // Reads allArray instead of categoriesArray, so selections hidden by the current search
        // filter are still sent.
        for (subScript in 0 until allArray.size ) {
            val category = allArray[subScript]

            if (category.isSelected) {
                categories.add(category.id)
            }
        }

        val volleyMultipartRequest: VolleyFileUploadRequest = object : VolleyFileUploadRequest(
            Method.POST,
            url,
            { response->
                try {
                    // The body is decoded as UTF-8 and parsed in requestSuccess. A JSONException
                    // thrown there shows the exception text and restores the button.
                    val resultResponse = String(response.data, Charsets.UTF_8)
                    requestSuccess(resultResponse)

                } catch (e: JSONException) {
                    Toast.makeText(this@ProviderCategoriesActivity, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                }
            },
            {

                // Runs for any Volley error on this request.
                connectionError()
            })
        {

            override fun getParams(): MutableMap<String, String> {

                val params: MutableMap<String, String> = HashMap()
                params["language"] = getString(R.string.language)
                // The starting screen must supply each of these extras, because !! throws if one
                // is missing.
                params["name"] = intent.getStringExtra("FullName")!!
                params["type"] = intent.getStringExtra("TypeID")!!
                params["company_name"] = intent.getStringExtra("CompanyName")!!
                params["number_employee"] = intent.getStringExtra("Employees")!!
                // ArrayList.toString sends the ids as text such as "[3, 7]", or "[]" when nothing
                // is selected.
                params["area_Id"] = areas.toString()
                params["email"] = intent.getStringExtra("Email")!!
                params["phone"] = intent.getStringExtra("Phone")!!
                params["password"] = intent.getStringExtra("Password")!!
                params["category_Id"] = categories.toString()

                return params
            }

            override fun getByteData(): MutableMap<String, FileDataPart> {

                val params: MutableMap<String, FileDataPart> = HashMap()
                // The image part is added only when a bitmap is set. It is JPEG-encoded at quality
                // 90 under the part name "image".
                if (Constants.bitmap1 != null) {

                    val stream = ByteArrayOutputStream()
                    Constants.bitmap1!!.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    val byteData = stream.toByteArray()
                    params["image"] = FileDataPart("image.jpeg", byteData, "jpeg")
                }
                return params
            }
        }
        // The request goes on the queue held by Singleton, and Volley delivers the callbacks above
        // later on the main thread.
        Singleton.getInstance(this).addToRequestQueue(volleyMultipartRequest)
    }

    fun connectionError() {
        System.out.println("Error2")
        findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String){

        val json = JSONObject(response)
        val error = json.getString("error")
        val message = json.getString("message")

        // The server reports success with the string "0" in error. Any other value shows the
        // message and keeps the user on this screen.
        when (error) {
            "0" -> {

                val nextIntent = Intent(this, ProviderConfirmActivity::class.java)
                nextIntent.putExtra("Message", message)
                startActivity(nextIntent)
            }
            else -> {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
        findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    fun openURL(url: String) {

        // If starting the view intent throws, for example because no app can open the link, the
        // exception is swallowed and nothing happens.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: java.lang.Exception) {

        }
    }
}
