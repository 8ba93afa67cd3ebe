/*
 * Drives the signed-in library screen in a 411 by 891 dp Robolectric window and checks both what
 * it shows and what the stub server holds. Every test starts with app.signIn, then taps text,
 * types into the single text field or clicks at computed coordinates. It then waits with app.until
 * or checks with app.see until the view model or the screen reflects the change. The private
 * helpers wrap the repeated steps: opening the menu, typing and waiting out the dive load, reading
 * the current dive page, and reading the library straight from the server.
 */
package dev.lanretix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config


/** Jobs 3, 4, 5, 7 and 8: the library, its dives, Find, linking another service, help and disconnect. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryTest {
    /**
     * The tests reach the compose rule, the activity, the view model and the stub server through
     * this rule's compose, activity, model and stub members.
     */
    @get:Rule val app = App()
    
    /**
     * Opens the menu by clicking the first clickable node in the semantics tree, so the menu
     * button must stay first in that order on the library screen. It then taps the entry whose
     * text is item.
     */
    private fun menu(item: String) {
        app.compose.onAllNodes(hasClickAction())[0].performClick()
        app.tap(item)
    }

    private fun type(text: String) {
        // Appends text to the single node that accepts text, so two calls build a two-letter
        // query. onNode fails if more than one such field is on screen.
        app.compose.onNode(hasSetTextAction()).performTextInput(text)
        // Lets 300 ms of test clock pass, then waits until no dive load is in flight, so checks
        // right after type see the page for the new query.
        app.step(300)
        app.until { !app.model.diveBusy }
    }

    private fun titles() = app.model.divePage.map { it.title }

    /**
     * Reads the library from the server directly. runCatching turns a failed call into a failure
     * result, which the disconnect test uses to tell whether the library still exists.
     */
    private fun libraryOf(id: String) = runCatching { app.stub.call("GET", "/api/users/$id/library") }

    @Test
    fun libraryWearsTheProfileCloudAndSorts() {
        app.signIn()
        // Each expected text doubles as the assertion message, so a failure names the missing
        // text.
        listOf("Ana Ruiz", "Spotify", "Night Drive", "Wistful", "Piano", "SORT", "2010s", "Hip hop").forEach { assertTrue(it, app.has(it)) }
        assertFalse(app.has("Low Signal"))
    }

    @Test
    fun importStatusPausesSlowerFailsAndRetries() {
        app.signIn()
        val id = app.model.user!!.id
        app.see("Reading your library…")
        app.stub.pauseImport(id)
        app.see("Reading paused. Picking up soon.")
        app.stub.failImport(id, "Spotify stopped answering.")
        // Records the clock when failImport is set, so the next lines can measure how long the
        // paused client took to show the failure.
        val paused = app.compose.mainClock.currentTime
        app.until(90) { app.has("Spotify stopped answering.") }
        val waited = app.compose.mainClock.currentTime - paused
        // 6 000 ms is twice the 3 s interval, so a client still polling at the fast rate would
        // have shown the failure well before this bound.
        assertTrue("$waited", waited > 6_000) // paused polls every 20 s, not every 3
        // The server has forgotten this user, so Retry fails with a notice; back again, Retry reads anew.
        app.stub.call("DELETE", "/api/users/$id/library")
        app.tap("Retry")
        app.see("No such user. Sign in again.")
        // Signing in with the same service again makes the user known to the server, so the second
        // Retry starts a fresh read and the earlier failure text is gone.
        app.stub.signIn("spotify")
        app.tap("Retry")
        app.see("Reading your library…")
        assertFalse(app.has("Spotify stopped answering."))
    }

    @Test
    fun aWaitingInviteShowsItsBanner() {
        app.signIn()
        app.deliver("lanretix://join/ABC234")
        // No sesh has that code: the join fails and the invite waits on the Library.
        app.see("join.")
        // Calls the view model directly on the UI thread to return to the Library, where the
        // pending invite's banner names its code.
        app.compose.runOnUiThread { app.model.backLibrary() }
        app.see("Invite ABC234 is waiting.")
    }

    @Test
    fun aCloudWordAndAFieldNodeOpenTheirSongsAndClose() {
        app.signIn()
        app.tap("Wistful")
        app.see("Polaroid Rain")
        app.tap("4 songs")
        assertTrue(app.has("Find a song"))
        app.tap("Close")
        app.until { !app.has("Find a song") }
        // The field draws at the foot of the library once the import is done; tap its biggest node.
        app.until { app.model.catalog?.workflow?.open == false }
        // Turns dp into pixels, because the field layout and the click offset below are both in
        // pixels.
        val density = app.activity.resources.displayMetrics.density
        // The rail is min(140 dp, 18% of screen height). With the 891 dp screen, 0.18 × 891 =
        // 160.38, so the rail is 140 dp times density.
        val rail = minOf(140f, app.activity.resources.configuration.screenHeightDp * 0.18f) * density
        val pad = 16 * density
        val size = app.compose.onRoot().fetchSemanticsNode().size
        val catalog = app.model.catalog!!
        // Recomputes node positions with fieldNodes from the first ten cloud rows and the linked
        // services. The layout width is the root width minus 16 dp padding on each side, and its
        // height is the rail. The test then taps node [0].
        val node = fieldNodes(cloudRows(catalog).take(10), catalog.taste!!.links, size.width - 2 * pad, rail)[0]
        // Converts the node's origin from field coordinates to root coordinates. The field starts
        // pad from the left and pad plus rail above the bottom edge.
        app.compose.onRoot().performTouchInput { click(Offset(pad + node.origin.x, size.height - pad - rail + node.origin.y)) }
        app.see("Find a song")
        // The dive that opens must be the tapped node's own row.
        assertEquals(node.row.id, app.model.dive?.id)
        app.until { app.model.divePage.isNotEmpty() && !app.model.diveBusy }
        app.see(app.model.divePage[0].title)
    }

    @Test
    fun aSortChipOpensItsFirstPageAndMorePagesOn() {
        app.signIn()
        app.tap("2010s")
        app.see("23 songs")
        // The first page holds 20 titles out of the 23 the chip's label counts.
        app.until { titles().size == 20 && "Island Postcard" in titles() }
        app.tap("More")
        app.until { !app.has("More") }
        // 20 + 3 = 23: the second page brought the last three, which is why More disappears.
        assertEquals(23 to 0, titles().size to app.model.diveOffset) // a next More would ask from 0 + 23
        assertTrue("Echo Park Tuesday" in titles())
    }

    @Test
    fun findFieldFiltersAfterTwoLettersAndAVibeFallsBackToItsFamilies() {
        app.signIn()
        app.tap("Night Drive")
        app.see("Glass Freeway")
        // A single letter leaves the list unfiltered. Only the second letter ("Ne") narrows it.
        type("N")
        assertTrue(app.has("Glass Freeway"))
        type("e")
        app.until { !app.has("Glass Freeway") }
        app.see("Neon Harbor")
    }

    @Test
    fun findShowsMatchingSongsOnceTwoLettersAreTyped() {
        app.signIn()
        menu("Search")
        app.see("Type a title or artist.")
        // One letter keeps the prompt instead of searching.
        type("h")
        assertTrue(app.has("Type a title or artist."))
        type("o")
        app.see("Slow Honey")
        assertFalse(app.has("Neon Harbor"))
        // Replacement, unlike type, overwrites the query, so it becomes exactly "zq".
        app.compose.onNode(hasSetTextAction()).performTextReplacement("zq")
        app.see("No matching songs.")
    }

    @Test
    fun linkAnotherServiceOffersOnlyTheUnlinkedOnesAndLinksToThisLibrary() {
        app.signIn()
        val id = app.model.user!!.id
        menu("Link another service")
        app.tap("Add a library")
        assertTrue(app.has("Keep this room"))
        assertFalse(app.has("Your saved songs."))
        app.tap("YouTube")
        // app.browse yields the return link the service would send back. Delivering it completes
        // the link.
        val link = app.browse()
        app.deliver(link)
        app.until { "google" in app.model.catalog!!.links }
        // The server's own library JSON must now name the new service, not only the view model.
        assertTrue(libraryOf(id).getOrThrow().contains("\"google\""))
        menu("Link another service")
        app.see("Apple Music")
        // A linked service is no longer offered, while unlinked ones still are.
        assertFalse(app.has("YouTube"))
        // Removes the library from the server after the checks.
        app.stub.call("DELETE", "/api/users/$id/library")
    }

    @Test
    fun helpThenDisconnectTakesTwoTapsAndDeletesTheLibrary() {
        app.signIn()
        val id = app.model.user!!.id
        menu("Help")
        app.tap("Each word is a vibe")
        assertTrue(app.has("How Cross Streams works"))
        app.see("Disconnect")
        app.compose.onNodeWithText("Disconnect").performClick()
        // The first tap only arms the button: the label changes and the server library is still
        // there.
        app.see("Tap again to disconnect")
        assertTrue(libraryOf(id).isSuccess)
        app.tap("Tap again to disconnect")
        app.until { app.model.screen == AppScreen.Connect }
        app.see("SoundCloud")
        // After the second tap the library read fails, because the server no longer has it.
        assertTrue(libraryOf(id).isFailure)
        // The same service's return link, read like the first one, signs in again.
        app.signIn()
    }
}
