/*
 * Runs seshes on the Mix screen end to end. One helper signs in, starts a sesh and opens it while
 * it waits. Another has the google user join through the stub until the sesh is READY with twelve
 * songs queued in the jam. Tests press, swipe and drag rows, then check the server's jam record
 * through jam, next and now rather than the screen alone. Because the app's copy of the jam can
 * trail the server's, checks are app.until waits on server state, and pressUntil repeats a tap
 * until the server agrees.
 */
package dev.lanretix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Jobs 13, 14, 16, 17 and 21: a sesh in Mix with Marcus (or Joelle) and the jam the stand-in holds. */
@RunWith(AndroidJUnit4::class)
class MixTest {
    // Lifecycle keeps its first view-model factory (and the first test's application, signed in) in a static.
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        // Clears the private static _instance by reflection. Because this rule is order 0, it runs
        // before App's setup creates the activity and its view model.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }
    @get:Rule(order = 1) val app = App()

    /** Signs in as Ana, starts a sesh from the library, closes the invite and opens the sesh: Mix, WAITING. */
    private fun waiting(): String {
        app.signIn()
        app.tap("Start a sesh")
        app.until { app.model.inviteOpen }
        app.tap("Close")
        app.tap("Open this sesh")
        app.see("Waiting for a friend")
        // Returns the invite code, which the jam helpers and the stub calls below key on.
        return app.model.session!!.inviteCode
    }

    /** Marcus joins from his phone; the mix reads on to READY and the jam fills its queue. */
    private fun ready(): String = waiting().also { code ->
        app.stub.joinSession(code, app.stub.userFor("google"))
        // Waits for both the READY status and twelve ids in the server's next list, so tests start
        // from a full queue.
        app.until { app.model.session?.status == "READY" && next(code).size == 12 }
    }

