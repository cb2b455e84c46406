/*
 * Collects a service provider's sign-up details on one screen and passes them on to
 * ProviderCategoriesActivity. On creation it adds a hidden PickerFragment and wires the field
 * listeners. It then posts to get_locations.php, and the response fills countriesArray and reveals
 * the next button. The type, country, city and dialing-code fields all reuse that single picker:
 * each one clears its array, swaps its select callback and shows it, while isOpen tracks whether
 * it is visible. Areas are chosen in ProviderAreasActivity through the shared Constants.areasArray
 * and Constants.done. On next, the inputs are checked, categories are fetched into Constants.array
 * once if it is empty, and start() sends the values as extras.
 */
package com.alritro.wefix.ProviderRegister

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.CountryClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max

class ProviderRegisterActivity : AppCompatActivity() {

    /**
     * True while the picker is shown, so a back press hides the picker instead of closing the
     * screen.
     */
    var isOpen = false
    val fragmentManager2 = supportFragmentManager
    /**
     * One picker instance serves every selector, so its select callback belongs to whichever field
     * was tapped last.
     */
    val pickerFragment = PickerFragment.newInstance()
    val countriesArray = arrayListOf<CountryClass>()
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    val GALLERY_RESULT = 1
    val CAMERA_RESULT = 2
    var citiesArray = JSONArray()
    /**
     * Default dialing code until the user picks another; start() prefixes it to the phone number.
     */
    var countryCode = "+968"
    /**
     * Stays empty until a type is picked, and an empty value blocks the next button; the picker
     * offers "0" and "1" as its ids.
     */
    var typeID = ""

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isOpen) {
            isOpen = false
            fragmentManager2.beginTransaction().hide(pickerFragment).commit()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        // The locale is set before setContentView so the inflated layout and getString use the
        // chosen language.
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_register)
        if (getString(R.string.language) == "ar")
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        // The fragment must be added before any button can show it; the locations request runs
        // last, and next stays hidden until it answers.
        setFragments()
        setButtons()
        request()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The resultCode is not checked here, and a null data leaves everything unchanged. The
        // picked image is scaled so its longer side is 400 px and kept in Constants.bitmap1.
        // imageURI is set because the next check requires it.
        if (requestCode == GALLERY_RESULT) {
            if (data != null) {
                Constants.bitmap1 = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                Constants.bitmap1 = resize(Constants.bitmap1!!, 400)
                findViewById<ImageView>(R.id.id_image_view).setImageBitmap(Constants.bitmap1)
                imageURI = data.data
            }
        } else if (requestCode == CAMERA_RESULT) {
            // The camera wrote into the MediaStore entry reserved in takePhotoFromCamera, so the
            // bitmap is read back from imageURI.
            if (resultCode == RESULT_OK) {
                Constants.bitmap1 = MediaStore.Images.Media.getBitmap(contentResolver, imageURI)
                Constants.bitmap1 = resize(Constants.bitmap1!!, 400)
                findViewById<ImageView>(R.id.id_image_view).setImageBitmap(Constants.bitmap1)
            } else {
                // On cancel, the reserved empty entry is deleted. imageURI is cleared only when no
                // image was loaded before, so an earlier pick still passes the next check.
                imageURI?.let { contentResolver.delete(it, null, null) }
                if (Constants.bitmap1 == null) imageURI = null
            }
        }
    }

    fun setFragments() {
        // The picker's own close action does the same as a back press: it resets isOpen and hides
        // the fragment.
        pickerFragment.close = {
            isOpen = false
            fragmentManager2.beginTransaction().hide(pickerFragment).commit()
        }
        // The fragment is added once and hidden at once; after that it is only shown and hidden,
        // never added again.
        fragmentManager2.beginTransaction().add(R.id.id_container_provider, pickerFragment).hide(pickerFragment).commit()
    }

    fun setButtons() {
        // Clears the shared bitmap, so an image from an earlier use of Constants cannot count for
        // this screen.
        Constants.bitmap1 = null
        // The company fields wait for a type, city and area wait for a country and city, and next
        // waits for the locations to load.
        findViewById<RelativeLayout>(R.id.id_company_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_employees_layout).visibility = View.GONE
        findViewById<TextView>(R.id.id_next).visibility = View.GONE
        findViewById<TextView>(R.id.id_city).visibility = View.GONE
        findViewById<TextView>(R.id.id_area).visibility = View.GONE

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.id_image_view).setOnClickListener {
            setPermission()
        }

        findViewById<TextView>(R.id.id_type).setOnClickListener {
            // The select callback gets an index into the picker array. Type "0" hides the company
            // fields and empties them, so start() sends empty strings for them.
            pickerFragment.select = {
                val pc = pickerFragment.array[it]
                typeID = pc.id
                findViewById<TextView>(R.id.id_type).text = pc.title
                findViewById<TextView>(R.id.id_type).setTextColor(getColor(R.color.black))
                if (pc.id == "0") {
                    findViewById<RelativeLayout>(R.id.id_company_layout).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.id_employees_layout).visibility = View.GONE
                    findViewById<EditText>(R.id.id_company_name).setText("")
                    findViewById<EditText>(R.id.id_employees).setText("")
                } else {
                    findViewById<RelativeLayout>(R.id.id_company_layout).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.id_employees_layout).visibility = View.VISIBLE
                }
            }
            // The array is shared by every selector, so it is cleared before this field's options
            // are added.
            pickerFragment.array.clear()
            pickerFragment.array.add(PickerClass("0", getString(R.string.individual)))
            pickerFragment.array.add(PickerClass("1", getString(R.string.company)))
            isOpen = true
            // Notifying after the refill makes the list show the new entries before the fragment
            // appears.
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager2.beginTransaction().show(pickerFragment).commit()
        }

        findViewById<TextView>(R.id.id_country).setOnClickListener {
            // Picking a country resets the city prompt, hides the area field and loads that
            // country's cities. Areas are cleared so ones from another country cannot pass the
            // next check.
            pickerFragment.select = {
                val cc = countriesArray[it]
                findViewById<TextView>(R.id.id_country).text = cc.title
                findViewById<TextView>(R.id.id_country).setTextColor(getColor(R.color.black))
                findViewById<TextView>(R.id.id_city).text = getString(R.string.select_a_city)
                findViewById<TextView>(R.id.id_city).setTextColor(getColor(R.color.dark_gray))
                findViewById<TextView>(R.id.id_city).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_area).visibility = View.GONE
                citiesArray = cc.jsonArray
                Constants.areasArray.clear()
            }
            pickerFragment.array.clear()
            // The picker rows keep countriesArray's order, which lets the select callback index
            // countriesArray directly.
            countriesArray.forEach {
                pickerFragment.array.add(PickerClass(it.id, it.title))
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager2.beginTransaction().show(pickerFragment).commit()
        }

        findViewById<TextView>(R.id.id_city).setOnClickListener {
            pickerFragment.array.clear()
            // Each city object must have city_Id and city_name, or getString throws a
            // JSONException that is not caught here.
            for (i in 0 until citiesArray.length()) {
                val jsonObject = citiesArray[i] as JSONObject
                pickerFragment.array.add(PickerClass(jsonObject.getString("city_Id"), jsonObject.getString("city_name")))
            }
            // Picking a city rebuilds Constants.areasArray from its "areas" list, with every area
            // unselected, ready for ProviderAreasActivity.
            pickerFragment.select = {
                val jsonObject = citiesArray[it] as JSONObject
                findViewById<TextView>(R.id.id_city).text = jsonObject.getString("city_name")
                findViewById<TextView>(R.id.id_city).setTextColor(getColor(R.color.black))
                findViewById<TextView>(R.id.id_area).text = getString(R.string.select_your_areas)
                findViewById<TextView>(R.id.id_area).setTextColor(getColor(R.color.dark_gray))
                findViewById<TextView>(R.id.id_area).visibility = View.VISIBLE
                Constants.areasArray.clear()
                val jsonArray = jsonObject.getJSONArray("areas")
                for (i2 in 0 until jsonArray.length()) {
                    val area = jsonArray[i2] as JSONObject
                    Constants.areasArray.add(ProviderClass(area.getString("area_Id"), area.getString("area_name"), false))
                }
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager2.beginTransaction().show(pickerFragment).commit()
        }

        findViewById<TextView>(R.id.id_area).setOnClickListener {
            // Constants.done is set before ProviderAreasActivity starts. When it runs, it joins
            // the selected titles with " - ": if A and C of A, B, C are selected, the label
            // becomes "A - C". With none selected, the grey prompt comes back.
            Constants.done = {
                var text = ""
                Constants.areasArray.forEach {
                    if (it.isSelected) {
                        if (text.isEmpty())
                            text += it.title
                        else
                            text += " - ${it.title}"
                    }
                }
                if (text.isEmpty()) {
                    findViewById<TextView>(R.id.id_area).text = getString(R.string.select_your_areas)
                    findViewById<TextView>(R.id.id_area).setTextColor(getColor(R.color.dark_gray))
                } else {
                    findViewById<TextView>(R.id.id_area).text = text
                    findViewById<TextView>(R.id.id_area).setTextColor(getColor(R.color.black))
                }
            }
            startActivity(Intent(this, ProviderAreasActivity::class.java))
        }

        findViewById<TextView>(R.id.id_country_code).setOnClickListener {
            // The picker id is the dialing code itself, so it is both stored and shown.
            pickerFragment.select = {
                val pc = pickerFragment.array[it]
                countryCode = pc.id
                findViewById<TextView>(R.id.id_country_code).text = countryCode
            }
            pickerFragment.array.clear()
            // Each id is a dialing code and each title is the country it belongs to.
            pickerFragment.array.add(PickerClass("+973", "Bahrain"))
            pickerFragment.array.add(PickerClass("+965", "Kuwait"))
            pickerFragment.array.add(PickerClass("+961", "Lebanon"))
            pickerFragment.array.add(PickerClass("+968", "Oman"))
            pickerFragment.array.add(PickerClass("+974", "Qatar"))
            pickerFragment.array.add(PickerClass("+966", "Saudi Arabia"))
            pickerFragment.array.add(PickerClass("+971", "United Arab Emirates"))
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager2.beginTransaction().show(pickerFragment).commit()
        }

        findViewById<TextView>(R.id.id_next).setOnClickListener {
            val fullName = findViewById<EditText>(R.id.id_full_name).text.toString()
            val email = findViewById<EditText>(R.id.id_email).text.toString()
            val phone = findViewById<EditText>(R.id.id_phone_number).text.toString()
            val password = findViewById<EditText>(R.id.id_password).text.toString()
            val confirmPassword = findViewById<EditText>(R.id.id_confirm_password).text.toString()

            // The image, every text field and a type are all required. After that come, in order,
            // the area check, the password match and, for type "1" only, the company fields.
            if (imageURI != null && fullName.isNotEmpty() && email.isNotEmpty() && phone.isNotEmpty() && password.isNotEmpty()
                && confirmPassword.isNotEmpty() && typeID.isNotEmpty()) {

                // At least one area in Constants.areasArray must be marked selected.
                if (Constants.areasArray.filter { it.isSelected }.isEmpty()) {
                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                if (password != confirmPassword) {
                    Toast.makeText(this, getString(R.string.both_alert), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                if (typeID == "1") {
                    val companyName = findViewById<EditText>(R.id.id_company_name).text.toString()
                    val employees = findViewById<EditText>(R.id.id_employees).text.toString()
                    if (companyName.isNotEmpty() && employees.isNotEmpty()) {
                        ready()
                    } else {
                        Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                    }
                } else {
                    ready()
                }

            } else {
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun setPermission() {
        // The dialog opens only when storage read, storage write and camera permissions are all
        // granted; otherwise the three are requested with code 100.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            showPictureDialog()
        else
            requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA), 100)
    }

    fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_option))
        val options = arrayOf(getString(R.string.gallery), getString(R.string.camera))
        pictureDialog.setNegativeButton(getString(R.string.cancel), null)
        // The which index follows the options order: 0 is gallery and 1 is camera.
        pictureDialog.setItems(options) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY_RESULT)
    }

    var imageURI: Uri? = null
    fun takePhotoFromCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Image")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera")
        // Inserts an empty MediaStore entry so the camera writes its full-size image there through
        // EXTRA_OUTPUT. The URI is kept for onActivityResult, and !! throws if insert returns
        // null.
        imageURI = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI)
        startActivityForResult(cameraIntent, CAMERA_RESULT)
    }

    /**
     * Scales the bitmap so its longer side equals amount and keeps the aspect ratio. For 4000x3000
     * and 400, maxSize is 4000, giving 4000*400/4000=400 by 3000*400/4000=300. Integer division
     * rounds down, smaller images get scaled up, and false turns off filtering.
     */
    fun resize(bitmap: Bitmap, amount: Int): Bitmap {
        val maxSize = max(bitmap.width, bitmap.height)
        val outWidth = bitmap.width * amount / maxSize
        val outHeight = bitmap.height * amount / maxSize
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false)
    }

    fun ready() {
        // Categories are fetched only while Constants.array is empty; after that they are reused
        // and start() runs at once. Hiding next during the request stops repeated taps.
        if (Constants.array.length() == 0) {
            findViewById<TextView>(R.id.id_next).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            next()
        } else {
            start()
        }
    }

    fun request() {
        val url = Constants.url + "get_locations.php"

        // Volley calls these listeners on the main thread, so they can update views directly. A
        // JSONException while parsing is shown as a toast.
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener {
            try {
                requestSuccess(it)
            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener {
            connectionError()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                // The language field lets the server send its names in the app's language.
                map["language"] = getString(R.string.language)
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // An "error" value of "0" means success. "message" then holds the countries, each with its
        // cities array, which is kept in CountryClass for the city picker. Either way, the
        // progress bar is hidden and next is shown.
        if (jsonObject.getString("error") == "0") {
            val jsonArray = jsonObject.getJSONArray("message")
            for (i in 0 until jsonArray.length()) {
                val country = jsonArray[i] as JSONObject
                // Entries are appended, and request() runs only once, from onCreate.
                countriesArray.add(
                    CountryClass(country.getString("country_Id"), country.getString("country_name"), country.getJSONArray("cities"))
                )
            }
        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
    }

    fun next() {
        val url = Constants.url + "get_category_for_providers.php"

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener {
            try {
                nextSuccess(it)
            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                // Restores the button after a parse failure so the user can try again.
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
            }
        }, Response.ErrorListener {
            nextError()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map["language"] = getString(R.string.language)
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun nextError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun nextSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // Storing the categories in Constants.array lets later ready() calls skip this request.
        if (jsonObject.getString("error") == "0") {
            val jsonArray = jsonObject.getJSONArray("categories")
            Constants.array = jsonArray
            start()
        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // The button is restored after start() so it still works when the user comes back to this
        // screen.
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    /**
     * Values are read from the fields when this runs. The phone is prefixed with countryCode, so
     * "+968" and "12345678" give "+96812345678". The image is not sent as an extra: it stays in
     * Constants.bitmap1, and the areas stay in Constants.areasArray.
     */
    fun start() {
        val intent = Intent(this, ProviderCategoriesActivity::class.java)
        intent.putExtra("FullName", findViewById<EditText>(R.id.id_full_name).text.toString())
        intent.putExtra("TypeID", typeID)
        intent.putExtra("CompanyName", findViewById<EditText>(R.id.id_company_name).text.toString())
        intent.putExtra("Employees", findViewById<EditText>(R.id.id_employees).text.toString())
        intent.putExtra("Email", findViewById<EditText>(R.id.id_email).text.toString())
        intent.putExtra("Phone", "$countryCode${findViewById<EditText>(R.id.id_phone_number).text}")
        intent.putExtra("Password", findViewById<EditText>(R.id.id_password).text.toString())
        startActivity(intent)
    }

}
