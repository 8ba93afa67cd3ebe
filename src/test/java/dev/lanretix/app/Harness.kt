package dev.lanretix.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.lanretix.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The stand-in server, started once per run, with the app pointed at it through `lanretix.origin`. */
object Stand {
    val server: StubServer = StubServer().also { System.setProperty("lanretix.origin", it.start()) }
}

/** Starts the stand-in before the activity, then launches MainActivity as Android would. */
fun appRules(): Pair<RuleChain, AppRule> {
    val app = createAndroidComposeRule<MainActivity>()
    val stand = object : ExternalResource() { override fun before() { Stand.server } }
    return RuleChain.outerRule(stand).around(app) to app
}

/** Lets the app's timers, the main looper and the server threads move on until [done] holds. */
fun AppRule.until(seconds: Int = 20, done: () -> Boolean) {
    // The app's animations never end, so the test drives the frame clock by hand.
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; screen shows: ${texts()}" }
        step()
        Thread.sleep(10)
    }
    step()
}

fun AppRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Moves the frame clock and the main looper on by [ms]. */
fun AppRule.step(ms: Long = 100) {
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Waits for [text] to show. */
fun AppRule.see(text: String) = until { has(text) }

/** Waits for [text], then taps it. */
fun AppRule.tap(text: String) {
    see(text)
    onAllNodesWithText(text, substring = true)[0].performClick()
    step()
}

/** Every text on the screen, in drawing order. */
fun AppRule.texts(): List<String> {
    val out = ArrayList<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
        n.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
    return out
}

/** Saves what the window shows as a PNG. */
fun AppRule.snap(file: File) {
    val window = activity.window
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
