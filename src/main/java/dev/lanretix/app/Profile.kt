/*
 * Records timing spans as JSON objects in one shared queue and posts them in batches to the
 * server's profile endpoint. Callers add spans through span, time or the Profiled composable. Once
 * start has run, a flush runs every 8 seconds on a single daemon thread, and span also asks for a
 * flush when 40 or more events are waiting. Every access to the queue goes through lock, and take
 * empties it in one step, so each event is sent at most once.
 */
package dev.lanretix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Perf spans -> server /api/profile (anonymous; path patterns only). */
object Profile {
  /**
   * This ID is new on each process start, so it only links batches sent from one run.
   */
  private val device = UUID.randomUUID().toString()
  private val events = ArrayDeque<JSONObject>()
  private val lock = Any()
  private var started = false
  private val http = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
  private val io: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "profile-flush").apply { isDaemon = true } }

  fun start() {
    // The check and the set happen under the lock, so repeated calls schedule the timer only once.
    synchronized(lock) {
      if (started) return; started = true
    }
    io.scheduleAtFixedRate({ flush() }, 8, 8, TimeUnit.SECONDS)
  }

  fun span(kind: String, name: String, ms: Double, ok: Boolean = true, status: Int = 0, bytes: Int = 0) {
    // Durations are cut to one decimal place, so 12.38 becomes 12.3, and negative values become 0.
    val o = JSONObject().put("kind", kind).put("name", name).put("ms", maxOf(0.0, ((ms * 10).toInt()) / 10.0)).put("ok", ok)
    if (status > 0) o.put("status", status)
    if (bytes > 0) o.put("bytes", bytes)
    // Once the queue holds 400 events, new ones are dropped.
    val n = synchronized(lock) { if (events.size < 400) events.addLast(o); events.size }
    // Each span added while 40 or more events are waiting queues another flush. Flushes that find
    // the queue already empty just return.
    if (n >= 40) io.execute { flush() }
  }

  suspend fun <T> time(kind: String, name: String, work: suspend () -> T): T {
    val t = System.nanoTime()
    // A span is recorded for a success and for any Exception, which is then rethrown. The time
    // counted includes any time the work spends suspended.
    return try { work().also { span(kind, name, ms(t)) } } catch (e: Exception) { span(kind, name, ms(t), ok = false); throw e }
  }

  /** Collapse dynamic segments so profiles aggregate by route. */
  fun httpPath(path: String): String = path.stripQuery()
    .hide("/users/", "{id}").hide("/sessions/", "{code}").hide("/shards/", "{n}").hide("/live/", "{code}")

  fun flushNow() { io.execute { flush() } }

  /** Flush synchronously on the calling thread. */
  fun flushBlocking() = flush()

  private fun flush() {
    val batch = take(); if (batch.isEmpty()) return
    val body = JSONObject().put("src", "android").put("device", device)
      .put("events", JSONArray(batch)).toString()
      .toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url(System.getProperty("lanretix.origin", "https://api.streamhub.example") + "/api/profile").post(body).build()
    // The response is closed without being read. A network error is discarded, and its batch is
    // lost.
    runCatching { http.newCall(req).execute().close() }
  }

  /**
   * The copy and the clear happen under one lock, so events added during a post wait for the next
   * flush.
   */
  private fun take(): List<JSONObject> = synchronized(lock) { val b = events.toList(); events.clear(); b }
  private fun ms(t: Long) = (System.nanoTime() - t) / 1_000_000.0

  private fun String.stripQuery() = indexOf('?').let { if (it >= 0) substring(0, it) else this }
  /**
   * Only the segment after the first match of prefix is replaced, so /users/42/tickets becomes
   * /users/{id}/tickets.
   */
  private fun String.hide(prefix: String, token: String): String {
    val i = indexOf(prefix); if (i < 0) return this
    var start = i + prefix.length
    val end = indexOf('/', start).let { if (it < 0) length else it }
    // An empty segment, as in /users/ or /users//x, is left unchanged.
    if (start >= end) return this
    return substring(0, start) + token + substring(end)
  }
}

/** Composable render timer — a SideEffect fires exactly when composition commits. */
@Composable
fun Profiled(name: String, content: @Composable () -> Unit) {
  val t = System.nanoTime()
  content()
  val ms = (System.nanoTime() - t) / 1_000_000.0
  // Each recomposition records a new span, and that span covers only the call to content.
  SideEffect { Profile.span("render", name, ms) }
}
