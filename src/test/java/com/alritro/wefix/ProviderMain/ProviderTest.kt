package com.alritro.wefix.ProviderMain

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import backend.Customer
import backend.Order
import backend.Provider

import com.alritro.wefix.AppTest
import com.alritro.wefix.R

import org.json.JSONArray
import org.junit.Before
import org.robolectric.annotation.Config

/** Runs as a provider of its own, logged in as LoginActivity leaves one, on a screen tall enough to lay out every row. */
@Config(qualifiers = "w360dp-h2000dp")
abstract class ProviderTest : AppTest() {

    lateinit var provider: Provider

    @Before
    fun logIn() {
        val id = synchronized(state) { state.nextId() }
        provider = Provider(id, "Provider $id", "Company $id", "1", "3", "+968710$id", "secret", "p$id@mail.example",
            "images/logo.png", listOf("100"), listOf("1"), token = state.newToken())
        synchronized(state) { state.providers.add(provider) }
        prefs.edit().putString("ID", id).putString("Type", "Provider").putString("Token", provider.token)
            .putString("Logo", provider.logo).putString("Name", provider.name)
            .putString("Company", provider.companyName).putString("Phone", provider.phone).commit()
    }

    /** An order a new customer placed with this provider, moved on to the given stage. */
    fun order(stage: Int = 1, category: String = "1", date: String = "2030/01/15"): Order = synchronized(state) {
        val id = state.nextId()
        state.customers.add(Customer(id, "Client $id", "+968720$id", "secret", "c$id@mail.example", "", "100", "12", "3"))
        val order = Order(state.nextId(), id, category, provider.id, "23.58", "58.4", "Leaking pipe", "12", "3", date,
            "2", "", "0", JSONArray(if (category == "1") """[{"question_id":"11","answer_id":"112"}]""" else "[]"),
            listOf("images/logo.png"), "", state.now())
        order.stage = stage
        state.orders.add(order)
        state.orderChanged(order)
        order
    }

    /** Opens an order as the provider does: from the list of its stage's orders. */
    fun openOrder(order: Order): ProviderOrderActivity {
        val list = launch(ProviderOrdersActivity::class.java,
            Intent().putExtra("ID", order.stage.toString()).putExtra("From", "").putExtra("To", ""))
        waitFor { list.rows(R.id.id_recycler_view).any { it.text(R.id.id_order_id_text_view) == "No. ${order.id}" } }
        list.rows(R.id.id_recycler_view).first { it.text(R.id.id_order_id_text_view) == "No. ${order.id}" }
            .findViewById<View>(R.id.id_relative_layout).performClick()
        val activity = launch(ProviderOrderActivity::class.java, nextStarted(list)!!)
        waitFor { activity.shown(R.id.id_scroll_view) }
        return activity
    }

    fun Activity.rows(id: Int): List<View> = window.decorView.rows(id)

    fun View.rows(id: Int): List<View> {
        val list = findViewById<RecyclerView>(id)
        idle(50)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Idles the main looper a while, for replies that show nothing. */
    fun settle(millis: Long = 300) = System.currentTimeMillis().let { start -> waitFor { System.currentTimeMillis() > start + millis } }

    /** [down] for several paths at once; how often the app asked each. */
    fun down(paths: List<String>, block: () -> Unit): List<Int> {
        if (paths.isEmpty()) return listOf<Int>().also { block() }
        var rest = listOf<Int>()
        return listOf(down(paths[0]) { rest = down(paths.drop(1), block) }) + rest
    }
}
