/*
 * A rating fragment lets the user pick one to five stars and posts that rating, together with an
 * order ID and a provider ID, to the server through Volley. onCreateView inflates the layout and
 * setViews wires the star, background and submit listeners. rate() updates the star overlays and
 * stores the chosen value in the shared rate field, which submit() later reads into the POST
 * parameters. The response goes to submitSuccess, or to submitError on a network error. The host
 * must assign close, orderID and providerID before the user taps the background or submits.
 */
package com.alritro.wefix.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject

class RateFragment : Fragment() {

    lateinit var close: () -> (Unit) //invoked to close the fragment, e.g. after rating successfully

    /**
     * Zero means no star is chosen yet, and the submit listener refuses to send while it stays
     * zero.
     */
    var rate: Int = 0
    /**
     * Holds the star overlays in order, so index i covers star i+1.
     */
    var starsArray: ArrayList<ImageView> = arrayListOf()
    /**
     * Sent as order_Id and provider_Id, and stays empty unless the caller sets them.
     */
    var orderID: String = ""
    var providerID: String = ""

    lateinit var submit: TextView
    lateinit var progressBar: ProgressBar

    companion object {
        fun newInstance(): RateFragment {
            return RateFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_rate, container, false)
        setViews(rootView)
        return rootView
    }

    fun setViews(rootView: View) {

        val relativeLayout: RelativeLayout = rootView.findViewById(R.id.id_relative_layout)
        // Tapping the background calls close, which throws if the host has not assigned it yet.
        relativeLayout.setOnClickListener { close() }

        // Clearing first keeps the list at exactly five entries if the view is created again.
        starsArray.clear()
        starsArray.add(rootView.findViewById(R.id.id_star_1))
        starsArray.add(rootView.findViewById(R.id.id_star_2))
        starsArray.add(rootView.findViewById(R.id.id_star_3))
        starsArray.add(rootView.findViewById(R.id.id_star_4))
        starsArray.add(rootView.findViewById(R.id.id_star_5))

        val rate1: ImageView = rootView.findViewById(R.id.id_rate1)
        val rate2: ImageView = rootView.findViewById(R.id.id_rate2)
        val rate3: ImageView = rootView.findViewById(R.id.id_rate3)
        val rate4: ImageView = rootView.findViewById(R.id.id_rate4)
        val rate5: ImageView = rootView.findViewById(R.id.id_rate5)

        rate1.setOnClickListener { rate(1) }
        rate2.setOnClickListener { rate(2) }
        rate3.setOnClickListener { rate(3) }
        rate4.setOnClickListener { rate(4) }
        rate5.setOnClickListener { rate(5) }

        submit = rootView.findViewById(R.id.id_submit)
        progressBar = rootView.findViewById(R.id.id_progress_bar)

        submit.setOnClickListener {
            if(rate==0){
                Toast.makeText(context,getString(R.string.rate_alert),Toast.LENGTH_LONG).show()
            }else{
                // Hiding the button while the request is in flight stops a second tap, and the
                // response handlers show it again.
                submit.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                submit()
            }
        }
    }

    fun rate(rate: Int) {
        // the first `rate` star overlays are hidden, the rest shown
        for (i in 0..(starsArray.size - 1)) {
            // For example, rate(3) hides indices 0, 1 and 2 and shows indices 3 and 4.
            if (i < rate) {
                starsArray[i].visibility = View.GONE
            } else {
                starsArray[i].visibility = View.VISIBLE
            }
        }
        this.rate=rate
    }

    fun submit() {
        val context = context ?: return
        val preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // If no token is stored, an empty string is used and the Authorization header is still
        // sent.
        val token = preferences.getString("Token","")
        val url = Constants.url+ "add_rate.php"

        val stringRequest: StringRequest = object: StringRequest(Request.Method.POST, url, Response.Listener { response ->
            try {
                submitSuccess(response)
            } catch (e: JSONException) {
                // JSON parse failures from submitSuccess land here, so the button is restored in
                // this branch as well.
                Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
                submit.visibility = View.VISIBLE
            }
        }, Response.ErrorListener {
            submitError()
        }) {
            override fun getHeaders():  MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }
            // Volley calls this when it builds the body, so it sends the values of rate and the
            // IDs at that moment.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = orderID
                params["provider_Id"] = providerID
                params["rate"] = rate.toString()
                return params
            }
        }
        // The request goes onto the shared request queue, and Volley delivers its callbacks on the
        // main thread.
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    fun submitError(){
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        submit.visibility = View.VISIBLE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun submitSuccess(response: String) {
        val context = context ?: return
        // A malformed body or a missing "error" or "message" key throws JSONException, which is
        // caught by the listener in submit.
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        // The server signals success with the string "0", and any other value shows the server's
        // message instead of closing.
        if (error == "0") {
            close()
        }else{
            val message = jsonObject.getString("message")
            Toast.makeText(context,message,Toast.LENGTH_LONG).show()
        }
        progressBar.visibility = View.GONE
        submit.visibility = View.VISIBLE
    }

}
