/*
 * Final screen after an order is sent. Both its continue button and the system back action return
 * to MainActivity instead of the previous order step.
 */
package com.alritro.wefix.SendOrder

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import kotlin.ReplaceWith

class OrderSentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_sent)
        setButtons()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("reset()"))
    override fun onBackPressed() {
        reset()
    }

    fun setButtons() {
        findViewById<TextView>(R.id.id_continue).setOnClickListener {
            reset()
        }
    }

    fun reset() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, and the
        // "Order" extra marks this return as coming from a sent order.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("Order", true)
        startActivity(intent)
    }
}
