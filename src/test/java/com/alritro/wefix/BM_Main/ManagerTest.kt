/*
 * Base class for the building-manager screen tests, holding a manager, two towers and their
 * customers' orders in the shared state. signIn creates the manager and both towers under the
 * state lock, then logs the app in with the manager's token. order then creates a customer and an
 * order tied to a given building. post sends form requests as another role's device would, and the
 * two list extensions fetch the recycler view by id from a fragment or an activity. signIn has to
 * run before order is called with towerA or towerB, because both are lateinit.
 */
package com.alritro.wefix.BM_Main

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import backend.Building
import backend.Customer
import backend.Line
import backend.Manager
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.R

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A building manager of its own, with two buildings and orders of customers linked to them. */
abstract class ManagerTest : AppTest() {

    /**
     * Set only by signIn. Reading this or either tower before signIn throws
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: Manager
    lateinit var towerA: Building
    lateinit var towerB: Building

    fun signIn() {
        // The ids and the list additions happen as one step for any other code that also locks
        // state.
        synchronized(state) {
            // Both towers get the manager's id as their last argument, which links them to this
            // manager. The towers take the next two ids after it.
            val id = state.nextId()
            manager = Manager(id, "Manager $id", "+96877$id", "pass$id", "300", state.newToken())
            towerA = Building(state.nextId(), "A$id", "Tower A", "+96824000009", "Salim", "100", id)
            towerB = Building(state.nextId(), "B$id", "Tower B", "+96824000010", "Huda", "101", id)
            state.managers.add(manager)
            state.buildings.addAll(listOf(towerA, towerB))
        }
        // This runs after the lock is released, so the manager already exists in state when the
        // app signs in with its token.
        loggedIn("BM", manager.token)
    }

    /** An order of a new customer linked to the building, at the stage given; from the quotation on it carries a 2 x 5.5 line. */
    fun order(building: Building, stage: Int, date: String = "2030/01/15", category: String = "1",
              payment: String = "0", doneAt: String = "", name: String = "Customer"): Order = synchronized(state) {
        // The customer takes the building's areaId and id, so the order it places counts under
        // that building and its manager.
        val customer = Customer(state.nextId(), name, "+96878" + state.nextId(), "pw", "c${state.nextId()}@mail.example",
            "", building.areaId, "12", "3", building.id)
        state.customers.add(customer)
        val answers = JSONArray().put(JSONObject().put("question_id", "11").put("answer_id", "111"))
            .put(JSONObject().put("question_id", "12").put("answer_id", "122"))
        Order(state.nextId(), customer.id, category, "1", "23.58", "58.38", "Water under the sink", "12", "3", date, "1",
            "", payment, answers, listOf("images/category.png"), building.id, state.now()).also {
            it.stage = stage
            it.doneAt = doneAt
            // Orders at stage 5 or above get one line of quantity 2 at 5.5, so 11.0 in total.
            // Stage 4 or below carries no lines.
            if (stage >= 5) it.lines.add(Line(state.nextId(), "Pipe", "2", "5.5"))
            state.orders.add(it)
        }
    }

    /** What another role's device sends: a form POST to the stand-in with that account's token. */
    fun post(path: String, token: String, vararg params: Pair<String, String>): JSONObject {
        // The URL is backend.base, a slash, then path. Setting doOutput makes the request a POST,
        // and writing the body sends it.
        val connection = URL(backend.base + "/" + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Authorization", token)
        // Values are URL-encoded as UTF-8 but keys are not, so keys must be plain. With no params
        // the body is empty.
        connection.outputStream.write(params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        // HttpURLConnection throws IOException from inputStream on an error status, and a reply
        // that is not JSON throws JSONException. Callers therefore only receive parsed JSON from a
        // successful reply.
        return JSONObject(connection.inputStream.readBytes().decodeToString())
    }

    fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.id_recycler_view)

    fun Activity.list(): RecyclerView = findViewById(R.id.id_recycler_view)
}
