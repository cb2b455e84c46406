/*
 * Lets the user pick a payment method and passes it to OrderConfirmActivity, together with every
 * order detail received from the previous step. next() reads the fields and the payments array
 * that setViews fills, so setViews runs before setButtons attaches the handlers. The first two
 * payment options go straight to confirmation. The third opens a dialog that leads to
 * BuildingManagerActivity, and it is hidden entirely for users whose saved BuildingManager flag is
 * "1".
 */
package com.alritro.wefix.SendOrder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Profile.BuildingManagerActivity
import com.alritro.wefix.R

class OrderThirdActivity : AppCompatActivity() {
    /**
     * Order details copied from the launching intent in setViews and forwarded unchanged by
     * next().
     */
    lateinit var id: String
    lateinit var title: String
    lateinit var description: String
    lateinit var latitude: String
    lateinit var longitude: String
    lateinit var building: String
    lateinit var unit: String
    lateinit var date: String
    lateinit var timeID: String
    lateinit var time: String
    lateinit var promo: String
    lateinit var payments : Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_third)

        if (getString(R.string.language) == "ar")
            findViewById<ImageView>(R.id.id_back).rotation = 180f

        setViews()
        setButtons()
    }

    fun setViews() {
        // Labels are indexed by the value next() receives; the buttons only reach indexes 0 and 1.
        payments = arrayOf(getString(R.string.payment1), getString(R.string.payment2), getString(R.string.payment3))

        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Defaults to "0" when no flag is saved, so the third option stays visible unless the flag
        // is exactly "1".
        val buildingManager: String? = sharedPreferences.getString("BuildingManager", "0")
        if (buildingManager == "1")
            findViewById<RelativeLayout>(R.id.id_payment_3_layout).visibility = View.GONE

        // Every extra must be present; a missing one throws at the !!.
        id = intent.getStringExtra("ID")!!
        title = intent.getStringExtra("Title")!!
        description = intent.getStringExtra("Description")!!
        latitude = intent.getStringExtra("Latitude")!!
        longitude = intent.getStringExtra("Longitude")!!
        building = intent.getStringExtra("Building")!!
        unit = intent.getStringExtra("Unit")!!
        date = intent.getStringExtra("Date")!!
        timeID = intent.getStringExtra("TimeID")!!
        time = intent.getStringExtra("Time")!!
        promo = intent.getStringExtra("Promo")!!
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.id_payment_1).setOnClickListener {
            next(0)
        }

        findViewById<ImageView>(R.id.id_payment_2).setOnClickListener {
            next(1)
        }

        // Does not call next(). The user reaches BuildingManagerActivity only after confirming the
        // dialog, and this screen stays on the stack beneath it.
        findViewById<ImageView>(R.id.id_payment_3).setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(getString(R.string.youfix_enter_alert))
            dialogBuilder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                startActivity(Intent(this, BuildingManagerActivity::class.java))
            }

            val alert = dialogBuilder.create()
            alert.show()
        }
    }

    /**
     * index selects both the PaymentID extra and its label. For example, tapping id_payment_2
     * calls next(1), which sends PaymentID "1" and the payment2 string.
     */
    fun next(index: Int) {
        val intent = Intent(this, OrderConfirmActivity::class.java)
        intent.putExtra("ID", id)
        intent.putExtra("Title", title)
        intent.putExtra("Description", description)
        intent.putExtra("Latitude", latitude)
        intent.putExtra("Longitude", longitude)
        intent.putExtra("Building", building)
        intent.putExtra("Unit", unit)
        intent.putExtra("Date", date)
        intent.putExtra("TimeID", timeID)
        intent.putExtra("Time", time)
        intent.putExtra("Promo", promo)
        intent.putExtra("PaymentID", index.toString())
        intent.putExtra("Payment", payments[index])
        startActivity(intent)
    }
}
