package dev.lanretix.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import dev.lanretix.stub.StubServer
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stand-in server, started once per run, with the app pointed at it through `lanretix.origin`. */
object Stand {
    /**
     * Kotlin creates the object on first use, so the server starts and the property is set once
     * per run. start() returns the origin.
     */
    val server: StubServer = StubServer().also { System.setProperty("lanretix.origin", it.start()) }
}

/**
 * The app as a phone runs it: the stand-in first, then MainActivity launched as Android launches it.
 */
class App(private val launch: Intent? = null) : TestRule {
    /**
     * An empty compose rule: the activity comes from the controller, not from the rule.
     */
    val compose = createEmptyComposeRule()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Looked up on each use, so it follows the current activity.
     */
    val model: AppModel get() = ViewModelProvider(activity)[AppModel::class.java]
    val stub: StubServer get() = Stand.server

    /**
     * The order matters: the clock is fixed first, then the compose rule, then the launch.
     */
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            // The app's animations never end, so the frame clock moves only when the test moves it.
            override fun before() { Stand.server; compose.mainClock.autoAdvance = false }
        })
            .around(compose)
            .around(object : ExternalResource() {
                override fun before() {
                    // androidx keeps the first test's Application in its factory: each test starts on its own.
                    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                        .run { isAccessible = true; set(null, null) }
                    // setup() runs the activity through create, start and resume, as a launch
                    // does.
                    controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
                }

                // The activity goes as Android ends it, so nothing of this test is left queued for the next.
                override fun after() {
                    // A teardown step that fails, for example on an activity already gone, does
                    // not fail the test.
                    runCatching { controller.pause().stop().destroy() }
                    shadowOf(Looper.getMainLooper()).idle()
                }
            })
            .apply(base, description)

    /** Moves the frame clock and the main looper on by [ms]. */
    fun step(ms: Long = 100) {
        // State set outside composition reaches the screen only once its changes are announced.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // The frame clock and the main looper move together, so animations and main-thread work
        // stay in step.
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets [steps] frames of app time pass, the server threads answering in between. */
    fun pass(steps: Int) = repeat(steps) { step(); Thread.sleep(20) }

    /** Lets the app's timers, the main looper and the server threads move on until [done] holds. */
    fun until(seconds: Int = 20, done: () -> Boolean) {
        // The app's animations never end, so the test drives the frame clock by hand.
        compose.mainClock.autoAdvance = false
        // The deadline is wall time, not app time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // On timeout, the message lists the screen's texts.
            check(System.currentTimeMillis() < end) { "timed out; screen shows: ${texts()}" }
            step()
            Thread.sleep(10)
        }
        // One more step, so the screen catches up with the state that satisfied [done].
        step()
    }

    fun has(text: String): Boolean {
        // With autoAdvance on, the query would wait for idle, which animations that never end
        // never reach.
        compose.mainClock.autoAdvance = false
        return compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [text] to show. */
    fun see(text: String) = until { has(text) }

    /** Waits for [text], then taps it. */
    fun tap(text: String) {
        see(text)
        val node = compose.onAllNodesWithText(text, substring = true)[0]
        // Scrolls only when the node is not displayed. Either failure is ignored and the click is
        // tried anyway.
        if (runCatching { node.assertIsDisplayed() }.isFailure) runCatching { node.performScrollTo() }
        node.performClick()
        step()
    }

    /** Hands [link] to the running activity, as Android does for a deep link. */
    fun deliver(link: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    fun deliver(intent: Intent) {
        // Reaches the activity as onNewIntent, the way a deep link does while it runs.
        controller.newIntent(intent)
        step()
    }

    /** Follows what the app last opened in a browser tab, as the browser would: the sign-in stand-in's return link. */
    fun browse(): String {
        val url = shadowOf(activity).nextStartedActivity.data.toString()
        // Redirects are not followed, because the Location is an app link to read, not an http
        // page to fetch.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // Throws if the response carries no Location.
        return http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
    }

    /** Signs in through the Connect screen with [service] and waits for the Library. */
    fun signIn(service: String = "Spotify") {
        tap(service)
        deliver(browse())
        tap("Continue")
        until { model.screen == AppScreen.Library && model.catalog != null }
    }

    /** Every text on the screen, in drawing order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.children.forEach(::walk)
        }
        // The unmerged tree lists texts inside merged nodes one by one. With false, no roots gives
        // an empty list, so the timeout message still builds.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    /** Saves what the window shows as a PNG. */
    fun snap(file: File) {
        val window = activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // PixelCopy answers on the main looper, so the looper is drained before the bitmap is
        // written.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // Creates target/ on a fresh checkout.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
