// The backend stand-in's service-provider endpoints, under /vp03/.
package backend

import org.json.JSONArray
import org.json.JSONObject

class ProviderApi(private val backend: Backend) {

    private val state = backend.state

    /** The moves the provider may make: the stage name sent, the stage it starts from and the stage it reaches. */
    private val moves = mapOf("Assigned" to (1 to 2), "Rejected" to (1 to 7), "Route" to (2 to 3),
        "On Site" to (3 to 4), "Completed" to (8 to 9))

    fun register() {
        val api = mapOf<String, (Call) -> JSONObject>(
            "login.php" to { call ->
                val provider = state.providers.firstOrNull { it.phone == call["phone"] && it.password == call["password"] }
                    ?: throw Refused(state.text("wrong_login", call.language))
                if (provider.token.isEmpty()) provider.token = state.newToken()
                ok().put("message", JSONObject().put("Id", provider.id).put("token", provider.token)
                    .put("logo", provider.logo).put("name", provider.name).put("company_name", provider.companyName))
            },
            "update_user_token.php" to { call ->
                call.provider().firebaseToken = call["firebase_token"]
                ok().put("message", "")
            },
            "get_report.php" to { call ->
                val provider = call.provider()
                val orders = within(state.orders.filter { it.providerId == provider.id }, call.optional("from"), call.optional("to"))
                val done = orders.filter { it.stage >= 9 }.sumOf { it.total }
                ok().put("message", JSONObject().put("name", provider.name).put("number", orders.size.toString())
                    .put("rate", provider.rating(state)).put("incentive", money(done * 0.1)).put("invoices", money(done))
                    .put("stages", state.stageCounts(orders, call.language)))
            },
            "get_orders.php" to { call ->
                val provider = call.provider()
                val list = JSONArray()
                within(state.orders.filter { it.providerId == provider.id && it.stage.toString() == call["stage_Id"] },
                    call.optional("from"), call.optional("to")).reversed().forEach { list.put(state.orderRow(it, call.language)) }
                ok().put("message", list)
            },
            "get_order.php" to { call -> ok().put("message", state.orderDetails(call, owned(call, call["order_Id"]))) },
            "update_stage.php" to { call ->
                val order = owned(call, call["Id"])
                val stage = call["stage"]
                if (stage == "Quotation") {
                    if (order.stage != 4 && order.stage != 5) throw Refused(state.text("wrong_stage", call.language))
                    val products = JSONArray(call["products"])
                    for (i in 0 until products.length()) {
                        val pick = products.getJSONObject(i)
                        val product = state.objects("products").first { it.getString("Id") == pick.getString("product_Id") }
                        order.lines.add(Line(state.nextId(), product.getString("name"), pick.getInt("quantity").toString(),
                            product.getString("price")))
                    }
                    order.stage = 5
                } else {
                    val move = moves[stage]
                    if (move == null || move.first != order.stage) throw Refused(state.text("wrong_stage", call.language))
                    order.stage = move.second
                    if (order.stage == 9) order.doneAt = state.now()
                }
                state.orderChanged(order)
                ok()
            },
            "order_invoice.php" to { call ->
                val list = JSONArray()
                owned(call, call["order_Id"]).lines.forEach {
                    list.put(JSONObject().put("Id", it.id).put("quantity", it.quantity).put("unit_price", it.unitPrice)
                        .put("description", it.description))
                }
                ok().put("message", list)
            },
            "order_invoice_delete.php" to { call ->
                val provider = call.provider()
                val order = state.orders.firstOrNull { o -> o.providerId == provider.id && o.lines.any { it.id == call["Id"] } }
                    ?: throw Refused("Unknown line")
                order.lines.removeAll { it.id == call["Id"] }
                ok()
            },
            "get_products.php" to { _ -> ok().put("message", state.seed.getJSONArray("products")) },
            "order_invoice_add.php" to { call ->
                val order = owned(call, call["order_Id"])
                if (call["quantity"].toDoubleOrNull() == null || call["unit_price"].toDoubleOrNull() == null) {
                    throw Refused(state.text("not_a_number", call.language))
                }
                order.lines.add(Line(state.nextId(), call["description"], call["quantity"], call["unit_price"]))
                ok()
            },
            "get_busy.php" to { call ->
                val dates = JSONArray()
                call.provider().busy.toSortedMap().forEach { (date, slots) ->
                    val times = JSONArray()
                    slots.forEach { times.put(JSONObject().put("preferred_time", it)) }
                    dates.put(JSONObject().put("date", date).put("preferred_times", times))
                }
                ok().put("message", JSONObject().put("times", state.seed.getJSONArray("slots")).put("dates", dates))
            },
            "update_busy.php" to { call ->
                val provider = call.provider()
                val dates = JSONArray(call["dates"])
                provider.busy.clear()
                for (i in 0 until dates.length()) {
                    val date = dates.getJSONObject(i)
                    val slots = date.getJSONArray("preferred_time")
                    provider.busy[date.getString("date")] = (0 until slots.length()).map { slots.getJSONObject(it).getString("Id") }.toSet()
                }
                ok()
            }
        )
        api.forEach { (path, handler) -> backend.route("vp03/$path", handler) }
        backend.accountRoutes("vp03", "p") { it.provider() }
        backend.page("vp03/invoice.php") { call -> state.quotationPage(state.order(call["Id"])) }
    }

    private fun owned(call: Call, id: String): Order {
        val order = state.order(id)
        if (order.providerId != call.provider().id) throw Refused("Unknown order")
        return order
    }
}
