package com.alritro.wefix.Profile

import android.app.AlertDialog
import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Main.logIn
import com.alritro.wefix.Main.newCustomer
import com.alritro.wefix.Main.target
import com.alritro.wefix.Main.waitDialog
import com.alritro.wefix.Main.waitStarted
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BuildingManagerActivityTest : AppTest() {

    @Test
    fun customerLinksABuildingByCode() {
        val customer = logIn(newCustomer())
        val screen = launch(BuildingManagerActivity::class.java)
        screen.click(R.id.id_search)
        assertEquals(screen.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        screen.type(R.id.id_search_text, "ZZ999")
        screen.click(R.id.id_search)
        assertEquals(state.text("unknown_code", "en"), waitForToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.id_send_layout).visibility)

        screen.type(R.id.id_search_text, "MT100")
        screen.click(R.id.id_search)
        waitFor { screen.findViewById<View>(R.id.id_send_layout).visibility == View.VISIBLE }
        assertEquals(listOf("Muscat Tower A", "+96824000001", "Hamed Al Said", "Oman", "Muscat", "Al Khuwair"),
            listOf(R.id.id_name, R.id.id_phone, R.id.id_contact, R.id.id_country, R.id.id_city, R.id.id_area)
                .map { screen.text(it) })

        screen.click(R.id.id_send)
        waitDialog(R.string.building_added_alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, waitStarted(screen).target())
        assertEquals("1", customer.buildingId)
        assertEquals("1" to "MT100", prefs.getString("BuildingManager", "") to prefs.getString("BuildingCode", ""))
    }
}
