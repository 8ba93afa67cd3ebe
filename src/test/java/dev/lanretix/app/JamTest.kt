/*
 * Runs the jam screens end to end against the stub server: transport and swipe skip, speaker
 * claims, lyrics, saving the mix, the sesh sheet, leaving and deleting, and crash reporting. Tests
 * act through the UI by content description, by text, or inside a dialog, or change the room from
 * the server side through the stub, then poll the server's session JSON or the model with until.
 * mix signs in and starts a practice sesh with the second user, so most tests begin from a READY
 * mix whose Save control is showing.
 */
package dev.lanretix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 15, 18, 19, 20, 23 and 25: the jam's transport and speaker, lyrics, saving, the sesh sheet, leaving, crash log. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class JamTest {
    @get:Rule val app = App()
    
    @Test
    fun transportPlaysPausesSkipsAndShowsTheNowPage() {
        val code = mix()
        // press finds its control by content description and waits until it is enabled, which
        // reaches icon-only buttons that tap's text search can't.
        press("Play")
        app.until { jam(code).on("playing") == "true" }
        val first = nowTitle(code)
        press("Pause") // the mini player's
        app.until { jam(code).on("playing") == "false" }
        press("Skip")
        app.until { nowTitle(code) != first }
        // A skip is recorded as the last entry in played, with outcome "skipped".
        assertEquals("skipped", app.stub.session(code)!!["played"]!!.jsonArray.last().jsonObject.on("outcome"))
        app.tap("Player")
        app.see("NOW")
        // The Now page must show the server's durationMs in the form stamp produces.
        app.see(stamp(jam(code).on("durationMs")!!.toDouble()))
        val second = nowTitle(code)
        app.see(second)
        // Swiping the cover left skips too.
        val cover = app.compose.onNodeWithText("SKIP")
        // The swipe is built by hand, eight 40 px moves left with frames in between, so the cover
        // sees a drag and not a tap.
        cover.performTouchInput { down(center) }
        repeat(8) { cover.performTouchInput { moveBy(Offset(-40f, 0f)) }; app.step(20) }
        cover.performTouchInput { up() }
        app.until { nowTitle(code) !in listOf(first, second) }
    }

    @Test
    fun claimingTheSpeakerAndPickingTheSleepingKitchenWakesIt() {
        val code = mix()
        // The partner claims the speaker on the server side; the app must pick this up and name
        // them in the speaker line.
        app.stub.jam(code, JOELLE, "claim")
        app.see("Playing on Joelle's phone")
        press("Play")
        app.until { jam(code).on("playing") == "true" }
        app.tap("Playing on Joelle's phone")
        // Tapping the speaker line claims the speaker for this user and opens the device list.
        app.until { jam(code).on("playerUserId") == app.model.user!!.id }
        listOf("This phone", "Den speaker", "Living room TV").forEach { app.see(it) }
        app.tap("Kitchen")
        app.until { jam(code).on("deviceId") == "kitchen" && jam(code).on("playing") == "true" }
        // Drains every activity the app started; one of them must be a web link on
        // open.spotify.com.
        val opened = generateSequence { shadowOf(app.activity).nextStartedActivity }.toList()
        assertTrue(opened.toString(), opened.any { it.data?.host == "open.spotify.com" })
    }

    @Test
    fun lyricsFollowTheCurrentSong() {
        val code = mix()
        // The server sets the song to one whose lyrics the stub holds; the next song set below has
        // none.
        app.stub.jam(code, JOELLE, "now", "spotify:s26")
        app.until { app.model.session?.jam?.now?.title == "Slow Honey" }
        app.tap("Lyrics")
        app.see("Pour it slow, like honey in the light")
        app.stub.jam(code, JOELLE, "now", "spotify:s02") // the next song, with the sheet still open
        app.see("No lyrics for this song.")
    }

    @Test
    fun savingTheMixSaysSavedOrNot() {
        val code = mix()
        app.tap("Save")
        app.see("Saved to Spotify")
        // The stub records each export as "code -> userId".
        assertTrue(app.stub.exports.contains("$code -> ${app.model.user!!.id}"))
        app.tap("Done")
        // Joelle leaves, so the mix can't be saved any more.
        app.stub.call("DELETE", "/api/sessions/$code?userId=$JOELLE")
        app.compose.onAllNodesWithText("Save")[0].performClick()
        app.see("Couldn’t save to Spotify")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun seshSheetRenamesAndTakesACoverPhoto() {
        val code = mix()
        app.tap(app.model.session!!.playlist!!.name!!)
        // A blank name is refused with a message, so the sheet is opened again for the real name.
        name("  ")
        app.see("Give the sesh a name.")
        app.tap(app.model.session!!.playlist!!.name!!)
        name("Roof party")
        app.until { app.stub.session(code)!!.on("title") == "Roof party" }
        app.tap("Roof party")
        // The first clickable node in the dialog starts the photo pick; the result is then faked
        // by serving a 40×30 PNG for the picked URI and returning it with RESULT_OK.
        app.compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        val pick = shadowOf(app.activity).nextStartedActivityForResult.intent
        val photo = Uri.parse("content://media/picked/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(photo) { png.toByteArray().inputStream() }
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        app.until { app.stub.session(code)!!.on("coverUrl") != null }
    }

    @Test
    fun aGuestLeavesTheSeshFromTheSheet() {
        // The sesh belongs to another user and the join link arrives before sign-in, so signing in
        // must land on the Mix as the guest.
        val code = app.stub.createSession(app.stub.userFor("google"))
        app.see("Spotify")
        app.deliver("lanretix://join/$code")
        app.tap("Spotify")
        app.deliver(app.browse())
        app.tap("Continue")
        app.until { app.model.screen == AppScreen.Mix && app.model.session?.status == "READY" }
        app.tap(app.model.session!!.playlist!!.name!!)
        inDialog("Leave")
        app.until { app.model.screen == AppScreen.Library }
        app.until { app.stub.session(code)!!["guest"] == JsonNull }
        // A few seconds on, the sesh that was left is not held again.
        app.pass(40)
        assertNull(app.model.session?.inviteCode)
    }

    @Test
    fun backToTheLibraryKeepsPlayingThenLeaveAndDelete() {
        val code = mix()
        press("Play")
        app.until { jam(code).on("playing") == "true" }
        val song = nowTitle(code)
        app.tap("←")
        // Going back keeps the jam playing: the mini player shows Pause and the server still
        // reports playing true.
        app.until { app.model.screen == AppScreen.Library && shows("Pause") } // the mini player
        assertEquals("true", jam(code).on("playing"))
        // The mini player's text starts with the song title followed by " · ", and tapping it
        // reopens the sesh.
        app.tap("$song · ")
        app.tap("Leave")
        // Leaving drops this phone as the player, and the server then shows playing false.
        app.until { app.model.screen == AppScreen.Library && jam(code).on("playerUserId") == null }
        assertEquals("false", jam(code).on("playing"))
        app.tap("$song · ")
        app.tap(app.model.session!!.playlist!!.name!!)
        app.tap("Delete sesh")
        // Deleting removes the code from the server's sessions and returns to the Library.
        app.until { code !in app.stub.sessionCodes() && app.model.screen == AppScreen.Library }
    }

    @Test
    fun aCrashIsReportedOnTheNextStartAndTimingReachesTheServer() {
        app.signIn()
        app.until { spans().any { it.on("kind") == "http" && it.on("name") == "GET /api/users/{id}/library" } }
        // An uncaught throw on a named thread must be written to last-crash.txt, starting with the
        // thread name and the exception class.
        Thread({ throw IllegalStateException("jam crash") }, "crasher").apply { start(); join() }
        val log = File(app.activity.filesDir, "last-crash.txt")
        assertTrue(log.readText().startsWith("crasher IllegalStateException"))
        // Installing again, as on the next start, must send the logged crash as a span and delete
        // the file.
        CrashLog.install(app.activity.application) // what the next start runs
        app.until { spans().any { it.on("kind") == "crash" && it.on("name") == "crasher IllegalStateException" } }
        assertFalse(log.exists())
    }

    private fun mix(): String {
        app.signIn()
        app.tap("Start a sesh")
        app.tap("Practice with Joelle")
        app.until { app.model.session?.status == "READY" && app.has("Save") }
        return app.model.session!!.inviteCode
    }

    /**
     * True when any node with this content description lacks the Disabled property.
     */
    private fun shows(label: String) =
        app.compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config }

    private fun press(label: String) {
        app.until { shows(label) }
        app.compose.onAllNodesWithContentDescription(label)[0].performClick()
        app.step()
    }

    private fun inDialog(text: String) {
        app.compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        app.step()
    }

    private fun name(text: String) {
        app.compose.onNode(hasSetTextAction()).performTextReplacement(text)
        inDialog("Save")
    }

    private fun jam(code: String) = app.stub.session(code)!!["jam"]!!.jsonObject
    private fun nowTitle(code: String) = jam(code)["now"]!!.jsonObject.on("title")!!
    /**
     * Falls back to an empty list if copying the server's spans throws.
     */
    private fun spans() = runCatching { app.stub.spans.toList() }.getOrDefault(emptyList())
    /**
     * Gives the primitive's content, or null when the key is missing, is not a primitive, or is
     * JSON null.
     */
    private fun JsonObject.on(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * The second user's id, which the practice sesh and the server-side calls act as.
     */
    private companion object { const val JOELLE = "spotify-joelle" }
}