    /**
     * The jam object inside the stub's session JSON. The !! makes a missing session or jam fail
     * here.
     */
    private fun jam(code: String) = app.stub.session(code)!!["jam"]!!.jsonObject
    /**
     * Song ids in the server's queue, in play order.
     */
    private fun next(code: String) = jam(code)["next"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
    /**
     * A JSON null or absent now yields null, because the as? cast fails on anything that isn't an
     * object.
     */
    private fun now(code: String) = (jam(code)["now"] as? JsonObject)?.get("id")?.jsonPrimitive?.content
    /**
     * Requires both app.has and at least one node with exactly this text.
     */
    private fun shows(text: String) = app.has(text) && app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The topmost node showing exactly [text], its list dragged by a finger until it is in view
     * (the test clock stands still, so the semantics scroll-to never ends).
     */
    private fun node(text: String): SemanticsNodeInteraction {
        app.until { shows(text) }
        // onLast picks the last match in tree order, taken here as the topmost.
        val node = app.compose.onAllNodesWithText(text).onLast()
        // Scrollable containers that hold the text. The last one is the list to drag.
        val lists = app.compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text)))
        // With no such list, the node is returned unscrolled.
        val box = lists.fetchSemanticsNodes().lastOrNull()?.boundsInRoot ?: return node
        // At most eight drags. If the node is still out of view after them, it is returned anyway.
        repeat(8) {
            val at = node.fetchSemanticsNode().run { Rect(positionInRoot, size.toSize()) }
            val pad = 60f
            // dy is how far the node sticks out past the list plus a 60 px margin: positive below,
            // negative above. For example, a node bottom of 900 against a list bottom of 800 gives
            // 160. A node already inside returns at once.
            val dy = if (at.bottom > box.bottom) at.bottom - box.bottom + pad else if (at.top < box.top) at.top - box.top - pad else return node
            lists.onLast().performTouchInput {
                // Caps the drag so it fits within the list's height minus both margins.
                val move = dy.coerceIn(-height + 2 * pad, height - 2 * pad)
                // Puts the finger near the edge the content must move away from, so the drag has
                // room.
                down(Offset(centerX, if (dy > 0) bottom - pad else top + pad))
                // Drags opposite to dy and adds touch slop, since movement within slop doesn't
                // scroll. For dy = 160 the finger moves up 160 + slop, and the list scrolls about
                // 160.
                val total = -(move + if (dy > 0) viewConfiguration.touchSlop else -viewConfiguration.touchSlop)
                repeat(10) { moveBy(Offset(0f, total / 10)) }
                advanceEventTime(300)
                up()
            }
            // Lets layout settle before the next loop measures the node again.
            app.step()
        }
        return node
    }
    /**
     * Waits for the Find field's placeholder, then takes the last text field, the one on the top
     * sheet.
     */
    private fun field(): SemanticsNodeInteraction = app.see("Find a song").let { app.compose.onAllNodes(hasSetTextAction()).onLast() }
    private fun press(text: String) { node(text).performClick(); app.step() }
    /** Presses [text] until [done] holds: the app's copy of the jam can trail the server's by an answer, so one tap may land on the old one. */
    private fun pressUntil(text: String, done: () -> Boolean) = app.until { done().also { if (!it && shows(text)) runCatching { press(text) } } }
    private fun swipe(text: String, next: Boolean = true) {
        // A forward swipe runs right 200 dp from the row's left edge. A backward one runs left 200
        // dp from its right edge.
        node(text).performTouchInput { if (next) swipeRight(left, left + 200.dp.toPx()) else swipeLeft(right, right - 200.dp.toPx()) }
        app.step()
    }

    @Test
    fun waitingOffersPracticeThenSongsLandOneByOne() {
        waiting()
        assertTrue(app.has("Add someone, or practice with Joelle."))
        press("Practice with Joelle")
        app.until { landingSongs(app.model.session).isNotEmpty() }
        assertEquals("MIXING", app.model.session!!.status)
        listOf("Mixing for Ana Ruiz and Joelle", "Ana Ruiz  ×  Joelle", "songs landed.", "Building your playlist…").forEach { assertTrue(it, app.has(it)) }
        val top = landingSongs(app.model.session).take(5).map { it.title }
        // Songs appear over time: right after landing, fewer than five of the top five are shown.
        // After another second all of them are.
        assertTrue(top.count(::shows) < 5)
        app.step(1000)
        assertTrue(top.all(::shows))
    }

    @Test
    fun readyShowsVibesAndLandingAndTheHeaderOpensItsSheets() {
        val code = ready()
        listOf("VIBES", "LANDING · 37 SONGS", "+32 more", "The mix of Ana Ruiz and Marcus Lee").forEach { app.see(it) }
        press("←")
        app.until { app.model.screen == AppScreen.Library }
        app.tap("Open this sesh")
        // The "(code)" label opens the breakdown sheet. The title opens the sesh sheet.
        app.tap("($code)")
        app.see("Who brought what")
        press("Close")
        app.tap("Night Drive · Ana + Marcus")
        app.see("This sesh")
    }

    @Test
    fun landingRowsSwipeToPlayNextAndTapToPlayNow() {
        val code = ready()
        // Swiping a row backward, then another forward, puts the forward-swiped song first in the
        // server's queue.
        swipe("Neon Harbor", next = false)
        swipe("Glass Freeway")
        app.until { next(code).first() == "spotify:s02" }
        // Tapping a row plays it now. spotify:s01 must still be in the queue.
        press("Carbon Hearts")
        app.until { now(code) == "google:s05" }
        assertTrue(next(code).contains("spotify:s01"))
    }

    @Test
    fun vibesRailPlaysAVibeAndQueuesItAgain() {
        val code = ready()
        press("Play")
        app.until { now(code) == "spotify:s03" }
        // The guest removes spotify:s37 through the stub, so Add to queue has something to put
        // back.
        app.stub.jam(code, app.stub.userFor("google"), "remove", "spotify:s37")
        pressUntil("Add to queue") { "spotify:s37" in next(code) }
        app.see("In the queue")
    }

    @Test
    fun aVibesCardOpensItsPlaylist() {
        val code = ready()
        press("grid")
        press("Golden Years")
        val find = field()
        // One letter still shows the unfiltered playlist. "disco" narrows it.
        find.performTextInput("d")
        app.step()
        assertTrue(shows("Sweet Telegram"))
        find.performTextReplacement("disco")
        app.until { !shows("Sweet Telegram") }
        swipe("Disco Alibi")
        app.until { next(code).first() == "spotify:s16" }
        // Clearing the filter brings the other rows back so one can be tapped.
        find.performTextReplacement("")
        press("Sweet Telegram")
        app.until { now(code) == "google:s13" }
        swipe("Disco Alibi", next = false)
        app.until { "spotify:s16" !in next(code) }
        // Queues the whole playlist: every listed id must end up in the server's queue.
        pressUntil("Add to queue") { listOf("spotify:s12", "spotify:s16", "google:s14", "google:s15").all { it in next(code) } }
    }

    @Test
    fun queueSheetReordersRemovesPlaysNextAndListsPlayed() {
        val code = ready()
        press("Queue")
        app.see("QUEUE · 12 SONGS")
        val row = node("Night Bus Home")
        row.performTouchInput { down(center) }
        // Holds the row for a second of clock before dragging, then moves it 10 × 14 = 140 dp
        // down. The dragged song must land at queue index 3.
        app.step(1000)
        row.performTouchInput { repeat(10) { moveBy(Offset(0f, 14.dp.toPx())) }; up() }
        app.until { next(code).indexOf("spotify:s37") == 3 }
        swipe("Polaroid Rain", next = false)
        app.until { "spotify:s04" !in next(code) }
        swipe("Strobe Theory")
        app.until { next(code).first() == "spotify:s08" }
        val marcus = app.stub.userFor("google")
        // The guest starts and skips through the stub, so one song moves to the played list the
        // sheet counts.
        app.stub.jam(code, marcus, "start")
        app.stub.jam(code, marcus, "skip")
        pressUntil("Played · 1") { app.has("Strobe Theory · Kilowatt Ray") }
    }

    @Test
    fun addSongsFromSearchPlaylistsAndTheirs() {
        val code = ready()
        press("Songs")
        val find = field()
        find.performTextInput("b")
        app.step()
        // One letter lists the library's shades, not hits.
        app.see("Synthwave")
        // With one letter, neither hits nor the no-match notice show.
        assertFalse(app.has("No matching songs.") || app.has("Bassline Diplomacy"))
        find.performTextReplacement("bassline")
        swipe("Bassline Diplomacy")
        app.until { next(code).first() == "spotify:s09" }
        press("Playlists")
        find.performTextReplacement("road")
        press("Road Trip")
        val trip = listOf("s21", "s23", "s39", "s17", "s19", "s30", "s33", "s40").map { "spotify:$it" }
        // A queued playlist song may already be playing, so now counts as well as next.
        app.until { trip.all { it in next(code) || it == now(code) } }
        press("Theirs")
        find.performTextReplacement("")
        app.see("Sweet Telegram")
        // Theirs lists only what the other side brought, not the host's own songs.
        assertFalse(app.has("Mirrorball Sunday"))
        swipe("Sweet Telegram")
        app.until { next(code).first() == "google:s13" }
    }

    @Test
    fun breakdownFiltersWhoBroughtWhat() {
        val code = ready()
        app.tap("($code)")
        // 7 + 18 + 12 = 37, the same total as the LANDING header.
        app.see("Both 7 · You 18 · Marcus Lee 12")
        fun only(chip: String, vararg seen: String) {
            press(chip)
            // One sample title per side: each chip must show exactly the listed ones and hide the
            // rest.
            app.until { listOf("Kettle Steam", "Two Cups", "Velour").all { shows(it) == (it in seen) } }
        }
        only("Both", "Kettle Steam")
        only("Me", "Two Cups")
        only("Marcus Lee", "Velour")
        only("All", "Kettle Steam", "Two Cups", "Velour")
    }
}
