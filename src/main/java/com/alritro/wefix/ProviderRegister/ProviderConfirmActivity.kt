/*
 * Shows the message returned by the provider sign-up and sends the user back to MainActivity from
 * either the continue button or a back press. reset() starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, so when MainActivity is already in the task, the activities stacked
 * above it are removed instead of being left on the back stack.
 */
package com.alritro.wefix.ProviderRegister

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

class ProviderConfirmActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_confirm)

        findViewById<TextView>(R.id.id_text).text = intent.getStringExtra("Message")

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
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
