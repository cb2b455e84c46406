// The backend stand-in's building-manager endpoints, under /vb03/. A manager sees the orders of the customers
// linked to one of its buildings.
package backend

import org.json.JSONArray
import org.json.JSONObject

class ManagerApi(private val backend: Backend) {

    private val state = backend.state

    fun register() {
        val api = mapOf<String, (Call) -> JSONObject>(
            "login.php" to { call ->
                val manager = state.managers.firstOrNull { it.phone == call["phone"] && it.password == call["password"] }
                    ?: throw Refused(state.text("wrong_login", call.language))
                if (manager.token.isEmpty()) manager.token = state.newToken()
                ok().put("message", JSONObject().put("token", manager.token))
            },
            "update_user_token.php" to { call ->
                call.manager().firebaseToken = call["firebase_token"]
                ok()
            },
            "building_codes.php" to { call ->
                val list = JSONArray()
                buildings(call.manager()).forEach { list.put(JSONObject().put("code", it.code)) }
                ok().put("message", list)
            },
            "get_report.php" to { call ->
                val manager = call.manager()
                val orders = within(orders(call), call.optional("from"), call.optional("to"))
                ok().put("message", JSONObject().put("name", manager.name)
                    .put("number_properties", buildings(manager).size.toString()).put("number_orders", orders.size.toString())
                    .put("stages", state.stageCounts(orders, call.language)))
            },
            "invoices.php" to { call ->
                val search = call.optional("search").lowercase()
                val invoices = orders(call).filter { it.stage >= 9 }.filter {
                    val day = it.doneAt.substringBefore(' ')
                    (call.optional("from").isEmpty() || day >= call.optional("from").replace('-', '/')) &&
                        (call.optional("to").isEmpty() || day <= call.optional("to").replace('-', '/')) &&
                        (call.optional("payment").isEmpty() || call.optional("payment") == payment(it)) &&
                        (search.isEmpty() || listOf(it.id, state.customer(it.customerId).firstName, code(it),
                            state.categoryName(it, call.language)).any { text -> text.lowercase().contains(search) })
                }
                val list = JSONArray()
                invoices.drop(call["OFFSET"].toInt()).take(call["LIMIT"].toInt()).forEach {
                    list.put(JSONObject().put("Id", it.id).put("category_name", state.categoryName(it, call.language))
                        .put("customer_name", state.customer(it.customerId).firstName).put("youfix_code", code(it))
                        .put("insert_at", it.doneAt).put("product_used_sum", money(it.total)).put("payment", payment(it))
                        .put("url", call.base + "/vp03/invoice.php?Id=" + it.id))
                }
                ok().put("message", JSONObject()
                    .put("paid", money(invoices.filter { payment(it) == "Paid" }.sumOf { it.total }))
                    .put("overdue", money(invoices.filter { payment(it) == "UnPaid" }.sumOf { it.total }))
                    .put("url", call.base + "/vb03/statement.php?Id=" + call.manager().id).put("invoices", list))
            },
            "get_invoice_limit.php" to { call ->
                ok().put("message", JSONObject().put("invoice_limit", call.manager().invoiceLimit))
            },
            "update_invoice_limit.php" to { call ->
                call.manager().invoiceLimit = call["invoice_limit"]
                ok()
            },
            "get_orders.php" to { call ->
                val list = JSONArray()
                within(orders(call).filter { it.stage.toString() == call["stage_Id"] }, call.optional("from"), call.optional("to"))
                    .reversed().forEach { list.put(state.orderRow(it, call.language)) }
                ok().put("message", list)
            },
            "get_order.php" to { call -> ok().put("message", state.orderDetails(call, owned(call, call["order_Id"]))) },
            "accpet_invoice.php" to { call ->
                val order = owned(call, call["Id"])
                if (order.stage != 5) throw Refused(state.text("wrong_stage", call.language))
                order.stage = 8
                state.orderChanged(order)
                ok()
            },
            "reject_invoice.php" to { call ->
                val order = owned(call, call["Id"])
                if (order.stage != 5) throw Refused(state.text("wrong_stage", call.language))
                order.stage = 6
                order.reasonId = call["reason_Id"]
                order.reason = call.optional("reason")
                state.orderChanged(order)
                ok()
            }
        )
        api.forEach { (path, handler) -> backend.route("vb03/$path", handler) }
        backend.accountRoutes("vb03", "m") { it.manager() }
        backend.page("vb03/statement.php") { call ->
            val manager = state.managers.first { it.id == call["Id"] }
            val rows = state.orders.filter { o -> o.stage >= 9 && buildings(manager).any { it.id == o.buildingId } }
                .joinToString("") { "<tr><td>${it.id}</td><td>${it.doneAt}</td><td>${money(it.total)}</td><td>${payment(it)}</td></tr>" }
            "<html><body><h1>${manager.name}</h1><table>$rows</table></body></html>"
        }
    }

    private fun buildings(manager: Manager): List<Building> = state.buildings.filter { it.managerId == manager.id }

    private fun code(order: Order): String = state.buildings.firstOrNull { it.id == order.buildingId }?.code ?: ""

    /** Cash and card orders are paid to the technician; orders charged to the building stay unpaid. */
    private fun payment(order: Order): String = if (order.payment == "2") "UnPaid" else "Paid"

    /** The manager's orders, narrowed to the building codes the request lists in "code" (none listed: all). */
    private fun orders(call: Call): List<Order> {
        val codes = JSONArray(call.params["code"] ?: "[]").let { list -> (0 until list.length()).map { list.getString(it) } }
        val mine = buildings(call.manager()).filter { codes.isEmpty() || it.code in codes }.map { it.id }
        return state.orders.filter { it.buildingId in mine }
    }

    private fun owned(call: Call, id: String): Order {
        val order = state.order(id)
        if (order.buildingId !in buildings(call.manager()).map { it.id }) throw Refused("Unknown order")
        return order
    }
}
