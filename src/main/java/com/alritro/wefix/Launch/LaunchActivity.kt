/*
 * Shows an animated splash image and, after a two-second delay, picks the next screen from values
 * saved in the "Preferences" store. If "LanguageSet" is false, the language screen opens.
 * Otherwise "Type" chooses user main, provider main, the BM main or login. The provider and BM
 * paths write "en" under "Language" before starting their screen.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.bumptech.glide.Glide
import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.ProviderMain.ProviderMainActivity
import com.alritro.wefix.R

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)


        setContentView(R.layout.activity_launch)


        setStart()

    }


    fun setStart(){


        Glide.with(this).asGif().load(R.drawable.gif_launch).into(findViewById<ImageView>(R.id.id_image_view))


        // The runnable reads preferences only when it fires, so values saved during the 2000 ms
        // wait are seen.
        Handler().postDelayed({

            val preferences = getSharedPreferences("Preferences", MODE_PRIVATE)
            if (preferences.getBoolean("LanguageSet", false)){
                // With a non-null default, a missing key yields an empty string, so these !! do
                // not throw on a fresh install.
                val type = preferences.getString("Type", "")!!
                val id = preferences.getString("ID", "")!!
                if (type == "User"){
                    openUserMain()
                }
                else if (type == "Provider") {
                    // A provider with no stored ID, for example Type "Provider" with ID "", is
                    // sent to login instead.
                    if (id.isNotEmpty()){
                        openProviderMain()
                    }
                    else{
                        openLogin()
                    }
                }
                else if (type == "BM"){
                    openBM_Main()
                }
                else{
                    openLogin()
                }
            }
            else{

               openLanguage()

            }

        }, 2000)


    }

    fun openLanguage(){
        startActivity(Intent(this, LanguageActivity::class.java))
    }
    fun openUserMain(){
        startActivity(Intent(this, MainActivity::class.java))
    }
    fun openProviderMain(){

        getSharedPreferences("Preferences", MODE_PRIVATE).edit {
            putString("Language", "en")
        }

        startActivity(Intent(this, ProviderMainActivity::class.java))

    }

    fun openBM_Main(){
        getSharedPreferences("Preferences", MODE_PRIVATE).edit {
            putString("Language", "en")
        }
        startActivity(Intent(this, BM_MainActivity::class.java))
    }
    fun openLogin(){
        startActivity(Intent(this, LoginActivity::class.java))
    }

}
