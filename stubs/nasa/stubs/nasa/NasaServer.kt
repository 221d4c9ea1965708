// Stand-in for NASA's web services, used by the tests and by the README's start command; NOT part of the app.
// These machines cannot reach NASA, so this small in-process HTTP server does the services' work on the
// data in nasa_catalog.json: the Astronomy Picture of the Day API (GET /planetary/apod), the NASA image
// library search (GET /search), and the media their answers point at (any *.jpg is drawn on the fly).
package stubs.nasa

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.random.Random

/** One APOD entry: an image (`name` of its file) or a video (`video`: a YouTube id). */
private class ApodEntry(val name: String?, val video: String?, val title: String, val explanation: String)

/** One image-library item; its date is [yearsBack] years before the current year, on [monthDay] ("MM-DD"). */
private class LibraryItem(
    @SerializedName("nasa_id") val nasaId: String,
    val title: String,
    val description: String,
    @SerializedName("years_back") val yearsBack: Int,
    @SerializedName("month_day") val monthDay: String,
    val keywords: List<String>?,
    val center: String?,                                         // default "JPL"
    @SerializedName("media_type") val mediaType: String?,        // default "image"
    @SerializedName("secondary_creator") val secondaryCreator: String?,
) {
    val type get() = mediaType ?: "image"
    val kws get() = keywords.orEmpty()

    /** The creation date, counted from [today]'s year; a day later than today in the current year becomes today. */
    fun dateCreated(today: LocalDate): LocalDate =
        minOf(MonthDay.parse("--$monthDay").atYear(today.year - yearsBack), today)
}

private class Catalog(val apod: List<ApodEntry>, val items: List<LibraryItem>)

