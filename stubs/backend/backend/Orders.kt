// The backend stand-in's order views shared by the three bases: list rows, the full order, stage counts,
// the coming days with their free providers, and the quotation page.
package backend

import org.json.JSONArray
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun State.categoryName(order: Order, language: String): String = tr(category(order.categoryId).get("name"), language)

fun State.orderRow(order: Order, language: String): JSONObject = JSONObject()
    .put("Id", order.id)
    .put("category_name", categoryName(order, language))
    .put("preferred_date", order.date)
    .put("preferred_time", slot(order.slotId).getString("preferred_time"))
    .put("stage", stageTitle(order.stage, language))
    .put("color", stageColor(order.stage))

fun quotationURL(call: Call, order: Order): String =
    if (order.lines.isEmpty()) "" else call.base + "/vp03/invoice.php?Id=" + order.id

/** The order as the provider's and the building manager's order screens read it. */
fun State.orderDetails(call: Call, order: Order): JSONObject {
    val language = call.language
    val customer = customer(order.customerId)
    val place = place(customer.areaId)
    val answers = JSONArray()
    for (i in 0 until order.answers.length()) {
        val given = order.answers.getJSONObject(i)
        val question = category(order.categoryId).getJSONArray("questions").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("question_Id") == given.getString("question_id") }
        }
        val choices = question.getJSONArray("answers")
        val answer = (0 until choices.length()).map { choices.getJSONObject(it) }
            .firstOrNull { it.getString("answers_Id") == given.getString("answer_id") }
        answers.put(JSONObject().put("question", tr(question.get("question"), language))
            .put("answer", if (answer == null) given.optString("text") else tr(answer.get("answers"), language)))
    }
    val building = buildings.firstOrNull { it.id == order.buildingId }
    return JSONObject()
        .put("name", customer.firstName).put("phone", customer.phone.removePrefix("+")).put("email", customer.email)
        .put("country_name", place?.let { tr(it.first.get("country_name"), language) } ?: "")
        .put("city_name", place?.let { tr(it.second.get("city_name"), language) } ?: "")
        .put("building_number", order.building).put("unit_number", order.unit)
        .put("google_latitude", order.latitude).put("google_longitude", order.longitude)
        .put("category_name", categoryName(order, language))
        .put("preferred_time", slot(order.slotId).getString("preferred_time")).put("preferred_date", order.date)
        .put("image_1", order.images.getOrElse(0) { "" }).put("image_2", order.images.getOrElse(1) { "" })
        .put("image_3", order.images.getOrElse(2) { "" })
        .put("description", order.description).put("promo", order.promo)
        .put("payment_method", text("payment_" + order.payment, language))
        .put("landlord_name", building?.contactName ?: "")
        .put("invoice", quotationURL(call, order)).put("stages", JSONArray()).put("answers", answers)
        .put("color", stageColor(order.stage)).put("order_stage", stageTitle(order.stage, language))
        .put("can_edit", if (order.stage == 4 || order.stage == 5) "1" else "0")
        .put("stage_number", order.stage.toString())
        .put("reason_Id", order.reasonId).put("reason", order.reason)
        .put("completed", if (order.stage >= 9) "1" else "0")
        .put("order_sent", if (order.stage == 5) "1" else "0")
        .put("done_at", order.doneAt)
}

/** Orders whose preferred date lies within from and to ("yyyy-MM-dd" or empty). */
fun within(orders: List<Order>, from: String, to: String): List<Order> = orders.filter {
    (from.isEmpty() || it.date >= from.replace('-', '/')) && (to.isEmpty() || it.date <= to.replace('-', '/'))
}

fun State.stageCounts(orders: List<Order>, language: String): JSONArray {
    val stages = JSONArray()
    for (stage in 1..10) {
        stages.put(JSONObject().put("stage_Id", stage.toString()).put("title", stageTitle(stage, language))
            .put("count", orders.count { it.stage == stage }.toString()).put("color", stageColor(stage)))
    }
    return stages
}

fun money(value: Double): String = String.format(Locale.ENGLISH, "%.3f", value)

fun Provider.rating(state: State): String {
    val rates = state.orders.filter { it.providerId == id && it.rate.isNotEmpty() }.map { it.rate.toInt() }
    return if (rates.isEmpty()) "" else Math.round(rates.average()).toString()
}

/** The coming fourteen days, each with every time slot and the providers free then for the category and area. */
fun State.preferredDates(categoryId: String, areaId: String, language: String): JSONArray {
    val dates = JSONArray()
    val day = Calendar.getInstance()
    for (i in 1..14) {
        day.add(Calendar.DAY_OF_MONTH, 1)
        val busyKey = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.time)
        val times = JSONArray()
        for (slot in objects("slots")) {
            val free = JSONArray()
            providers.filter {
                categoryId in it.categories && areaId in it.areas && slot.getString("Id") !in it.busy[busyKey].orEmpty()
            }.forEach {
                free.put(JSONObject().put("Id", it.id).put("name", it.name).put("company_name", it.companyName)
                    .put("experience_provider", it.experience).put("rate", it.rating(this)).put("logo", it.logo))
            }
            times.put(JSONObject().put("Id", slot.getString("Id"))
                .put("preferred_time", slot.getString("preferred_time")).put("providers", free))
        }
        dates.put(JSONObject().put("date", SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(day.time))
            .put("preferred_time", times))
    }
    return dates
}

fun State.quotationPage(order: Order): String {
    val rows = order.lines.joinToString("") {
        "<tr><td>${it.description}</td><td>${it.quantity}</td><td>${it.unitPrice}</td></tr>"
    }
    return "<html><body><h1>${text("order_title", "en")} ${order.id}</h1><table>$rows</table>" +
        "<p>${money(order.total)}</p></body></html>"
}
