package com.alritro.wefix.Launch

import com.alritro.wefix.AppTest
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun customerLogsInWithPhoneAndPassword() {
        val activity = launch(LoginActivity::class.java)
        activity.type(R.id.id_phone_number, "90000003")
        activity.type(R.id.id_password, "customer1")
        activity.click(R.id.id_login)

        var next = nextStarted(activity)
        waitFor { next = next ?: nextStarted(activity); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("User", prefs.getString("Type", ""))
        assertEquals(state.customers.first { it.phone == "+96890000003" }.token, prefs.getString("Token", ""))
    }
}
