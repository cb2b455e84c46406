/*
 * Shows a home screen with a horizontally snapping banner carousel and a three-column category
 * grid, both filled by one POST request to get_category.php. setViews wires the views and adapters
 * and then calls request, whose response requestSuccess parses into bannerArray, allArray and
 * categoriesArray. The adapters hold these same lists, so every change to them is followed by
 * notifyDataSetChanged. allArray keeps every loaded category, while categoriesArray is the subset
 * shown after the search filter. Tapping a category passes through showLoginAlert and
 * showYoufixAlert before OrderFirstActivity opens, and with two or more banners a CountDownTimer
 * advances the carousel until the view is destroyed.
 */
package com.alritro.wefix.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.BannerAdapter
import com.alritro.wefix.Adapters.CategoriesAdapter
import com.alritro.wefix.Classes.CirclePagerIndicatorDecoration
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.CategoryClass
import com.alritro.wefix.Profile.BuildingManagerActivity
import com.alritro.wefix.R
import com.alritro.wefix.SendOrder.OrderFirstActivity

import org.json.JSONException
import org.json.JSONObject

class HomeFragment: Fragment() {
    lateinit var searchEditText: EditText
    lateinit var progressBar: ProgressBar
    lateinit var bannerAdapter: BannerAdapter
    lateinit var categoriesAdapter: CategoriesAdapter
    lateinit var timer: CountDownTimer
    lateinit var bannerRecyclerView: RecyclerView
    /**
     * Runs when the user picks the login button in the login dialog; being lateinit, it must be
     * assigned before that button can be pressed.
     */
    lateinit var close: (() -> Unit)
    val bannerArray = ArrayList<String>()
    val allArray = ArrayList<CategoryClass>()
    val categoriesArray = ArrayList<CategoryClass>()
    /**
     * Position slide last scrolled the banner to; it wraps back to 0 past the last banner.
     */
    var index: Int = 0

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        setViews(view)
        return view
    }

    /**
     * The lists are fields of the fragment, so they are cleared first; otherwise a recreated view
     * would append a second copy of the data. Constants.reload is pointed at this fragment so code
     * elsewhere can trigger a refresh.
     */
    fun setViews(view: View) {
        bannerArray.clear()
        allArray.clear()
        categoriesArray.clear()
        searchEditText = view.findViewById(R.id.id_search)
        progressBar = view.findViewById(R.id.id_progress_bar)
        Constants.reload = { reload() }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // Rebuilds categoriesArray from allArray on every keystroke with a case-insensitive
            // substring match on the title, so typing "pl" keeps "Plumbing"; empty text restores
            // the full list.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                categoriesArray.clear()
                if (p0!!.isEmpty()) {
                    for (cc in allArray) {
                        categoriesArray.add(cc)
                    }
                } else {
                    for (cc in allArray) {
                        if (cc.title.toLowerCase().contains(p0.toString().toLowerCase())) {
                            categoriesArray.add(cc)
                        }
                    }
                }
                categoriesAdapter.notifyDataSetChanged()
            }
        })

        bannerRecyclerView = view.findViewById(R.id.id_banner_recycler_view)
        bannerAdapter = BannerAdapter(bannerArray)
        val categoriesRecyclerView: RecyclerView = view.findViewById(R.id.id_categories_recycler_view)
        // The adapter reports a position in the filtered categoriesArray, so the category is
        // looked up there. It is captured before any dialog, so later typing cannot change which
        // category opens.
        categoriesAdapter = CategoriesAdapter(categoriesArray, requireContext()) { index ->
            val cc = categoriesArray[index]
            showLoginAlert {
                val intent = Intent(context, OrderFirstActivity::class.java)
                intent.putExtra("ID", cc.id)
                intent.putExtra("Title", cc.title)
                intent.putExtra("Manager", cc.manager)
                requireContext().startActivity(intent)
            }
        }

        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val snapHelper = PagerSnapHelper()

        bannerRecyclerView.layoutManager = layoutManager
        bannerRecyclerView.adapter = bannerAdapter
        bannerRecyclerView.addItemDecoration(CirclePagerIndicatorDecoration(requireContext()))
        // Makes each fling settle on exactly one banner, which the indicator decoration and slide
        // rely on.
        snapHelper.attachToRecyclerView(bannerRecyclerView)

        categoriesRecyclerView.layoutManager = GridLayoutManager(context, 3)
        categoriesRecyclerView.adapter = categoriesAdapter

        request()
    }

    fun showLoginAlert(action: () -> Unit) {
        // A missing token reads as the empty default, which is treated as not logged in and shows
        // the login dialog instead of running action.
        val token = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")!!
        if (token.isEmpty()) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(getString(R.string.login_alert))
            alertDialog.setPositiveButton(getString(R.string.menu_login)) { _, _ ->
                close.invoke()
            }
            alertDialog.setNegativeButton(getString(R.string.cancel), null)
            alertDialog.create().show()
        } else {
            showYoufixAlert(action)
        }
    }

    fun showYoufixAlert(action: () -> Unit) {
        // A missing flag defaults to "0", meaning the user is not a building manager. Yes opens
        // BuildingManagerActivity without running action, while Skip runs action.
        val buildingManager = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("BuildingManager", "0")!!
        if (buildingManager == "0") {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(getString(R.string.youfix_alert))
            alertDialog.setPositiveButton(getString(R.string.yes)) { _, _ ->
                val intent = Intent(context, BuildingManagerActivity::class.java)
                requireContext().startActivity(intent)
            }
            alertDialog.setNegativeButton(getString(R.string.skip)) { _, _ ->
                action.invoke()
            }
            alertDialog.create().show()
        } else {
            action.invoke()
        }
    }

    /**
     * requestSuccess appends rather than replaces, so the lists must be emptied first. Notifying
     * the adapters right away clears stale items from the screen while the new request loads.
     */
    fun reload() {
        bannerArray.clear()
        allArray.clear()
        categoriesArray.clear()
        bannerAdapter.notifyDataSetChanged()
        categoriesAdapter.notifyDataSetChanged()
        progressBar.visibility = View.VISIBLE
        request()
    }

    fun request() {
        // Returns quietly when the fragment is detached.
        val context = this.context ?: return
        val token = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")
        val url = Constants.url + "get_category.php"

        // Both callbacks run after the request finishes. A malformed response surfaces as a
        // JSONException shown in a toast, and a network failure goes to connectionError.
        val stringRequest = object: StringRequest(Request.Method.POST, url, { response ->
            try {
                requestSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, { error ->
            connectionError()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                // The language is read from a string resource, so the server receives the locale
                // the app is currently displaying.
                val language = getString(R.string.language)
                map["language"] = language
                return map
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                // The raw token is sent as the Authorization header and is the empty string when
                // no one is logged in.
                map["Authorization"] = token!!
                return map
            }
        }
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * "0" means success, "100" asks the user to update through Constants.appURL, and any other
     * code shows the server's message.
     */
    fun requestSuccess(response: String) {
        val context = context ?: return
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        if (error == "0") {
            val sliders = jsonObject.getJSONArray("sliders")
            val categories = jsonObject.getJSONArray("categories")
            // Each slider object contributes only its image string to bannerArray.
            for (i in 0..sliders.length() - 1) {
                val slider = sliders.get(i) as JSONObject
                val image = slider.getString("image")
                bannerArray.add(image)
            }

            // Every parsed category goes into both lists, so the full set is searchable and the
            // filter starts out empty.
            for (i in 0..categories.length() - 1) {
                val category = categories.get(i) as JSONObject
                val id = category.getString("Id")
                val name = category.getString("name")
                val manager = category.getString("building_manger")
                val image = category.getString("image")
                val cc = CategoryClass(id, name, manager, image)
                allArray.add(cc)
                categoriesArray.add(cc)
            }

            bannerAdapter.notifyDataSetChanged()
            categoriesAdapter.notifyDataSetChanged()

            // Auto-sliding only starts with two or more banners, since one banner has nothing to
            // advance to.
            if (bannerArray.size > 1) {
                start()
            }
        } else {
            if (error == "100") {
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle(getString(R.string.update_alert))
                alertDialog.setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.appURL))
                    try {
                        // Any exception is swallowed, for example when no installed app can open
                        // the URL, so the dialog just closes.
                        startActivity(intent)
                    } catch (_: Exception) {}
                }
                alertDialog.create().show()
            } else {
                val message = jsonObject.getString("message")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
        progressBar.visibility = View.GONE
    }

    // Advances the banner every 5 seconds
    fun start() {
        // A previous timer is cancelled so repeated reloads don't stack several timers that each
        // advance the banner.
        if (::timer.isInitialized) timer.cancel()
        // With 1,000,000 ms in total and a 5,000 ms interval, the timer ticks about 200 times,
        // roughly 16.7 minutes. After that the empty onFinish stops the sliding.
        timer = object: CountDownTimer(1000000, 5000) {
            override fun onFinish() {}

            override fun onTick(p0: Long) {
                slide()
            }
        }

        timer.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticks so slide is not called on the RecyclerView of a destroyed view.
        if (::timer.isInitialized) timer.cancel()
    }

    fun slide() {
        index += 1
        // With 3 banners, index 2 becomes 3, resets to 0, and the carousel scrolls back to the
        // first banner.
        if (index >= bannerArray.size) {
            index = 0
        }

        bannerRecyclerView.smoothScrollToPosition(index)
    }
}
