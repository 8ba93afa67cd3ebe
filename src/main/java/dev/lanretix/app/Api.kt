/*
 * Wraps the backend's REST endpoints and its live-update WebSocket in suspend functions. Each
 * public call builds a path under Origin, with URL-encoded segments, and sends it through get for
 * reads or through request for writes. request times the call with Profile unless the path is
 * under /api/profile, then send makes the blocking OkHttp call on Dispatchers.IO. Any non-2xx
 * response becomes an IOException carrying errorOf's message, and success bodies are decoded with
 * the shared json instance. One OkHttpClient per Api instance serves the REST calls, cover uploads
 * and sockets.
 */
package dev.lanretix.app

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read once from the lanretix.origin system property, with a fallback when it is unset; REST URLs,
 * OAuth start URLs and the WebSocket base all derive from it.
 */
val Origin: String = System.getProperty("lanretix.origin") ?: "https://api.service.example"
const val API_URL = "https://api.appservice.example"
/**
 * Passed URL-encoded as returnTo by startUrl.
 */
const val AUTH_RETURN = "lanretix://auth"

// Tolerate server schema additions.
val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

/**
 * Uses the same lenient configuration as decoding, so encoded sessions round-trip through json.
 */
fun encodeJson(value: SessionView): String = json.encodeToString(value)

/**
 * Content type for every JSON body built in send.
 */
private val JSON = "application/json".toMediaTypeOrNull()

/**
 * REST client for the backend API. OkHttp client; JSON decoded via
 * kotlinx.serialization. Errors are thrown as IOException carrying the
 * server's `{error: ...}` message.
 */
class Api {
    // A call fails with an IOException after 20 s without connecting, or after 90 s between reads
    // or 30 s between writes.
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── connect / device ──────────────────────────────────────────────────
    suspend fun providers(): ProviderStatus = get("/api/providers")
    // Adapt the library for the phone before it reaches the UI.
    suspend fun library(userId: String): Library = get<Library>("/api/users/${enc(userId)}/library").forPhone()
    // One playlist's songs, which the phone's copy of the library leaves out.
    suspend fun playlistTracks(userId: String, id: String): List<Track> =
        get<Library>("/api/users/${enc(userId)}/library").playlists.firstOrNull { it.id == id }?.tracks.orEmpty()
    // Paged library tracks, filterable by tag and search query.
    suspend fun libraryTracks(userId: String, tag: String? = null, query: String? = null, offset: Int = 0): TrackPage {
        // Only set filters become parameters; for example tag "rock", no query and offset 40 give
        // "?tag=rock&offset=40", and no filters give an empty string.
        val q = ArrayList<String>()
        if (!tag.isNullOrBlank()) q.add("tag=${enc(tag)}")
        if (!query.isNullOrBlank()) q.add("q=${enc(query)}")
        if (offset > 0) q.add("offset=$offset")
        val qs = if (q.isEmpty()) "" else "?" + q.joinToString("&")
        return get("/api/users/${enc(userId)}/library/tracks$qs")
    }
    // The POST carries an empty JSON object "{}" as its body.
    suspend fun syncLibrary(userId: String): SyncView =
        json.decodeFromString(request("/api/users/${enc(userId)}/library/sync", "POST", JSONObject()))
    suspend fun play(userId: String, trackId: String): PlayResult =
        json.decodeFromString(request("/api/users/${enc(userId)}/play", "POST", JSONObject().put("trackId", trackId)))
    suspend fun deleteLibrary(userId: String) {
        // With a null body, send still attaches "{}" because the method is not GET; only errors
        // surface, since the response is discarded.
        request("/api/users/${enc(userId)}/library", "DELETE", null)
    }

    // ── session ───────────────────────────────────────────────────────────
    suspend fun createSession(userId: String): SessionView =
        json.decodeFromString(
            request(
                "/api/sessions", "POST",
                JSONObject().put("hostUserId", userId).put("playlistIds", JSONArray()),
            ),
        )

    suspend fun session(code: String): SessionView = get("/api/sessions/${enc(code)}")
    // This user's seshes.
    suspend fun seshes(userId: String): List<SeshCard> = get("/api/users/${enc(userId)}/sessions")
    // Leave the shared sesh; returns it.
    suspend fun leaveSesh(code: String, userId: String): SessionView =
        json.decodeFromString(
            request("/api/sessions/${enc(code)}/leave", "POST", JSONObject().put("userId", userId)),
        )
    // Leave or end the sesh for this user.
    suspend fun dropSesh(code: String, userId: String) {
        // The user goes in the query string, so the body sent is again just "{}".
        request("/api/sessions/${enc(code)}?userId=${enc(userId)}", "DELETE", null)
    }
    // Search lyrics for a track.
    suspend fun lyrics(title: String, artist: String, album: String?, durationMs: Int?): Lyrics? {
        // URLEncoder form-encodes values, so title "A B" becomes "title=A+B"; a blank album and a
        // null duration are left out.
        var qs = "?title=${enc(title)}&artist=${enc(artist)}"
        if (!album.isNullOrBlank()) qs += "&album=${enc(album)}"
        if (durationMs != null) qs += "&durationMs=$durationMs"
        // Decoding into a nullable type lets a JSON null body come back as null rather than
        // throwing.
        return get<Lyrics?>("/api/lyrics$qs")
    }

