// What the backend stand-in keeps: the seed's fixed data, accounts and tokens, buildings, orders with their
// stages and quotation lines, busy dates and notifications. It starts from stubs/backend/seed.json.
package backend

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

interface Account {
    val id: String
    var password: String
    var token: String
    var firebaseToken: String
}

class Customer(
    override val id: String, var firstName: String, var phone: String, override var password: String, var email: String,
    val googleId: String, var areaId: String, var building: String, var unit: String,
    var buildingId: String = "", override var token: String = "", override var firebaseToken: String = ""
) : Account

class Provider(
    override val id: String, val name: String, val companyName: String, val type: String, val employees: String,
    val phone: String, override var password: String, val email: String, val logo: String,
    val areas: List<String>, val categories: List<String>, val experience: String = "",
    val busy: MutableMap<String, Set<String>> = HashMap(), override var token: String = "",
    override var firebaseToken: String = ""
) : Account

class Manager(
    override val id: String, val name: String, val phone: String, override var password: String, var invoiceLimit: String,
    override var token: String = "", override var firebaseToken: String = ""
) : Account

class Building(
    val id: String, val code: String, val name: String, val phoneNumber: String, val contactName: String,
    val areaId: String, val managerId: String
)

class Line(val id: String, val description: String, val quantity: String, val unitPrice: String)

class Order(
    val id: String, val customerId: String, val categoryId: String, var providerId: String,
    var latitude: String, var longitude: String, val description: String, var building: String, var unit: String,
    var date: String, var slotId: String, val promo: String, val payment: String, val answers: JSONArray,
    val images: List<String>, val buildingId: String, val insertAt: String
) {
    var stage = 1
    var reasonId = ""
    var reason = ""
    var rate = ""
    var doneAt = ""
    val lines = ArrayList<Line>()
    val total: Double get() = lines.sumOf { it.quantity.toDouble() * it.unitPrice.toDouble() }
}

class Notice(val title: String, val text: String, val date: String, val orderId: String, val orderTitle: String)

class Message(val name: String, val phone: String, val text: String)

class State(val seed: JSONObject) {
    val customers = ArrayList<Customer>()
    val providers = ArrayList<Provider>()
    val managers = ArrayList<Manager>()
    val buildings = ArrayList<Building>()
    val orders = ArrayList<Order>()
    val notices = HashMap<String, ArrayList<Notice>>()
    val messages = ArrayList<Message>()
    val files = HashMap<String, Pair<ByteArray, String>>()
    private var lastId = 1000

    companion object {
        val folder = File("stubs/backend")

        fun seeded(): State {
            val state = State(JSONObject(File(folder, "seed.json").readText()))
            state.load()
            return state
        }
    }

    fun nextId(): String = (++lastId).toString()

    fun newToken(): String = UUID.randomUUID().toString()

    fun now(): String = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(Date())

    /** A seed value given as {"en":…,"ar":…}, in the language asked. */
    fun tr(value: Any, language: String): String =
        if (value is JSONObject) value.optString(language, value.getString("en")) else value.toString()

    /** A copy of seed data with every {"en":…,"ar":…} replaced by its text in the language asked. */
    fun localized(value: Any, language: String): Any = when {
        value is JSONObject && value.has("en") -> tr(value, language)
        value is JSONObject -> JSONObject().also { copy -> value.keys().forEach { copy.put(it, localized(value.get(it), language)) } }
        value is JSONArray -> JSONArray().also { copy -> for (i in 0 until value.length()) copy.put(localized(value.get(i), language)) }
        else -> value
    }

    fun text(key: String, language: String): String = tr(seed.getJSONObject("texts").get(key), language)

    fun stageTitle(stage: Int, language: String): String =
        tr(seed.getJSONObject("stages").getJSONObject(stage.toString()).get("title"), language)

    fun stageColor(stage: Int): String = seed.getJSONObject("stages").getJSONObject(stage.toString()).getString("color")

    fun category(id: String): JSONObject = objects("categories").firstOrNull { it.getString("Id") == id }
        ?: throw Refused("Unknown category")

    fun slot(id: String): JSONObject = objects("slots").firstOrNull { it.getString("Id") == id }
        ?: throw Refused("Unknown time")

    fun objects(key: String): List<JSONObject> {
        val array = seed.getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /** Country, city and area of an area id, as seed objects. */
    fun place(areaId: String): Triple<JSONObject, JSONObject, JSONObject>? {
        for (country in objects("countries")) {
            val cities = country.getJSONArray("cities")
            for (i in 0 until cities.length()) {
                val areas = cities.getJSONObject(i).getJSONArray("areas")
                for (j in 0 until areas.length()) {
                    if (areas.getJSONObject(j).getString("area_Id") == areaId) {
                        return Triple(country, cities.getJSONObject(i), areas.getJSONObject(j))
                    }
                }
            }
        }
        return null
    }

    fun customer(id: String): Customer = customers.first { it.id == id }

    fun order(id: String): Order = orders.firstOrNull { it.id == id } ?: throw Refused("Unknown order")

    fun phoneTaken(phone: String): Boolean =
        customers.any { it.phone == phone } || providers.any { it.phone == phone }

    fun notify(account: String, notice: Notice) {
        notices.getOrPut(account) { ArrayList() }.add(0, notice)
    }

    /** Tells the customer, the provider and, for a building's order, its manager that the order moved on. */
    fun orderChanged(order: Order) {
        val category = tr(category(order.categoryId).get("name"), "en")
        val notice = Notice(text("order_title", "en") + " " + order.id, stageTitle(order.stage, "en"), now(),
            order.id, category)
        notify("c" + order.customerId, notice)
        if (order.providerId.isNotEmpty()) notify("p" + order.providerId, notice)
        buildings.firstOrNull { it.id == order.buildingId }?.let { notify("m" + it.managerId, notice) }
    }

    private fun load() {
        for (c in objects("customers")) {
            customers.add(Customer(c.getString("Id"), c.getString("first_name"), c.getString("phone"),
                c.getString("password"), c.getString("email"), "", c.getString("area_Id"),
                c.getString("building_number"), c.getString("unit_number"), c.getString("building_Id")))
        }
        for (p in objects("providers")) {
            providers.add(Provider(p.getString("Id"), p.getString("name"), p.getString("company_name"), "1",
                p.getString("number_employee"), p.getString("phone"), p.getString("password"), p.getString("email"),
                p.getString("logo"), strings(p.getJSONArray("areas")), strings(p.getJSONArray("categories")),
                p.getString("experience")))
        }
        for (m in objects("managers")) {
            managers.add(Manager(m.getString("Id"), m.getString("name"), m.getString("phone"), m.getString("password"),
                m.getString("invoice_limit")))
            val list = m.getJSONArray("buildings")
            for (i in 0 until list.length()) {
                val b = list.getJSONObject(i)
                buildings.add(Building(b.getString("Id"), b.getString("code"), b.getString("name"),
                    b.getString("phone_number"), b.getString("contact_name"), b.getString("area_Id"), m.getString("Id")))
            }
        }
        File(folder, "images").listFiles()!!.forEach { files["images/" + it.name] = Pair(it.readBytes(), "image/png") }
    }

    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
}
