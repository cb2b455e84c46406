/*
 * Two checks of AboutActivity against the backend. After launch it waits until the image view
 * holds a drawable, then expects a 96 by 128 bitmap and a gone progress bar. Inside down for
 * v03/about.php, the launch must show the error toast and leave the progress bar gone, and down
 * must return 1.
 */
package com.alritro.wefix.Settings

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class AboutActivityTest : AppTest() {

    @Test
    fun aboutShowsTheBackendImage() {
        val about = launch(AboutActivity::class.java)
        val image = about.findViewById<ImageView>(R.id.id_image_view)
        waitFor { image.drawable != null }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(96 to 128, bitmap.width to bitmap.height)
        assertEquals(View.GONE, about.findViewById<View>(R.id.id_progress_bar).visibility)
    }

    @Test
    fun aboutFailureStopsTheSpinner() {
        val asked = down("v03/about.php") {
            val about = launch(AboutActivity::class.java)
            toastShows(about.getString(R.string.error_alert))
            assertEquals(View.GONE, about.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        assertEquals(1, asked)
    }
}
