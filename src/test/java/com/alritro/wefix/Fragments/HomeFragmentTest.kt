/*
 * Tests the home tab of MainActivity. It covers banners and categories loaded from the backend,
 * search over the category grid, a failed category request, and the banner timer across a reload,
 * a detach and an attach. grid returns the categories recycler view, and titles reads each
 * position of it in order.
 */
package com.alritro.wefix.Fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeFragmentTest : AppTest() {

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.id_categories_recycler_view)

    /**
     * Reads positions 0 up to itemCount, so an empty grid gives an empty list.
     */
    private fun MainActivity.titles(): List<String> = (0 until grid().adapter!!.itemCount).map { grid().text(it, R.id.id_title) }

    @Test
    fun bannersAndCategoriesComeFromTheBackend() {
        val main = launch(MainActivity::class.java)
        val banners = main.findViewById<RecyclerView>(R.id.id_banner_recycler_view)
        waitFor { main.findViewById<ProgressBar>(R.id.id_progress_bar).visibility == View.GONE }
        // The banner count must equal the length of the seed's banners array.
        assertEquals(state.seed.getJSONArray("banners").length(), banners.adapter!!.itemCount)
        waitFor { banners.row(0).findViewById<ImageView>(R.id.id_image_view).drawable != null }
        assertEquals(listOf("Plumbing", "Electrical", "Air conditioning", "Building maintenance"), main.titles())
        // Only the fourth category shows id_view. The first three hide it.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
            (0..3).map { main.grid().row(it).findViewById<View>(R.id.id_view).visibility })
    }

    @Test
    fun searchNarrowsTheGrid() {
        val main = launch(MainActivity::class.java)
        waitFor { main.grid().adapter!!.itemCount == 4 }
        // The search is checked only after idle(20), so the filter may apply after a delay. Mixed
        // case such as "pl" and "AIR" must still match.
        main.type(R.id.id_search, "pl")
        idle(20)
        assertEquals(listOf("Plumbing"), main.titles())
        main.type(R.id.id_search, "AIR")
        idle(20)
        assertEquals(listOf("Air conditioning"), main.titles())
        // An empty query brings back all four categories.
        main.type(R.id.id_search, "")
        idle(20)
        assertEquals(4, main.titles().size)
    }

    @Test
    fun categoriesFailureStopsTheSpinner() {
        val asked = down("v03/get_category.php") {
            val main = launch(MainActivity::class.java)
            toastShows(main.getString(R.string.error_alert))
            assertEquals(View.GONE, main.homeFragment.progressBar.visibility)
        }
        assertEquals(1, asked)
    }

    @Test
    fun bannersSlideOnceAfterAReloadStopWithTheViewAndAreNotDoubled() {
        val home = launch(MainActivity::class.java).homeFragment
        waitFor { home.progressBar.visibility == View.GONE }
        home.reload()
        waitFor { home.progressBar.visibility == View.GONE }
        idle(10)
        // The expected next index wraps around the banner count. With 2 banners at index 0, the
        // next index is 1.
        val next = (home.index + 1) % home.bannerArray.size
        idle(5000)
        // Exactly one slide must happen in 5000 ms. If the reload had started a second timer, two
        // slides over 2 banners would land back on the starting index.
        assertEquals(next, home.index)
        home.parentFragmentManager.beginTransaction().detach(home).commitNow()
        idle(5000)
        // While the fragment is detached the index must not move.
        assertEquals(next, home.index)
        home.parentFragmentManager.beginTransaction().attach(home).commitNow()
        waitFor { home.progressBar.visibility == View.GONE }
        // After reattaching, the arrays still hold 2 banners and 4 categories, not doubled copies.
        assertEquals(listOf(2, 4), listOf(home.bannerArray.size, home.categoriesArray.size))
    }
}
