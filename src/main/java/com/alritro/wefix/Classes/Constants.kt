/*
 * Holds process-wide shared state in a companion object. This covers the base URLs derived from
 * one server address, callbacks that screens register so other screens can trigger reloads or
 * selection, and lists, JSON holders, bitmaps and the Firebase token that are passed between
 * screens. All of it lives as long as the process and is read and written directly, with no
 * copying.
 */
package com.alritro.wefix.Classes

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap

import com.alritro.wefix.DataClasses.InvoiceSelectClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.DataClasses.PreferredProviderClass
import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.DataClasses.QuestionClass

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class Constants {

    companion object {

        /**
         * A JVM system property named "server" overrides the built-in host, and all three base
         * URLs below are built from whichever one is chosen.
         */
        private val server = System.getProperty("server") ?: "https://service.example"

        //Customer
        val url = "$server/v03/"

        //Provider
        val provider = "$server/vp03/"

        //Backend
        val BM_url = "$server/vb03/"

        /**
         * These lateinit callbacks must be assigned by the screen that owns the action before
         * anyone invokes them, or the read throws UninitializedPropertyAccessException.
         */
        lateinit var select:(Int) -> Unit
        lateinit var BM_reloadInvoices:() -> Unit
        lateinit var BM_reloadOrders:() -> Unit
        lateinit var reloadMap:(Double,Double) -> Unit
        lateinit var reload:() -> Unit
        lateinit var reloadInvoice:() -> Unit
        lateinit var reloadOrders:() -> Unit
        /**
         * Unlike the callbacks above this one is nullable, so callers can skip it when no screen
         * has set it.
         */
        var done:(() -> Unit)? = null

        val appURL = "https://play.google.com/store/apps/details?id=com.alritro.wefix"
        val shareURL = "https://service.example"
        val termsURL = "https://service.example/termsandconditions"

        val phone = "+10000000000"

        /**
         * The lists are val, so callers clear and refill the same instances rather than replacing
         * them.
         */
        val questionsArray = arrayListOf<QuestionClass>()

        val areasArray = arrayListOf<ProviderClass>()
        val productsArray = arrayListOf<InvoiceSelectClass>()
        val invoiceBuildingsArray = arrayListOf<ProviderClass>()
        val orderBuildingsArray = arrayListOf<ProviderClass>()

        var selectedCitiesArray = JSONArray()
        var selectedAriasArray = JSONArray()
        var array = JSONArray()
        var jsonObject = JSONObject()

        var selectedProvider: PreferredProviderClass? = null

        /**
         * Reads the stored "Language" preference, builds a fresh Configuration holding only that
         * locale, and applies it to this context's resources.
         */
        fun setLocale(context: Context) {
            val sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val myLang = sharedPreferences.getString("Language","")
            val locale = Locale(myLang)
            val configuration = Configuration()
            configuration.locale = locale
            context.resources.updateConfiguration(
                configuration,
                context.resources.displayMetrics
            )
        }

        val providersArray = arrayListOf<PreferredProviderClass>()

        var firebaseToken = ""

        /**
         * These bitmaps stay in memory until they are set back to null.
         */
        var bitmap1: Bitmap? = null
        var bitmap2: Bitmap? = null
        var bitmap3: Bitmap? = null

        /**
         * A new list is built on every call, so a caller can change it without affecting others;
         * ids are the strings "1" to "4".
         */
        fun getReasons():ArrayList<PickerClass>{
            val reasonsArray = arrayListOf<PickerClass>()
            reasonsArray.add(PickerClass("1","Quote Price is too high"))
            reasonsArray.add(PickerClass("2","Need to schedule it later on"))
            reasonsArray.add(PickerClass("3","Technician not experienced enough"))
            reasonsArray.add(PickerClass("4","Other reasons"))
            return reasonsArray
        }

    }
}