    // Sends an empty playlistIds array alongside guestUserId, matching the shape createSession
    // sends.
    suspend fun join(code: String, userId: String): SessionView =
        json.decodeFromString(
            request(
                "/api/sessions/${enc(code)}/join", "POST",
                JSONObject().put("guestUserId", userId).put("playlistIds", JSONArray()),
            ),
        )

    // Post a presence pin (lat/lng) for this user.
    suspend fun pin(code: String, userId: String, pin: Pin) {
        // The reply is decoded as a SessionView and discarded, so a success body that is not a
        // session still makes pin throw.
        json.decodeFromString<SessionView>(
            request("/api/sessions/${enc(code)}/presence", "POST", JSONObject().put("userId", userId).put("lat", pin.lat).put("lng", pin.lng)),
        )
    }

    // Streams near a pin — lat/lng as query params on GET.
    suspend fun nearby(pin: Pin): List<NearbyStream> =
        get("/api/nearby?lat=${pin.lat}&lng=${pin.lng}")

    // Flag this user as practicing in the sesh.
    suspend fun practice(code: String, userId: String): SessionView =
        json.decodeFromString(
            request("/api/sessions/${enc(code)}/practice", "POST", JSONObject().put("userId", userId)),
        )

    // Set the shared EQ — preset name and/or a band array. Returns the
    // session.
    suspend fun setEq(code: String, userId: String, preset: String? = null, bands: List<EqBand>? = null, listening: Boolean? = null): SessionView {
        // Only non-null arguments are sent, so preset, listening and bands may appear in any
        // combination with userId.
        val b = JSONObject().put("userId", userId)
        if (preset != null) b.put("preset", preset)
        if (listening != null) b.put("listening", listening)
        if (bands != null) {
            val arr = JSONArray()
            // Each band is written field by field into its own object, in the same order as the
            // list.
            for (band in bands) arr.put(
                JSONObject().put("id", band.id).put("name", band.name).put("hz", band.hz).put("gain", band.gain).put("q", band.q).put("type", band.type),
            )
            b.put("bands", arr)
        }
        return json.decodeFromString(request("/api/sessions/${enc(code)}/eq", "POST", b))
    }

    // Speaker list for the sesh.
    suspend fun speakers(code: String, userId: String): SpeakerList =
        get("/api/sessions/${enc(code)}/speakers?userId=${enc(userId)}")

    // One jam action.
    suspend fun jam(code: String, userId: String, action: String, trackId: String? = null, toIndex: Int? = null, trackIds: List<String>? = null, deviceId: String? = null): SessionView {
        // The action string and userId are always present; the other fields appear only when
        // supplied.
        val b = JSONObject().put("userId", userId).put("action", action)
        if (trackId != null) b.put("trackId", trackId)
        if (toIndex != null) b.put("toIndex", toIndex)
        // A null or empty trackIds list omits the key entirely instead of sending [].
        if (!trackIds.isNullOrEmpty()) {
            b.put(
                "trackIds",
                JSONArray().apply { trackIds.forEach { put(it) } },
            )
        }
        if (deviceId != null) b.put("deviceId", deviceId)

        // Added to every jam call regardless of the arguments.
        b.put("platform", "android")
        return json.decodeFromString(request("/api/sessions/${enc(code)}/jam", "POST", b))
    }

    // Rename a sesh in place.
    suspend fun renameSesh(code: String, userId: String, name: String): SessionView =
        json.decodeFromString(
            request("/api/sessions/${enc(code)}", "PATCH", JSONObject().put("userId", userId).put("name", name)),
        )

    // Upload the sesh cover. Raw JPEG body.
    suspend fun uploadCover(code: String, userId: String, jpeg: ByteArray): SessionView {
        // The user travels in the query string because the body holds only image bytes.
        val path = "/api/sessions/${enc(code)}/cover?userId=${enc(userId)}"
        // Times sendCover directly, since request always sends a JSON body.
        return Profile.time("http", "POST sesh cover") {
            json.decodeFromString(sendCover(path, jpeg))
        }
    }

