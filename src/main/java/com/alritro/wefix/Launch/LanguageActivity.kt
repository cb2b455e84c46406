/*
 * Lets the user pick English or Arabic, saving the choice and a LanguageSet flag in the
 * "Preferences" shared preferences. It then routes by the stored Type and ID to the user main
 * screen, the provider main screen or login.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.ProviderMain.ProviderMainActivity
import com.alritro.wefix.R

class LanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)
        setContentView(R.layout.activity_language)

        setViews()

    }

    /**
     * Back finishes this activity and every one below it in the task instead of returning to a
     * previous screen.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("finishAffinity()"))
    override fun onBackPressed() {
        finishAffinity()
    }

    fun setViews() {

        val activity = this

        findViewById<TextView>(R.id.id_english).setOnClickListener {
            activity.setLocale("en")
        }

        findViewById<TextView>(R.id.id_arabic).setOnClickListener {
            activity.setLocale("ar")
        }

    }

    /**
     * apply() writes in the background but updates the in-memory values at once, so the reads
     * below already see them; "User" opens the main screen whatever the ID, while "Provider" also
     * needs a non-empty ID, and anything else goes to login.
     */
    fun setLocale(language: String) {

        val sharedPreferences = getSharedPreferences("Preferences", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("Language", language)
        editor.putBoolean("LanguageSet", true)
        editor.apply()

        val type = sharedPreferences.getString("Type", "")!!
        val id = sharedPreferences.getString("ID", "")!!

        if (type == "User") {

            openUserMain()

        } else if (type == "Provider" && id.isNotEmpty()) {

            openProviderMain()

        } else {

            openLogin()

        }

    }

    fun openUserMain() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Provider screens run in English: the saved language is overwritten with "en" even when
     * Arabic was chosen.
     */
    fun openProviderMain() {
        val editor = getSharedPreferences("Preferences", MODE_PRIVATE).edit()
        editor.putString("Language", "en")
        editor.apply()
        startActivity(Intent(this, ProviderMainActivity::class.java))
    }

    fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

}