class NasaServer {
    /** Requests allowed per api_key on APOD; 0 = no limit. Setting it starts the counts anew. */
    var keyLimit = 0
        set(value) {
            field = value
            requestsPerKey.clear()
        }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val catalog: Catalog = NasaServer::class.java.getResourceAsStream("/nasa_catalog.json")!!
        .reader(Charsets.UTF_8).use { gson.fromJson(it, Catalog::class.java) }
    private val requestsPerKey = ConcurrentHashMap<String, AtomicInteger>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** "http://127.0.0.1:PPPP/", a four-digit port, once started. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "NasaServer not started" }.address.port}/"

    /** Binds 127.0.0.1 on a free port in 8000..9999 (from a random one on) and starts serving. */
    fun start(): NasaServer {
        check(server == null) { "NasaServer already started" }
        val first = Random.nextInt(8000, 10000)
        for (i in 0 until 2000) {
            val port = 8000 + (first - 8000 + i) % 2000
            val s = try {
                HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            } catch (e: BindException) {
                continue
            }
            val threads = Executors.newFixedThreadPool(8) { r -> Thread(r, "nasa-stub").apply { isDaemon = true } }
            s.createContext("/") { handle(it) }
            s.executor = threads
            s.start()
            server = s
            pool = threads
            return this
        }
        throw BindException("no free port in 8000..9999")
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val params = parseQuery(ex.requestURI.rawQuery)
            when {
                path == "/planetary/apod" -> apod(ex, params)
                path == "/search" -> search(ex, params)
                path.endsWith(".jpg") -> send(ex, 200, "image/jpeg", jpeg(path))
                else -> fail(ex, 404, "Not found: ${ex.requestURI.path}")
            }
        } catch (e: IllegalArgumentException) { // a malformed %-escape in the query
            fail(ex, 400, e.message ?: "bad request")
        } finally {
            ex.close()
        }
    }

    // ---- APOD ----

    private fun apod(ex: HttpExchange, params: Map<String, String>) {
        val key = params["api_key"].orEmpty()
        // The real api.nasa.gov rejects unknown keys, but here any non-empty key passes.
        if (key.isEmpty()) return fail(ex, 403, "No api_key was supplied.")
        // The real rate limit is counted per hour, but these counts never reset unless keyLimit is
        // set again, and the default 0 lets every request through.
        if (keyLimit > 0 && requestsPerKey.computeIfAbsent(key) { AtomicInteger() }.incrementAndGet() > keyLimit)
            return fail(ex, 429, "You have exceeded your rate limit of $keyLimit requests.")
        val today = LocalDate.now()
        // Only date is read, so the real API's start_date, end_date and count, which return a
        // list, are ignored here.
        val raw = params["date"]
        val date = if (raw.isNullOrEmpty()) today
        else parseDate(raw) ?: return fail(ex, 400, "time data '$raw' does not match format '%Y-%m-%d'")
        if (date.isBefore(FIRST_APOD) || date.isAfter(today))
            return fail(ex, 400, "Date must be between ${FIRST_APOD.format(SHOWN)} and ${today.format(SHOWN)}.")

        // Entries repeat in a cycle by epoch day: with 10 entries, a date and the date 10 days
        // later give the same entry, where the real archive has its own picture per day.
        val entry = catalog.apod[Math.floorMod(date.toEpochDay(), catalog.apod.size.toLong()).toInt()]
        val answer = linkedMapOf<String, Any>("date" to date.toString(), "title" to entry.title,
            "explanation" to entry.explanation)
        if (entry.video != null) {
            answer["media_type"] = "video"
            answer["url"] = "https://www.youtube.com/embed/${entry.video}?rel=0"
        } else {
            val image = "${url}apod/image/${date.format(YYMM)}/${entry.name}.jpg"
            answer["media_type"] = "image"
            answer["url"] = image
            // hdurl repeats url here, where the real API links a separate high-resolution file.
            answer["hdurl"] = image
        }
        answer["service_version"] = "v1"
        sendJson(ex, 200, answer)
    }

    /** Accepts yyyy-M-d as well as yyyy-MM-dd. */
    private fun parseDate(s: String): LocalDate? {
        val parts = s.trim().split('-')
        if (parts.size != 3) return null
        return try {
            LocalDate.of(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        } catch (e: NumberFormatException) {
            null
        } catch (e: DateTimeException) {
            null
        }
    }

    // ---- image library ----

    private fun search(ex: HttpExchange, params: Map<String, String>) {
        val today = LocalDate.now()
        val q = params["q"].orEmpty().trim()
        val keyword = params["keywords"].orEmpty().trim()
        val types = params["media_type"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val center = params["center"].orEmpty().trim()
        val yearStart = params["year_start"]?.trim()?.toIntOrNull()
        val yearEnd = params["year_end"]?.trim()?.toIntOrNull()
        val page = (params["page"]?.trim()?.toIntOrNull() ?: 1).coerceAtLeast(1)

        // Dates are counted from today's year on each request, so an item's date_created moves
        // forward year by year, unlike the real library's fixed dates.
        val hits = catalog.items.map { it to it.dateCreated(today) }.filter { (item, date) ->
            (q.isEmpty() || item.title.contains(q, true) || item.description.contains(q, true) ||
                item.kws.any { it.contains(q, true) }) &&
                (keyword.isEmpty() || item.kws.any { it.equals(keyword, true) }) &&
                (types.isEmpty() || types.any { it.equals(item.type, true) }) &&
                (center.isEmpty() || center.equals(item.center ?: "JPL", true)) &&
                (yearStart == null || date.year >= yearStart) &&
                (yearEnd == null || date.year <= yearEnd)
        }.sortedWith(compareByDescending<Pair<LibraryItem, LocalDate>> { it.second }.thenBy { it.first.nasaId })

        val items = hits.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { (item, date) -> itemJson(item, date) }
        sendJson(ex, 200, mapOf("collection" to mapOf(
            "version" to "1.0",
            "href" to "${url}search?${ex.requestURI.rawQuery.orEmpty()}",
            "items" to items,
            "metadata" to mapOf("total_hits" to hits.size))))
    }

    private fun itemJson(item: LibraryItem, date: LocalDate): Map<String, Any> {
        val id = item.nasaId
        val data = linkedMapOf<String, Any>("nasa_id" to id, "title" to item.title, "description" to item.description,
            "date_created" to "${date}T00:00:00Z", "media_type" to item.type, "keywords" to item.kws,
            "center" to (item.center ?: "JPL"))
        item.secondaryCreator?.let { data["secondary_creator"] = it }
        // The collection.json href gets a 404 here, since this server serves only .jpg media.
        return mapOf(
            "href" to "${url}${item.type}/$id/collection.json",
            "data" to listOf(data),
            "links" to listOf(mapOf("href" to "${url}${item.type}/$id/$id~thumb.jpg", "rel" to "preview",
                "render" to "image")))
    }

    // ---- media and plumbing ----

    /** A small JPEG of one colour that depends on the path. */
    private fun jpeg(path: String): ByteArray {
        // Any .jpg path gets a one-colour 64×48 image from the path's hash, even a path no answer
        // named, where the real hosts serve the actual picture or a 404.
        val (w, h) = 64 to 48
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, w, h, IntArray(w * h) { path.hashCode() and 0xFFFFFF }, 0, w)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val eq = it.indexOf('=')
            if (eq < 0) decode(it) to "" else decode(it.substring(0, eq)) to decode(it.substring(eq + 1))
        }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun fail(ex: HttpExchange, code: Int, msg: String) =
        sendJson(ex, code, mapOf("code" to code, "msg" to msg, "service_version" to "v1"))

    private fun sendJson(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, contentType: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private companion object {
        const val PAGE_SIZE = 100
        val FIRST_APOD: LocalDate = LocalDate.of(1995, 6, 16)
        val YYMM: DateTimeFormatter = DateTimeFormatter.ofPattern("yyMM")
        val SHOWN: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy", java.util.Locale.US)
    }
}
