// Stands in for the LanreTix server that Api.kt and Profile.kt call: /api/..., the sign-in start at
// /oauth/{name}/start and the live socket /api/live/{code}. An okhttp3 MockWebServer on loopback, run
// in-process; its Dispatcher routes each request to the handlers below. State is kept in memory and every
// answer is computed from the requests and from stubs/library.json (the music services' libraries).
// Errors come back as HTTP 4xx with {"error": "..."}, as Api.errorOf reads them.
package dev.lanretix.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A 4xx answer: [code] and the text that goes in {"error": ...}. */
class StubError(val code: Int, message: String) : Exception(message)

private const val MIX_READS = 3      // reads of a MIXING sesh until it is READY; songs land in between
private const val IMPORT_READS = 3   // library reads until the import workflow is done
private const val PAGE = 20          // songs per /library/tracks page
private const val PER_VIBE = 6       // songs per vibe in a mix
private const val FILL = 12          // queue length "fill" tops up to
private const val REACH = 1500.0     // metres within which a pinned sesh counts as nearby
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun stamp() = Instant.now().toString()
private fun clock() = System.currentTimeMillis()
private fun fail(code: Int, message: String): Nothing = throw StubError(code, message)
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
private fun slug(g: String) = g.lowercase().trim().replace(Regex("\\s+"), "-")
private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }
private fun round2(x: Double) = Math.round(x * 100) / 100.0

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}
private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonObject.strs(k: String) = arr(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

class StubServer(dataFile: File = File("stubs/library.json")) {
    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json", val location: String? = null)
    private class Pl(val id: String, val name: String, val service: String, val songs: List<String>)
    private class Person(val id: String, val name: String, val service: String, val image: String?) {
        val playlists = mutableListOf<Pl>()
        val links = mutableListOf(service)
        var reads = 0; var startedAt = stamp(); var doneAt: String? = null; var forced: String? = null; var error: String? = null
    }
    /** A queued song: its track id ("service:songId") and who queued it. */
    private class Entry(val track: String, val by: String) { val song get() = track.substringAfter(':') }
    private class Sesh(val code: String, val host: String, var title: String) {
        val id = "sesh-" + code.lowercase()
        var guest: String? = null; var status = "WAITING"; var renamed = false; var reads = 0; var touched = System.nanoTime()
        var cover: ByteArray? = null; var coverUrl: String? = null; var eq: JsonObject? = null
        val pins = LinkedHashMap<String, Pair<Double, Double>>()
        var player: String? = null; var platform: String? = null; var deviceId: String? = null; var hint: String? = null
        var playing = false; var now: Entry? = null; val next = mutableListOf<Entry>(); val played = mutableListOf<JsonObject>()
        var version = 0; var posMs = 0L; var since = 0L
        val woken = mutableSetOf<String>(); val heat = HashMap<String, LongArray>()
    }

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val services = data.getValue("services").jsonObject
    private val remote = data.strs("remote").toSet()
    private val eras = data.arr("eras").map { it.jsonObject }
    private val arches = data.arr("archetypes").map { it.jsonObject }
    private val low = obj("id" to "low-signal", "name" to "Low Signal", "blurb" to "Songs that fit no vibe yet.")
    private val speakers = data.arr("speakers").map { it.jsonObject }
    private val songs = data.arr("songs").map { it.jsonObject }.associateBy { it.str("id")!! }
    private val accounts = data.arr("accounts").map { it.jsonObject }
    private val genreNames = songs.values.flatMap { it.strs("genres") }.associateBy(::slug).mapValues { cap(it.value) }
    // How much of everyone's songs each vibe holds, so a fit can say it leans more than the crowd.
    private val crowd = accounts.flatMap { a -> a.arr("playlists").flatMap { it.jsonObject.strs("songs") } }
        .let { all -> all.groupingBy { familyOf(it) }.eachCount().mapValues { it.value.toDouble() / all.size } }

    private val lock = Any()
    private val users = LinkedHashMap<String, Person>()
    private val seshes = LinkedHashMap<String, Sesh>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    private val server = MockWebServer()

    /** Spans posted to /api/profile, oldest first. */
    val spans = mutableListOf<JsonObject>()
    /** Mixes saved through .../exports, as "CODE -> userId". */
    val exports = mutableListOf<String>()
    /** The last track id each user played through /api/users/{id}/play. */
    val lastPlayed = HashMap<String, String>()
    /** http://host:port of the running stand-in; empty until [start]. */
    var origin = ""
        private set

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        val loop = InetAddress.getLoopbackAddress()
        server.start(loop, 0)
        origin = HttpUrl.Builder().scheme("http").host(loop.hostAddress).port(server.port).build().toString().trimEnd('/')
        return origin
    }

    fun shutdown() {
        synchronized(lock) { sockets.values.flatten().forEach { it.close(1001, "shutdown") }; sockets.clear() }
        server.shutdown()
    }

    // ── for tests: the sign-in stand-in and the other phone, called in-process ──

    /** The sign-in stand-in, as GET /oauth/{name}/start answers it: the return link with connected= or authError=. */
    fun signIn(name: String, linkTo: String? = null, clientId: String? = null, returnTo: String = "lanretix://auth"): String {
        synchronized(lock) {
            val sep = if ('?' in returnTo) "&" else "?"
            val home = linkTo?.let { users[it] }
            val error = when {
                name !in served() -> "${serviceName(name)} sign-in isn't available yet."
                name == "apple" && clientId.isNullOrBlank() -> "Apple Music needs this phone's client id."
                linkTo != null && home == null -> "Sign in again, then link ${serviceName(name)}."
                else -> null
            }
            if (error != null) return "$returnTo${sep}authError=${enc(error)}"
            val id = if (home != null) link(home, name) else accounts.first { it.str("service") == name && free(it) }.let { users[it.str("id")] ?: make(it) }.id
            return "$returnTo${sep}connected=${enc(id)}"
        }
    }

    /** Signs in with [name] and returns the user id. */
    fun userFor(name: String, clientId: String? = "stand-in"): String = signIn(name, clientId = clientId).let { link ->
        Regex("connected=([^&]+)").find(link)?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") } ?: throw StubError(400, link)
    }

    /** Any route, in-process: returns the answer's text, throws [StubError] on 4xx. */
    fun call(method: String, path: String, body: String = "{}"): String {
        val r = handle(method, "http://stub$path".toHttpUrl(), body.toByteArray())
        if (r.code >= 400) throw StubError(r.code, Json.parseToJsonElement(r.bytes.decodeToString()).jsonObject.str("error").orEmpty())
        return r.bytes.decodeToString()
    }

    private fun callObj(method: String, path: String, body: JsonObject) = Json.parseToJsonElement(call(method, path, body.toString())).jsonObject

    /** Starts a sesh for [userId]; returns its invite code. */
    fun createSession(userId: String): String = callObj("POST", "/api/sessions", obj("hostUserId" to userId)).str("inviteCode")!!
    fun joinSession(code: String, userId: String): JsonObject = callObj("POST", "/api/sessions/$code/join", obj("guestUserId" to userId))
    fun dropPin(code: String, userId: String, lat: Double, lng: Double): JsonObject =
        callObj("POST", "/api/sessions/$code/presence", obj("userId" to userId, "lat" to lat, "lng" to lng))
    fun jam(code: String, userId: String, action: String, trackId: String? = null): JsonObject =
        callObj("POST", "/api/sessions/$code/jam", obj("userId" to userId, "action" to action, "trackId" to trackId, "platform" to "android"))

    /** The sesh as GET would show it, without counting as a read. */
    fun session(code: String): JsonObject? = synchronized(lock) { seshes[code]?.let(::view) }
    fun sessionCodes(): List<String> = synchronized(lock) { seshes.keys.toList() }
    /** Holds the user's import workflow at "paused" or "error" until the next sync. */
    fun pauseImport(userId: String) { synchronized(lock) { person(userId).forced = "paused" } }
    fun failImport(userId: String, error: String) { synchronized(lock) { person(userId).let { it.forced = "error"; it.error = error } } }

    // ── HTTP ──

    private fun answer(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return MockResponse().setResponseCode(400)
        val p = url.pathSegments
        if (p.size == 3 && p[0] == "api" && p[1] == "live") synchronized(lock) {
            if (p[2].uppercase() in seshes) return MockResponse().withWebSocketUpgrade(listener(p[2].uppercase()))
        }
        val r = handle(req.method ?: "GET", url, req.body.readByteArray())
        val out = MockResponse().setResponseCode(r.code).setHeader("Content-Type", r.type).setBody(Buffer().write(r.bytes))
        r.location?.let { out.setHeader("Location", it) }
        return out
    }

    private fun listener(room: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets.getOrPut(room) { mutableListOf() } += webSocket }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { forget(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(ws: WebSocket) { synchronized(lock) { sockets.values.forEach { it.remove(ws) } } }

    private fun handle(method: String, url: HttpUrl, body: ByteArray): Reply {
        val r = synchronized(lock) {
            try { route(method, url, body) } catch (e: StubError) { Reply(e.code, obj("error" to e.message).toString().toByteArray()) }
        }
        val p = url.pathSegments
        // Every change to a sesh is told to its live sockets; the app refetches on any message.
        if (method != "GET" && r.code < 400 && p.size >= 3 && p[0] == "api" && p[1] == "sessions") tell(p[2].uppercase())
        return r
    }

    private fun tell(code: String) {
        synchronized(lock) {
            val gone = code !in seshes
            sockets[code]?.toList()?.forEach { if (gone) it.close(1000, "deleted") else it.send("changed") }
            if (gone) sockets.remove(code)
        }
    }

    private fun ok(body: JsonElement) = Reply(200, body.toString().toByteArray())

    private fun route(m: String, url: HttpUrl, raw: ByteArray): Reply {
        val p = url.pathSegments
        val body by lazy { runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrElse { fail(400, "Send a JSON object.") } }
        fun q(k: String) = url.queryParameter(k)
        fun at(vararg s: String) = p.size == s.size && s.indices.all { s[it] == "*" || s[it] == p[it] }
        return when {
            m == "GET" && at("api", "providers") -> ok(JsonObject(services.keys.associateWith { JsonPrimitive(it in served()) }))
            m == "GET" && at("oauth", "*", "start") ->
                Reply(302, ByteArray(0), location = signIn(p[1], q("linkTo"), q("clientId"), q("returnTo") ?: fail(400, "returnTo is missing.")))
            m == "GET" && at("api", "users", "*", "library") -> ok(library(person(p[2])))
            m == "GET" && at("api", "users", "*", "library", "tracks") -> ok(page(person(p[2]), q("tag"), q("q"), q("offset")?.toIntOrNull() ?: 0))
            m == "POST" && at("api", "users", "*", "library", "sync") -> ok(sync(person(p[2])))
            m == "POST" && at("api", "users", "*", "play") -> ok(play(person(p[2]), body.str("trackId") ?: fail(400, "Say which song.")))
            m == "DELETE" && at("api", "users", "*", "library") -> { users.remove(person(p[2]).id); ok(obj("ok" to true)) }
            m == "GET" && at("api", "users", "*", "sessions") ->
                ok(JsonArray(seshes.values.filter { p[2] == it.host || p[2] == it.guest }.sortedByDescending { it.touched }.map(::view)))
            m == "POST" && at("api", "sessions") -> ok(view(create(person(body.str("hostUserId") ?: fail(400, "Say who hosts.")))))
            p.size >= 3 && p[0] == "api" && p[1] == "sessions" -> ok(seshRoute(m, sesh(p[2]), p.drop(3).joinToString("/"), url, raw) { body })
            m == "GET" && at("api", "nearby") ->
                ok(nearby(q("lat")?.toDoubleOrNull() ?: fail(400, "lat and lng are needed."), q("lng")?.toDoubleOrNull() ?: fail(400, "lat and lng are needed.")))
            m == "GET" && at("api", "lyrics") -> ok(lyrics(q("title") ?: fail(400, "Say which song."), q("artist").orEmpty()))
            m == "POST" && at("api", "profile") -> { spans += body.arr("events").map { it.jsonObject }; ok(obj("ok" to true, "kept" to spans.size)) }
            m == "GET" && at("art", "*") -> Reply(200, art(p[1]), "image/png")
            m == "GET" && at("covers", "*") -> Reply(200, seshes[p[1].removeSuffix(".jpg")]?.cover ?: fail(404, "No cover here."), "image/jpeg")
            else -> fail(404, "Nothing at $m ${url.encodedPath}.")
        }
    }

    private fun seshRoute(m: String, s: Sesh, rest: String, url: HttpUrl, raw: ByteArray, body: () -> JsonObject): JsonElement {
        // The cover and DELETE carry userId in the query; everything else in the JSON body.
        val uid by lazy { (url.queryParameter("userId") ?: body().str("userId") ?: fail(400, "Say who you are.")).also { member(s, it) } }
        if (m != "GET") s.touched = System.nanoTime()
        when {
            m == "GET" && rest == "" -> advance(s)
            m == "PATCH" && rest == "" -> {
                uid; s.title = body().str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Give the sesh a name."); s.renamed = true
            }
            m == "DELETE" && rest == "" -> { if (uid == s.host) seshes.remove(s.code) else unjoin(s); return obj("ok" to true) }
            m == "POST" && rest == "join" -> join(s, person(body().str("guestUserId") ?: fail(400, "Say who joins.")))
            m == "POST" && rest == "practice" -> { uid; join(s, practiceGuest()) }
            m == "POST" && rest == "leave" -> if (s.player == uid) { release(s); s.version++ }
            m == "POST" && rest == "presence" -> {
                uid; s.pins[uid] = (body().num("lat") ?: fail(400, "lat and lng are needed.")) to (body().num("lng") ?: fail(400, "lat and lng are needed."))
            }
            m == "POST" && rest == "eq" -> {
                val cur = s.eq; val b = body()
                s.eq = obj("preset" to (b.str("preset") ?: cur?.str("preset") ?: "flat"), "bands" to (b["bands"] ?: cur?.get("bands") ?: JsonArray(emptyList())),
                    "listening" to (b.bool("listening") ?: cur?.bool("listening") ?: false), "userId" to uid)
            }
            m == "GET" && rest == "speakers" -> return obj("pickedId" to s.deviceId, "pickedName" to s.deviceId?.let { deviceName(s) }, "devices" to devices(s, uid))
            m == "POST" && rest == "jam" -> jam(s, uid, body())
            m == "POST" && rest == "cover" -> {
                uid; if (raw.size < 4 || raw[0] != 0xFF.toByte() || raw[1] != 0xD8.toByte()) fail(400, "Send the cover as a JPEG.")
                s.cover = raw; s.coverUrl = "$origin/covers/${s.code}.jpg?v=${raw.contentHashCode().toUInt()}"
            }
            m == "POST" && rest == "exports" -> return export(s, person(uid))
            else -> fail(404, "Nothing at $m ${url.encodedPath}.")
        }
        return view(s)
    }

    // ── users and libraries ──

    private fun free(a: JsonObject) = a.str("owner") == null && a.bool("practice") != true
    private fun served() = accounts.filter(::free).mapNotNull { it.str("service") }.toSet()
    private fun serviceName(id: String) = services.str(id) ?: id
    private fun person(id: String) = users[id] ?: fail(404, "No such user. Sign in again.")
    private fun first(u: Person?) = u?.name?.substringBefore(' ') ?: "Someone"
    private fun url(rel: String?) = rel?.let { if (it.startsWith("http")) it else "$origin/$it" }
    private fun pls(a: JsonObject) = a.arr("playlists").map { it.jsonObject }.map { Pl(it.str("id")!!, it.str("name")!!, a.str("service")!!, it.strs("songs")) }

    private fun make(a: JsonObject) = Person(a.str("id")!!, a.str("name")!!, a.str("service")!!, a.str("image")).also { u ->
        u.playlists += pls(a); users[u.id] = u
    }

    private fun practiceGuest() = accounts.first { it.bool("practice") == true }.let { users[it.str("id")] ?: make(it) }

    /** Links [name] to [u]: that service's account of the same person (if the data has one) joins the library. */
    private fun link(u: Person, name: String): String {
        if (name in u.links) return u.id
        u.links += name
        accounts.firstOrNull { it.str("service") == name && it.str("owner") == u.id }?.let { u.playlists += pls(it) }
        restart(u)
        return u.id
    }

    private fun restart(u: Person) { u.reads = 0; u.doneAt = null; u.forced = null; u.error = null; u.startedAt = stamp() }

    /** Song id -> the first playlist that holds it. */
    private fun own(u: Person) = LinkedHashMap<String, Pl>().apply { u.playlists.forEach { p -> p.songs.forEach { putIfAbsent(it, p) } } }

    private fun user(u: Person) = obj("id" to u.id, "displayName" to u.name, "serviceName" to serviceName(u.service), "imageUrl" to url(u.image))

    private fun lenMs(sid: String) = (songs[sid]?.int("len") ?: 200) * 1000
    private fun eraOf(year: Int?) = year?.let { y -> eras.firstOrNull { y <= (it.int("to") ?: 9999) }?.str("id") }
    private fun familyOf(sid: String): String {
        val tags = songs[sid]?.strs("genres")?.map(::slug).orEmpty()
        return arches.firstOrNull { a -> a.strs("genres").any { it in tags } }?.str("id") ?: "low-signal"
    }
    private fun tagsOf(s: JsonObject) =
        s.strs("genres").flatMap { listOf(it.lowercase(), slug(it)) } + listOfNotNull(eraOf(s.int("year")), s.str("mood"), s.str("instrument"))

    private fun track(sid: String, service: String): JsonObject {
        val s = songs[sid] ?: fail(404, "No such song.")
        val tag = s.str("mood") ?: s.str("instrument")
        return obj("id" to "$service:$sid", "title" to s.str("title"), "artist" to s.str("artist"), "album" to s.str("album"),
            "imageUrl" to url(s.str("cover")), "released" to s.int("year"), "genres" to s.strs("genres"), "mood" to s.str("mood"),
            "instrument" to s.str("instrument"), "durationMs" to lenMs(sid), "theoryLine" to listOfNotNull(tag, s.strs("genres").firstOrNull()).joinToString(" "))
    }

    private fun library(u: Person): JsonObject {
        u.reads++
        return obj("user" to user(u),
            "playlists" to u.playlists.map { p ->
                obj("id" to p.id, "name" to p.name, "imageUrl" to url(p.songs.firstOrNull()?.let { songs[it] }?.str("cover")), "tracks" to p.songs.map { track(it, p.service) })
            },
            "taste" to taste(u), "workflow" to workflow(u), "shards" to 0, "shardSize" to 200, "links" to u.links)
    }

    /** The import: running for the first reads after sign-in, a link or a sync, then done. */
    private fun workflow(u: Person): JsonObject {
        val songsN = own(u).size; val lists = u.playlists.size
        val status = u.forced ?: if (u.reads >= IMPORT_READS) "done" else "running"
        if (status == "done" && u.doneAt == null) u.doneAt = stamp()
        val f = if (status == "done") 1.0 else u.reads.toDouble() / IMPORT_READS
        val line = when (status) {
            "done" -> "All $songsN songs read."
            "paused" -> "${serviceName(u.service)} asked us to slow down. Picking up soon."
            "error" -> u.error ?: "The import stopped."
            else -> "Read ${(lists * f).toInt()} of $lists playlists."
        }
        val platforms = u.links.map { s ->
            obj("id" to s, "name" to serviceName(s), "status" to status, "stage" to if (status == "done") "done" else if (f < 0.5) "playlists" else "songs",
                "line" to line, "playlists" to (lists * f).toInt(), "playlistGoal" to lists, "tracks" to (songsN * f).toInt(), "trackGoal" to songsN)
        }
        return obj("userId" to u.id, "status" to status, "platforms" to platforms, "startedAt" to u.startedAt,
            "updatedAt" to (u.doneAt ?: stamp()), "error" to if (status == "error") line else null)
    }

    private fun sync(u: Person): JsonObject {
        restart(u)
        return obj("status" to "running", "playlists" to u.playlists.size, "tracks" to own(u).size)
    }

    /** Genre, era, mood, instrument and vibe shares of the user's songs, and links between rows that share songs. */
    private fun taste(u: Person, light: Boolean = false): JsonObject {
        val mine = own(u).map { (sid, p) -> sid to p.service }
        val n = maxOf(1, mine.size)
        fun rows(key: (JsonObject) -> List<String>, name: (String) -> String) = mine
            .flatMap { t -> key(songs.getValue(t.first)).distinct().map { it to t } }
            .groupBy({ it.first }, { it.second }).map { (id, hits) -> Triple(id, name(id), hits) }
            .sortedByDescending { it.third.size }
        fun row(r: Triple<String, String, List<Pair<String, String>>>) = obj("id" to r.first, "name" to r.second, "songs" to r.third.size,
            "share" to round2(r.third.size.toDouble() / n), "covers" to r.third.mapNotNull { url(songs.getValue(it.first).str("cover")) }.distinct().take(4),
            "tracks" to if (light) emptyList<JsonObject>() else r.third.take(8).map { track(it.first, it.second) })
        val vibes = arches + low
        val genre = rows({ s -> s.strs("genres").map(::slug) }) { genreNames[it] ?: it }
        val era = rows({ s -> listOfNotNull(eraOf(s.int("year"))) }) { id -> eras.first { it.str("id") == id }.str("name") ?: id }
        val mood = rows({ listOfNotNull(it.str("mood")) }, ::cap)
        val inst = rows({ listOfNotNull(it.str("instrument")) }, ::cap)
        val fits = rows({ listOf(familyOf(it.str("id")!!)) }) { id -> vibes.first { it.str("id") == id }.str("name") ?: id }
        val nodes = (mood + inst + fits).map { r -> r.first to r.third.map { it.first }.toSet() }
        val links = nodes.indices.flatMap { i ->
            (i + 1 until nodes.size).mapNotNull { k ->
                val shared = nodes[i].second.intersect(nodes[k].second).size
                if (shared == 0) null
                else obj("a" to nodes[i].first, "b" to nodes[k].first, "w" to round2(shared.toDouble() / min(nodes[i].second.size, nodes[k].second.size)))
            }
        }
        return obj("tracks" to mine.size, "era" to era.map(::row), "genre" to genre.map(::row), "mood" to mood.map(::row),
            "instrument" to inst.map(::row), "links" to links,
            "archetypes" to fits.map { r ->
                JsonObject(row(r) + mapOf("blurb" to j(vibes.first { it.str("id") == r.first }.str("blurb")),
                    "over" to j(r.third.size.toDouble() / n > (crowd[r.first] ?: 0.0))))
            })
    }

    private fun page(u: Person, tag: String?, q: String?, offset: Int): JsonObject {
        val needle = q?.trim()?.lowercase().orEmpty()
        val hits = own(u).filter { (sid, _) ->
            val s = songs.getValue(sid)
            (tag.isNullOrBlank() || tag.lowercase() in tagsOf(s)) &&
                (needle.isEmpty() || s.str("title")!!.lowercase().contains(needle) || s.str("artist")!!.lowercase().contains(needle))
        }
        val from = offset.coerceAtLeast(0)
        return obj("tag" to tag.orEmpty(), "total" to hits.size, "offset" to from,
            "tracks" to hits.entries.drop(from).take(PAGE).map { track(it.key, it.value.service) })
    }

    private fun play(u: Person, trackId: String): JsonObject {
        track(trackId.substringAfter(':'), u.service)
        if (u.service !in remote) fail(409, "${serviceName(u.service)} can't play from the server. Open it on the phone.")
        lastPlayed[u.id] = trackId
        return obj("status" to "ok", "trackId" to trackId)
    }

    private fun lyrics(title: String, artist: String): JsonElement {
        val s = songs.values.firstOrNull { it.str("title").equals(title, true) && (artist.isBlank() || it.str("artist").equals(artist, true)) } ?: return JsonNull
        if (s.bool("instrumental") == true) return obj("plain" to "", "lines" to emptyList<Any>(), "synced" to false, "source" to "stand-in", "instrumental" to true)
        val lines = (data["lyrics"] as? JsonObject)?.arr(s.str("id")!!)?.map { it.jsonArray }.orEmpty()
        if (lines.isEmpty()) return JsonNull
        return obj("plain" to lines.joinToString("\n") { it[1].jsonPrimitive.content }, "synced" to true, "source" to "stand-in", "instrumental" to false,
            "lines" to lines.map { obj("ms" to it[0].jsonPrimitive.long, "text" to it[1].jsonPrimitive.content) })
    }

    // ── seshes ──

    private fun sesh(code: String) = seshes[code.uppercase()] ?: fail(404, "No sesh with that code.")
    private fun member(s: Sesh, uid: String) { if (uid != s.host && uid != s.guest) fail(403, "You're not in this sesh.") }

    private fun create(h: Person): Sesh {
        var code: String
        do { code = (1..6).map { CODE_CHARS.random() }.joinToString("") } while (code in seshes)
        return Sesh(code, h.id, "${first(h)}'s sesh").also { seshes[code] = it }
    }

    private fun join(s: Sesh, g: Person) {
        if (g.id == s.host || g.id == s.guest) return
        if (s.guest != null) fail(409, "This sesh already has two people.")
        s.guest = g.id; s.status = "MIXING"; s.reads = 0
        if (!s.renamed) s.title = "${first(users[s.host])} × ${first(g)}"
    }

    private fun unjoin(s: Sesh) {
        if (s.player == s.guest) release(s)
        s.guest = null; s.status = "WAITING"; s.reads = 0
        if (!s.renamed) s.title = "${first(users[s.host])}'s sesh"
    }

    private fun release(s: Sesh) { s.posMs = pos(s); s.playing = false; s.player = null; s.deviceId = null }

    /** A read of a MIXING sesh lands more songs; the last one makes it READY and names it after its biggest vibe. */
    private fun advance(s: Sesh) {
        if (s.status != "MIXING" || ++s.reads < MIX_READS) return
        s.status = "READY"
        val top = revealed(s).maxByOrNull { it.second.size } ?: return
        if (!s.renamed) s.title = "${top.first.str("name")} · ${first(users[s.host])} + ${first(s.guest?.let { users[it] })}"
    }

    /** The mix: per vibe, songs both saved first, then the host's and the guest's in turn. */
    private fun mixGroups(h: Person, g: Person): List<Pair<JsonObject, List<JsonObject>>> {
        val ht = own(h); val gt = own(g)
        val ids = (ht.keys + gt.keys).toList()
        return (arches + low).mapNotNull { def ->
            val mine = ids.filter { familyOf(it) == def.str("id") }
            val hostOnly = mine.filter { it !in gt }; val guestOnly = mine.filter { it !in ht }
            val woven = (0 until maxOf(hostOnly.size, guestOnly.size)).flatMap { listOfNotNull(hostOnly.getOrNull(it), guestOnly.getOrNull(it)) }
            val picks = (mine.filter { it in ht && it in gt } + woven).take(PER_VIBE)
            if (picks.isEmpty()) null else def to picks.map { item(it, ht[it], gt[it], h, g) }
        }
    }

    private fun item(sid: String, hp: Pl?, gp: Pl?, h: Person, g: Person): JsonObject {
        val t = track(sid, (hp ?: gp)!!.service)
        val inclusion = if (hp != null && gp != null) "BOTH_SELECTED" else if (hp != null) "HOST_ONLY" else "GUEST_ONLY"
        val reason = if (hp != null && gp != null) "You both saved it." else if (hp != null) "From ${first(h)}'s ${hp.name}." else "From ${first(g)}'s ${gp!!.name}."
        fun source(u: Person, p: Pl) = obj("userId" to u.id, "displayName" to u.name, "playlistId" to p.id, "playlistName" to p.name, "imageUrl" to url(u.image))
        return obj("id" to t["id"], "title" to t["title"], "artist" to t["artist"], "imageUrl" to t["imageUrl"], "inclusion" to inclusion,
            "reason" to reason, "sources" to listOfNotNull(hp?.let { source(h, it) }, gp?.let { source(g, it) }))
    }

    /** The mix's songs landed so far: a share of them per read while MIXING, all once READY. */
    private fun revealed(s: Sesh): List<Pair<JsonObject, List<JsonObject>>> {
        val h = users[s.host] ?: return emptyList()
        val g = s.guest?.let { users[it] } ?: return emptyList()
        if (s.status == "WAITING") return emptyList()
        val groups = mixGroups(h, g)
        var budget = groups.sumOf { it.second.size }.let { if (s.status == "MIXING") it * s.reads / MIX_READS else it }
        return groups.map { (d, items) -> d to items.take(budget).also { budget -= it.size } }.filter { it.second.isNotEmpty() }
    }

    private fun view(s: Sesh): JsonObject {
        tick(s)
        val h = users[s.host]; val g = s.guest?.let { users[it] }
        val lists = revealed(s).map { (def, items) ->
            fun n(k: String) = items.count { it.str("inclusion") == k }
            obj("id" to "${s.code}-${def.str("id")}", "name" to def.str("name"), "imageUrl" to items.first().str("imageUrl"), "items" to items, "losing" to false,
                "blurb" to "${def.str("blurb")} ${n("BOTH_SELECTED")} both · ${n("HOST_ONLY")} ${first(h)} · ${n("GUEST_ONLY")} ${first(g)}")
        }
        val flat = lists.flatMap { it.arr("items") }.map { it.jsonObject }
        val ready = s.status == "READY"
        fun n(k: String) = flat.count { it.str("inclusion") == k }
        val mix = if (!ready || flat.isEmpty()) null else obj("id" to s.id, "name" to s.title, "imageUrl" to (s.coverUrl ?: flat.first().str("imageUrl")),
            "blurb" to "${n("BOTH_SELECTED")} you both saved, ${n("HOST_ONLY")} from ${first(h)}, ${n("GUEST_ONLY")} from ${first(g)}.", "items" to flat)
        return obj("id" to s.id, "inviteCode" to s.code, "inviteUrl" to "$origin/join/${s.code}", "status" to s.status,
            "host" to (h?.let(::user) ?: obj("id" to s.host, "displayName" to "Someone", "serviceName" to "")), "guest" to g?.let(::user),
            "title" to s.title, "coverUrl" to s.coverUrl, "playlist" to mix, "collaboration" to if (g == null) null else obj("playlists" to lists),
            "jam" to jamJson(s), "eq" to s.eq, "mixError" to if (ready && flat.isEmpty()) "Couldn't build a mix: no songs to share yet." else null,
            "played" to s.played, "hostTaste" to h?.let { taste(it, light = true) }, "presence" to s.pins.keys.toList())
    }

    private fun nearby(lat: Double, lng: Double) = JsonArray(
        seshes.values.filter { it.guest == null && it.host in users }
            .mapNotNull { s -> s.pins.values.minOfOrNull { metres(lat, lng, it.first, it.second) }?.takeIf { it <= REACH }?.let { s to it } }
            .sortedBy { it.second }
            .map { (s, m) -> obj("host" to user(users.getValue(s.host)), "inviteCode" to s.code, "title" to s.title, "meters" to Math.round(m * 10) / 10.0) },
    )

    private fun metres(a: Double, b: Double, c: Double, d: Double): Double {
        val h = sin(Math.toRadians(c - a) / 2).pow(2) + cos(Math.toRadians(a)) * cos(Math.toRadians(c)) * sin(Math.toRadians(d - b) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun export(s: Sesh, u: Person): JsonObject {
        if (s.status != "READY") fail(409, "The mix isn't ready yet.")
        val ids = revealed(s).flatMap { it.second }.map { it.str("id")!!.substringAfter(':') }
        if (ids.isEmpty()) fail(409, "There's nothing in this mix to save.")
        val id = "mix-${s.code.lowercase()}"
        exports += "${s.code} -> ${u.id}"
        return obj("status" to "saved", "playlistId" to id, "tracks" to ids.size)
    }

    // ── the jam ──

    private fun pos(s: Sesh) = if (s.playing) s.posMs + (clock() - s.since) else s.posMs

    /** Songs that ran out while playing are marked played and the next one starts. */
    private fun tick(s: Sesh) {
        while (s.playing) {
            val n = s.now ?: break
            val over = pos(s) - lenMs(n.song)
            if (over < 0) break
            finish(s, "played"); s.since = clock() - over; s.version++
        }
    }

    private fun finish(s: Sesh, outcome: String, then: Entry? = null) {
        s.now?.let { n ->
            val t = track(n.song, n.track.substringBefore(':'))
            s.played += obj("trackId" to n.track, "title" to t["title"], "artist" to t["artist"], "imageUrl" to t["imageUrl"], "addedBy" to n.by, "outcome" to outcome)
        }
        s.now = then ?: s.next.removeFirstOrNull(); s.posMs = 0; s.since = clock()
        if (s.now == null) s.playing = false
    }

    /** Plays on the picked device; a sleeping one answers with a hint to wake it the first time. */
    private fun start(s: Sesh) {
        val d = s.deviceId
        if (d != null && speakers.any { it.str("id") == d && it.bool("asleep") == true } && s.woken.add(d)) {
            s.posMs = pos(s); s.playing = false; s.hint = "${deviceName(s)} is asleep. Open the music app to wake it."
            return
        }
        if (!s.playing) { s.since = clock(); s.playing = true }
    }

    private fun fill(s: Sesh, uid: String) {
        val ids = revealed(s).flatMap { it.second }.map { it.str("id")!! }.filterNot { id -> s.now?.track == id || s.next.any { it.track == id } }
        ids.take((FILL - s.next.size).coerceAtLeast(0)).forEach { s.next += Entry(it, uid) }
    }

    private fun jam(s: Sesh, uid: String, b: JsonObject) {
        val tid = b.str("trackId")
        fun entry(id: String?) = Entry(id ?: fail(400, "Say which song."), uid).also { if (it.song !in songs) fail(404, "No such song.") }
        fun queued(id: String) = s.now?.track == id || s.next.any { it.track == id }
        fun claim() { s.player = uid; s.platform = b.str("platform"); s.deviceId = "phone" }
        s.hint = null
        when (val action = b.str("action")) {
            "claim" -> claim()
            "start", "play", "resume" -> {
                if (s.player == null) claim()
                if (s.now == null) {
                    if (s.next.isEmpty()) fill(s, uid)
                    s.now = s.next.removeFirstOrNull() ?: fail(409, "Nothing to play yet. Add some songs."); s.posMs = 0
                }
                start(s)
            }
            "pause" -> { s.posMs = pos(s); s.playing = false }
            "skip" -> {
                val n = s.now ?: fail(409, "Nothing is playing.")
                s.heat.getOrPut(n.song) { LongArray(3) }.let { it[0]++; if (pos(s) < 30_000) it[1]++; it[2] = clock() }
                finish(s, "skipped")
            }
            "now" -> { if (s.player == null) claim(); finish(s, "replaced", s.next.firstOrNull { it.track == tid }?.also { s.next.remove(it) } ?: entry(tid)); start(s) }
            "next" -> { val e = s.next.firstOrNull { it.track == tid }?.also { s.next.remove(it) } ?: entry(tid); s.next.add(0, e) }
            "add" -> {
                val ids = b.strs("trackIds").ifEmpty { listOf(tid ?: fail(400, "Say which songs.")) }
                ids.distinct().filterNot(::queued).forEach { s.next += entry(it) }
            }
            "remove" -> if (!s.next.removeAll { it.track == tid }) fail(404, "That song isn't queued.")
            "move" -> {
                val e = s.next.firstOrNull { it.track == tid } ?: fail(404, "That song isn't queued.")
                s.next.remove(e); s.next.add((b.int("toIndex") ?: fail(400, "Say where to.")).coerceIn(0, s.next.size), e)
            }
            "fill" -> fill(s, uid)
            "device" -> {
                val d = b.str("deviceId") ?: fail(400, "Say which speaker.")
                if (devices(s, uid).none { it.str("id") == d }) fail(404, "No such speaker.")
                s.deviceId = d
                if (d == "phone" || s.player == null) { s.player = uid; s.platform = b.str("platform") }
                if (s.playing) { s.posMs = pos(s); s.playing = false; start(s) }
            }
            else -> fail(400, "No jam action called $action.")
        }
        s.version++
    }

    private fun jamJson(s: Sesh): JsonObject {
        val p = s.player?.let { users[it] }
        fun jt(e: Entry): JsonObject {
            val t = track(e.song, e.track.substringBefore(':'))
            val by = users[e.by]
            return obj("id" to e.track, "title" to t["title"], "artist" to t["artist"], "addedBy" to e.by, "playable" to true, "imageUrl" to t["imageUrl"],
                "uri" to e.track, "addedByName" to by?.name, "addedByImage" to url(by?.image),
                // Played through another service than the song came from: the server's match for it.
                "match" to if (p == null || e.track.startsWith(p.service + ":")) null
                else obj("title" to t["title"], "exact" to true, "album" to t["album"], "durationMs" to lenMs(e.song)),
                "heat" to s.heat[e.song]?.let { obj("skips" to it[0], "early" to it[1], "lastAt" to it[2]) })
        }
        return obj("playerUserId" to s.player, "playerName" to p?.name, "playing" to s.playing, "now" to s.now?.let(::jt), "next" to s.next.map(::jt),
            "hint" to s.hint, "version" to s.version, "positionMs" to s.now?.let { pos(s).toInt() }, "durationMs" to s.now?.let { lenMs(it.song) },
            "deviceId" to s.deviceId, "deviceName" to s.deviceId?.let { deviceName(s) }, "playerImageUrl" to url(p?.image), "playerPlatform" to s.platform)
    }

    private fun deviceName(s: Sesh) =
        if (s.deviceId == "phone") "${first(s.player?.let { users[it] })}'s phone" else speakers.firstOrNull { it.str("id") == s.deviceId }?.str("name") ?: s.deviceId

    /** This phone, then the room's speakers from the data file. */
    private fun devices(s: Sesh, uid: String) =
        listOf(obj("id" to "phone", "name" to "This phone", "type" to "Smartphone", "active" to (s.deviceId == "phone" && s.player == uid))) +
            speakers.map { obj("id" to it.str("id"), "name" to it.str("name"), "type" to it.str("type"), "active" to (s.deviceId == it.str("id"))) }

    /** Cover art for /art/{name}: a gradient drawn from the name, as PNG. */
    private fun art(name: String): ByteArray {
        val h = name.hashCode()
        val img = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = java.awt.GradientPaint(0f, 0f, java.awt.Color(h and 0xFFFFFF), 96f, 96f, java.awt.Color((h * 31) and 0xFFFFFF))
        g.fillRect(0, 0, 96, 96); g.dispose()
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }
}
