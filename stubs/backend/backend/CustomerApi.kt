// The backend stand-in's customer endpoints, under /v03/.
package backend

import org.json.JSONArray
import org.json.JSONObject

class CustomerApi(private val backend: Backend) {

    private val state = backend.state

    fun register() {
        val api = mapOf<String, (Call) -> JSONObject>(
            "login.php" to { call ->
                login(call, state.customers.firstOrNull { it.phone == call["phone"] && it.password == call["password"] }
                    ?: throw Refused(state.text("wrong_login", call.language)))
            },
            "google_login.php" to { call ->
                login(call, state.customers.firstOrNull { it.googleId.isNotEmpty() && it.googleId == call["user_Id"] }
                    ?: throw Refused(state.text("unknown_google", call.language)))
            },
            "get_locations.php" to { call -> ok().put("message", state.localized(state.seed.getJSONArray("countries"), call.language)) },
            "sign_up.php" to { call ->
                if (state.phoneTaken(call["phone"])) throw Refused(state.text("phone_taken", call.language))
                signUp(call, Customer(state.nextId(), call["first_name"], call["phone"], call["password"], "", "",
                    call["area_Id"], call["building_number"], call["unit_number"]))
            },
            "google_sign_up.php" to { call ->
                if (state.customers.any { it.googleId == call["user_Id"] }) {
                    throw Refused(state.text("google_taken", call.language))
                }
                signUp(call, Customer(state.nextId(), call["name"], call.optional("phone"), "", call["email"],
                    call["user_Id"], call["area_Id"], call["building_number"], call["unit_number"]))
            },
            "forgot_password.php" to { call ->
                val customer = state.customers.firstOrNull { it.phone == call["phone"] }
                    ?: throw Refused(state.text("unknown_phone", call.language))
                customer.password = call["new_password"]
                ok()
            },
            "add_firebase_token.php" to { call ->
                call.customer().firebaseToken = call["firebase_token"]
                ok()
            },
            "about.php" to { _ -> ok().put("About", JSONObject().put("pdf", state.seed.getString("about"))) },
            "privacy.php" to { call ->
                ok().put("About", JSONObject().put("text", state.text("privacy", call.language)))
            },
            "media.php" to { _ -> ok().put("message", state.seed.getJSONObject("media")) },
            "contact_us.php" to { call ->
                state.messages.add(Message(call["name"], call["phone"], call["text"]))
                ok()
            },
            "edit_profile.php" to { call ->
                val customer = call.customer()
                customer.firstName = call["first_name"]
                customer.phone = call["phone"]
                customer.email = call["email"]
                customer.building = call["building_number"]
                customer.unit = call["unit_number"]
                ok()
            },
            "update_area.php" to { call ->
                call.customer().areaId = call["area_Id"]
                ok()
            },
            "get_building.php" to { call ->
                val building = state.buildings.firstOrNull { it.code == call["code"] }
                    ?: throw Refused(state.text("unknown_code", call.language))
                val place = state.place(building.areaId)!!
                ok().put("message", JSONObject().put("Id", building.id).put("name", building.name)
                    .put("phone_number", building.phoneNumber).put("contact_name", building.contactName)
                    .put("country_name", state.tr(place.first.get("country_name"), call.language))
                    .put("city_name", state.tr(place.second.get("city_name"), call.language))
                    .put("area_name", state.tr(place.third.get("area_name"), call.language)))
            },
            "add_building.php" to { call ->
                val customer = call.customer()
                customer.buildingId = state.buildings.firstOrNull { it.id == call["building_Id"] }?.id
                    ?: throw Refused(state.text("unknown_code", call.language))
                ok()
            },
            "remove_building.php" to { call ->
                call.customer().buildingId = ""
                ok()
            },
            "get_category.php" to { call ->
                val sliders = JSONArray()
                state.seed.getJSONArray("banners").let { for (i in 0 until it.length()) sliders.put(JSONObject().put("image", it.getString(i))) }
                ok().put("sliders", sliders).put("categories", state.localized(state.seed.getJSONArray("categories"), call.language))
            },
            "get_category_for_providers.php" to { call ->
                ok().put("categories", state.localized(state.seed.getJSONArray("categories"), call.language))
            },
            "sign_up_providers.php" to ::signUpProvider,
            "get_price.php" to { call ->
                val category = state.category(call["category_Id"])
                ok().put("price_list", JSONObject().put("price_list", state.tr(category.get("price_list"), call.language)))
            },
            "get_question.php" to { call ->
                val category = state.category(call["category_Id"])
                ok().put("message", JSONObject().put("slider", category.getString("slider"))
                    .put("questions", state.localized(category.getJSONArray("questions"), call.language))
                    .put("preferred_date", state.preferredDates(category.getString("Id"), call.customer().areaId, call.language)))
            },
            "order.php" to ::order,
            "get_orders.php" to { call ->
                val customer = call.customer()
                val list = JSONArray()
                state.orders.filter { it.customerId == customer.id }.reversed().forEach { list.put(state.orderRow(it, call.language)) }
                ok().put("message", list)
            },
            "get_order.php" to { call ->
                val order = owned(call, call["order_Id"])
                ok().put("message", JSONObject()
                    .put("order", JSONObject().put("url", quotationURL(call, order))
                        .put("completed", if (order.stage >= 9) "1" else "0")
                        .put("order_sent", if (order.stage <= 5) "1" else "0")
                        .put("stage_number", order.stage.toString()).put("reason_Id", order.reasonId)
                        .put("reason", order.reason).put("provider_rate", order.rate).put("done_at", order.doneAt)
                        .put("building_manager", state.text("quote_label", call.language))
                        .put("google_latitude", order.latitude).put("google_longitude", order.longitude))
                    .put("provider", JSONObject().put("Id", order.providerId)))
            },
            "get_preferred_time.php" to { call ->
                val order = owned(call, call["order_Id"])
                ok().put("message", JSONObject().put("preferred_date",
                    state.preferredDates(order.categoryId, call.customer().areaId, call.language)))
            },
            "cancel_order.php" to { call ->
                val order = owned(call, call.params["order_Id"] ?: call["Id"])
                if (order.stage > 5) throw Refused(state.text("wrong_stage", call.language))
                order.stage = 6
                order.reasonId = call["reason_Id"]
                order.reason = call.optional("reason")
                state.orderChanged(order)
                ok()
            },
            "add_rate.php" to { call ->
                val order = owned(call, call["order_Id"])
                if (order.stage != 9) throw Refused(state.text("wrong_stage", call.language))
                order.rate = call["rate"]
                order.stage = 10
                state.orderChanged(order)
                ok()
            },
            "edit_order.php" to { call ->
                val order = owned(call, call["order_Id"])
                if (order.stage > 5) throw Refused(state.text("wrong_stage", call.language))
                order.latitude = call["google_latitude"]
                order.longitude = call["google_longitude"]
                order.building = call["building_number"]
                order.unit = call["unit_number"]
                order.date = call["preferred_date"]
                order.slotId = state.slot(call["preferred_time"]).getString("Id")
                if (order.providerId != call["provider_Id"]) {
                    order.providerId = call["provider_Id"]
                    order.stage = 1
                }
                state.orderChanged(order)
                ok()
            }
        )
        api.forEach { (path, handler) -> backend.route("v03/$path", handler) }
        backend.accountRoutes("v03", "c") { it.customer() }
    }

