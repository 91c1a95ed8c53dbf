// Stand-in for the prayer-times API server (GET /v1/calendar), which no machine here reaches: it
// answers on 127.0.0.1 with one month of times computed by the adhan library, for tests and the
// launcher only; the app does not ship it.
package prayertimesapi

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.SunnahTimes
import com.batoulapps.adhan.data.DateComponents
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date

class PrayerTimesServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The query of each request, in the order they came. */
    val requests = mutableListOf<String>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/calendar") { answer(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty()
        synchronized(requests) { requests.add(query) }
        val params = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val latitude = params["latitude"]?.toDoubleOrNull()
        val longitude = params["longitude"]?.toDoubleOrNull()
        val (status, body) =
            if (latitude == null || longitude == null) 400 to mapOf("code" to 400, "status" to "Bad Request", "data" to "latitude and longitude are required")
            else 200 to mapOf("code" to 200, "status" to "OK", "data" to month(Coordinates(latitude, longitude), method(params["method"])))
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun method(id: String?) = when (id?.toIntOrNull()) {
        1 -> CalculationMethod.KARACHI
        2 -> CalculationMethod.NORTH_AMERICA
        4 -> CalculationMethod.UMM_AL_QURA
        5 -> CalculationMethod.EGYPTIAN
        8 -> CalculationMethod.DUBAI
        9 -> CalculationMethod.KUWAIT
        10 -> CalculationMethod.QATAR
        11 -> CalculationMethod.SINGAPORE
        else -> CalculationMethod.MUSLIM_WORLD_LEAGUE
    }

    private fun month(coordinates: Coordinates, method: CalculationMethod): List<Map<String, Any>> {
        val time = SimpleDateFormat("HH:mm (z)")
        val first = LocalDate.now().withDayOfMonth(1)
        return (0 until first.lengthOfMonth()).map { offset ->
            val day = first.plusDays(offset.toLong())
            val times = PrayerTimes(coordinates, DateComponents(day.year, day.monthValue, day.dayOfMonth), method.parameters)
            val timings = linkedMapOf<String, Date>(
                "Fajr" to times.fajr, "Sunrise" to times.sunrise, "Dhuhr" to times.dhuhr, "Asr" to times.asr,
                "Maghrib" to times.maghrib, "Isha" to times.isha, "Midnight" to SunnahTimes(times).middleOfTheNight
            ).mapValues { time.format(it.value) }
            val date = "%02d-%02d-%04d".format(day.dayOfMonth, day.monthValue, day.year)
            mapOf("timings" to timings, "date" to mapOf("gregorian" to mapOf("date" to date)))
        }
    }
}