    // Ask the server to export the sesh for this user.
    suspend fun export(code: String, userId: String) {
        // Returns nothing; a failure still throws through request.
        request("/api/sessions/${enc(code)}/exports", "POST", JSONObject().put("userId", userId))
    }

    // ── OAuth ─────────────────────────────────────────────────────────────
    fun startUrl(name: String, clientId: String? = null, linkTo: String? = null): String {
        // Example: startUrl("x") gives "$Origin/oauth/x/start?returnTo=lanretix%3A%2F%2Fauth";
        // name itself is inserted unencoded.
        val returnTo = enc(AUTH_RETURN)
        var u = "$Origin/oauth/$name/start?returnTo=$returnTo"
        if (!clientId.isNullOrBlank()) u += "&clientId=${enc(clientId)}"
        if (!linkTo.isNullOrBlank()) u += "&linkTo=${enc(linkTo)}"
        return u
    }

    // ── helpers ───────────────────────────────────────────────────────────
    private suspend inline fun <reified T> get(path: String): T {
        // Elapsed nanoseconds are divided by 1_000_000.0, so 1_500_000 ns is recorded as 1.5 ms.
        val t0 = System.nanoTime()
        // The span name is the method plus whatever Profile.httpPath returns for the path.
        val name = "GET " + Profile.httpPath(path)
        return try {
            val result = withContext(Dispatchers.IO) {
                val req = Request.Builder().url("$Origin$path").build()
                http.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // The body is read before the status check so errorOf can pull the server's
                    // message out of an error reply.
                    if (!resp.isSuccessful) throw IOException(errorOf(raw, resp.code))
                    json.decodeFromString<T>(raw)
                }
            }
            // A span is recorded only after decoding has finished, so a decode failure counts as a
            // failed request.
            Profile.span("http", name, (System.nanoTime() - t0) / 1_000_000.0)
            result
        } catch (e: Exception) {
            // Failures record the same span flagged false, then rethrow the original exception
            // unchanged.
            Profile.span("http", name, (System.nanoTime() - t0) / 1_000_000.0, false)
            throw e
        }
    }

    private suspend inline fun <reified T> post(path: String, body: JSONObject): T =
        json.decodeFromString(request(path, "POST", body))

    private suspend fun request(path: String, method: String, body: JSONObject? = null): String {
        // Paths under /api/profile skip timing, so those requests are not themselves recorded as
        // http spans.
        if (path.startsWith("/api/profile")) return send(path, method, body)
        val name = "$method " + Profile.httpPath(path)
        return Profile.time("http", name) { send(path, method, body) }
    }

    private suspend fun send(path: String, method: String, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            // A body is always built, with "{}" standing in for a null body.
            val rb = (body ?: JSONObject()).toString().toRequestBody(JSON)
            // GET gets no body because OkHttp rejects a request body on GET; every other method
            // sends rb.
            val req = Request.Builder().url("$Origin$path").method(method, if (method == "GET") null else rb).build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IOException(errorOf(raw, resp.code))
                raw
            }
        }

    // Raw JPEG POST (sesh cover) — the body is the image bytes, not JSON.
    private suspend fun sendCover(path: String, jpeg: ByteArray): String =
        withContext(Dispatchers.IO) {
            val rb = jpeg.toRequestBody("image/*".toMediaTypeOrNull())
            val req = Request.Builder().url("$Origin$path").post(rb).build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IOException(errorOf(raw, resp.code))
                raw
            }
        }

    private inline fun <reified T> decode(raw: String): T = json.decodeFromString(raw)

    // Form encoding: a space becomes "+" and "/" becomes "%2F", so codes and ids cannot break the
    // path.
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // Given {"error":"Not found"} and 404 it returns "Not found"; a blank error field or a
    // non-JSON body such as an HTML page falls back to "Request failed (404)".
    private fun errorOf(raw: String, code: Int): String = try {
        val o = JSONObject(raw); o.optString("error").ifBlank { "Request failed ($code)" }
    } catch (_: Exception) { "Request failed ($code)" }

    // ── live updates ──────────────────────────────────────────────────────
    // One WebSocket per session; onMessage fires on each server message.
    fun liveSocket(code: String, onMessage: () -> Unit): WebSocket {
        val wsBase = Origin.replace(Regex("^http"), "ws") // https→wss, http→ws
        val req = Request.Builder().url("$wsBase/api/live/${enc(code)}").build()
        // Only text messages are handled, and their content is dropped, so onMessage just signals
        // that something arrived; failures and closes go to the listener's empty defaults.
        return http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                onMessage.invoke()
            }
        })
    }
}