    private fun login(call: Call, customer: Customer): JSONObject {
        if (customer.token.isEmpty()) customer.token = state.newToken()
        val building = state.buildings.firstOrNull { it.id == customer.buildingId }
        return ok().put("message", JSONObject().put("token", customer.token).put("first_name", customer.firstName)
            .put("building_number", customer.building).put("unit_number", customer.unit)
            .put("building_manager", if (building == null) "0" else "1").put("building_code", building?.code ?: ""))
    }

    private fun signUp(call: Call, customer: Customer): JSONObject {
        state.place(customer.areaId) ?: throw Refused(state.text("missing", call.language) + " area_Id")
        customer.token = state.newToken()
        state.customers.add(customer)
        return ok().put("token", customer.token)
    }

    private fun signUpProvider(call: Call): JSONObject {
        if (state.phoneTaken(call["phone"])) throw Refused(state.text("phone_taken", call.language))
        val id = state.nextId()
        val logo = call.files["image"]?.let {
            state.files["uploads/provider_$id.jpeg"] = Pair(it, "image/jpeg")
            "uploads/provider_$id.jpeg"
        } ?: "images/logo.png"
        state.providers.add(Provider(id, call["name"], call["company_name"], call["type"], call["number_employee"],
            call["phone"], call["password"], call["email"], logo, ids(call["area_Id"]), ids(call["category_Id"])))
        return ok().put("message", state.text("provider_created", call.language))
    }

    private fun order(call: Call): JSONObject {
        val customer = call.customer()
        val category = state.category(call["category_Id"])
        val id = state.nextId()
        val images = (1..3).mapNotNull { n ->
            call.files["image_$n"]?.let {
                state.files["uploads/order_${id}_$n.jpeg"] = Pair(it, "image/jpeg")
                "uploads/order_${id}_$n.jpeg"
            }
        }
        var providerId = call["provider_Id"]
        if (category.getString("building_manger") == "1" && state.providers.none { it.id == providerId }) {
            providerId = state.providers.firstOrNull { category.getString("Id") in it.categories && customer.areaId in it.areas }?.id
                ?: throw Refused(state.text("no_provider", call.language))
        }
        val order = Order(id, customer.id, category.getString("Id"), providerId, call["google_latitude"],
            call["google_longitude"], call.optional("description"), call["building_number"], call["unit_number"],
            call["preferred_date"], state.slot(call["preferred_time"]).getString("Id"), call.optional("promo"),
            call["payment_method"], JSONArray(call["answers"]), images, customer.buildingId, state.now())
        state.orders.add(order)
        state.orderChanged(order)
        return ok()
    }

    private fun owned(call: Call, id: String): Order {
        val order = state.order(id)
        if (order.customerId != call.customer().id) throw Refused("Unknown order")
        return order
    }

    private fun ids(list: String): List<String> = list.trim('[', ']').split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
