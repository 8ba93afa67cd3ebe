/*
 * Covers playing single songs and starting, joining, finding and reopening seshes, with the other
 * phone played by the stub server and its users. Checks read both the screen and the server's
 * session JSON, searched as text through held. Private helpers act as the device: here grants
 * location and sets a random last fix, qrText reads the invite dialog's QR code, and tapPhone
 * sends card commands to InviteCardService as a reading phone would. The order-0 rule prepares
 * NFC, clears the view-model factory and installs a snapshot-apply pump before App starts.
 */
package dev.lanretix.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter

/** Jobs 6, 9-12 and 24: playing a song, starting, joining, finding and reopening seshes; the other phone is the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeshTest {
    /**
     * A phone with NFC. And, for a run of many tests in one JVM: a fresh view-model factory (the static one keeps the
     * first test's application) and state writes handed on to compose (its own pump stalls after the first test).
     */
    @get:Rule(order = 0) val phone = object : ExternalResource() {
        // Kept so after() can dispose the observer once the test ends.
        private var pump: ObserverHandle? = null
        override fun after() { pump?.dispose() }
        override fun before() {
            // Clears the factory's static _instance by reflection, before App builds the activity.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val main = Handler(Looper.getMainLooper())
            // Every state write posts sendApplyNotifications to the main looper, so compose sees
            // the change the next time the looper runs.
            pump = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
            ShadowNfcAdapter.setNfcHardwareExists(true)
            // Both the adapter shadow and the package manager feature are set, so code checking
            // either sees NFC.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        }
    }
    @get:Rule(order = 1) val app = App()

    /**
     * Re-read on every access. The value serves as the user id in the JSON that held searches.
     */
    private val ana get() = app.stub.userFor("spotify")
    private val marcus get() = app.stub.userFor("google")
    /**
     * The session JSON as text. With no session, it is the string "null".
     */
    private fun held(code: String) = app.stub.session(code).toString()
    /**
     * Waits until the Mix screen shows the sesh with this exact code.
     */
    private fun inMix(code: String) = app.until { app.model.screen == AppScreen.Mix && app.model.session?.inviteCode == code }

    @Test
    fun startingASeshShowsItsInviteOffersItOverNfcAndPinsIt() {
        // Location is granted before sign-in, so the new sesh can carry a location.
        here()
        app.signIn()
        app.tap("Start a sesh")
        app.until { app.model.inviteOpen }
        val s = app.model.session!!
        app.see(s.inviteCode)
        // The QR code, the copied link and the NFC card must all carry the same invite URL.
        assertEquals(s.inviteUrl, qrText())
        app.tap("Copy link")
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(s.inviteUrl, clip.getItemAt(0).text.toString())
        assertEquals(s.inviteUrl, tapPhone())
        // The exact text allows only the host in the presence list.
        app.until { held(s.inviteCode).contains("\"presence\":[\"$ana\"]") }
        app.tap("Practice with Joelle")
        inMix(s.inviteCode)
        assertTrue(held(s.inviteCode).contains("\"guest\":{\"id\":\"spotify-joelle\""))
        // Once the invite is gone, the card answers with no file.
        assertNull(tapPhone())
    }

    @Test
    fun aTypedCodeJoinsAtSixCharactersAWrongOneSaysSoAndAScanFollowsItsCode() {
        val (typed, scanned) = List(2) { app.stub.createSession(marcus) }
        app.signIn()
        menu("Join a sesh")
        val field = app.compose.onNode(hasSetTextAction())
        val join = app.compose.onNode(hasText("Join") and hasClickAction())
        // Five characters keep Join disabled. Appending "1" makes six and enables it.
        field.performTextInput("wrong")
        app.step()
        join.assertIsNotEnabled()
        field.performTextInput("1")
        app.step()
        join.assertIsEnabled().performClick()
        // "wrong1" has no sesh, so the server refuses it.
        app.see("Couldn’t join.")
        // The code typed in lower case still joins.
        field.performTextReplacement(typed.lowercase())
        app.step()
        join.performClick()
        inMix(typed)
        assertTrue(held(typed).contains("\"guest\":{\"id\":\"$ana\""))
        app.tap("←")
        menu("Join a sesh")
        // A wrong code, with a sesh still held, keeps the user on Join.
        field.performTextReplacement("wrong1")
        app.step()
        join.performClick()
        app.pass(40)
        assertEquals(AppScreen.Join, app.model.screen)
        // What QrPreview does with the camera's read of the other phone's QR code.
        app.model.join(codeFromScan("${app.stub.origin}/join/$scanned")!!)
        inMix(scanned)
    }

    @Test
    fun joinLinksAndNfcTagsJoinOncePerLinkEvenBeforeSigningIn() {
        val (first, second, tagged) = List(3) { app.stub.createSession(marcus) }
        app.see("Spotify")
        app.deliver("lanretix://join/$first")
        // The join link arrived before sign-in. After sign-in and Continue, the app lands in that
        // sesh.
        app.tap("Spotify")
        app.deliver(app.browse())
        app.tap("Continue")
        inMix(first)
        app.tap("←")
        // The query form ?code= works like the path form.
        app.deliver("lanretix://join?code=$second")
        inMix(second)
        app.tap("←")
        assertFalse(app.has("is waiting"))
        // A link already followed is delivered again: it must not reopen that sesh.
        app.deliver("lanretix://join?code=$second")
        // An NDEF_DISCOVERED intent carrying one URI record of the server's join URL, as a tag
        // read would.
        val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
            arrayOf(NdefMessage(NdefRecord.createUri("${app.stub.origin}/join/$tagged"))))
        app.deliver(tag)
        inMix(tagged)
        app.tap("←")
        app.deliver(tag)
        // Two seconds later, the repeated tag has left the app on Library, with the host still the
        // guest of the tagged sesh.
        app.step(2000)
        assertEquals(AppScreen.Library, app.model.screen)
        assertTrue(held(tagged).contains("\"guest\":{\"id\":\"$ana\""))
    }

    @Test
    fun nearbyStreamsShowOnLibraryAndJoinButNeverYourOwn() {
        val (lat, lng) = here()
        // The host's own sesh is pinned on the spot. The other sesh is 0.001° of latitude away,
        // and the next one 0.001° of longitude.
        val mine = app.stub.createSession(ana).also { app.stub.dropPin(it, ana, lat, lng) }
        val theirs = app.stub.createSession(marcus).also { app.stub.dropPin(it, marcus, lat + 0.001, lng) }
        app.signIn()
        // The host's own sesh is left out, so one nearby.
        app.see("1 nearby")
        assertTrue(app.has("· $theirs"))
        assertFalse(app.has(mine))
        val priya = app.stub.userFor("apple")
        app.stub.dropPin(app.stub.createSession(priya), priya, lat, lng + 0.001)
        app.see("2 nearby")
        menu("Join a sesh")
        app.see("2 nearby")
        app.tap("· $theirs")
        inMix(theirs)
    }

    @Test
    fun seshesOnLibraryReopenInMixAndTheDockOpensTheCurrentOne() {
        val code = app.stub.createSession(ana)
        // Names the sesh "Tile " + code, so the Library tile can be found by text.
        app.stub.call("PATCH", "/api/sessions/$code", """{"userId":"$ana","name":"Tile $code"}""")
        app.signIn()
        app.tap("Tile $code")
        inMix(code)
        app.tap("←")
        app.tap("Open this sesh")
        inMix(code)
    }

    @Test
    fun aSongPlaysThroughTheServerThenInTheJamOnceItCanQueue() {
        app.signIn()
        // Clears the last played entry, so the wait sees a new play.
        app.stub.lastPlayed.remove(ana)
        val song = tapSong()
        app.until { app.stub.lastPlayed[ana] == song.id }
        // No activity starts: the server played the song.
        assertNull(shadowOf(app.activity.application).nextStartedActivity)
        app.tap("Close")
        app.tap("Start a sesh")
        app.tap("Practice with Joelle")
        app.until { app.model.session?.status == "READY" }
        app.tap("←")
        val next = tapSong()
        // Now in a READY sesh, the song goes to the jam's now instead.
        app.until { held(app.model.session!!.inviteCode).contains("\"now\":{\"id\":\"${next.id}\"") }
    }

    @Test
    fun aSongTheServerCantPlayOpensInAMusicAppElseANotice() {
        here()
        app.signIn("YouTube")
        val song = tapSong()
        val phone = shadowOf(app.activity.application)
        app.until { phone.peekNextStartedActivity() != null }
        // The app opens the last of streamUrls for the song.
        assertEquals(streamUrls(song.id).last(), phone.nextStartedActivity.dataString)
        // Makes later startActivity calls fail when nothing resolves the intent. The second tap
        // therefore finds no music app and shows the notice.
        phone.checkActivities(true)
        app.compose.onAllNodesWithText(song.title).onLast().performClick()
        app.see("That song couldn’t play.")
    }

    /** Grants location and gives the phone a last known fix somewhere of its own. */
    private fun here(): Pair<Double, Double> {
        // The ranges keep clear of the poles and the ±180° seam, so adding 0.001 to either value
        // stays valid.
        val at = Random.nextDouble(-60.0, 60.0) to Random.nextDouble(-170.0, 170.0)
        val ctx = app.activity.application
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)!!).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = at.first; longitude = at.second; time = System.currentTimeMillis() })
        return at
    }

    /** Opens the library's menu (its top right button) and picks [item]. */
    private fun menu(item: String) {
        val buttons = app.compose.onAllNodes(hasClickAction())
        // Scores each button by its right edge minus its top, so the highest score is far right
        // and near the top. For example, right 400 and top 20 scores 380, while right 400 and top
        // 600 scores -200.
        val corner = buttons.fetchSemanticsNodes().map { it.boundsInRoot.right - it.boundsInRoot.top }
        buttons[corner.indexOf(corner.max())].performClick()
        app.tap(item)
    }

    /** Opens the first sort chip's songs and taps the first one. */
    private fun tapSong(): Track {
        // Opens the first sort row's chip, which must exist.
        app.tap(sortRows(app.model.catalog)[0].name)
        app.until { app.model.divePage.isNotEmpty() && !app.model.diveBusy }
        val song = app.model.divePage[0]
        app.compose.onAllNodesWithText(song.title).onLast().performClick()
        return song
    }

    /** The invite sheet as the screen shows it, its QR code read back with zxing. */
    private fun qrText(): String {
        var view = (app.compose.onNodeWithContentDescription("Invite QR").fetchSemanticsNode().root as ViewRootForTest).view
        // Climbs from the compose root view to the dialog's window holder.
        while (view !is DialogWindowProvider) view = view.parent as View
        val window = (view as DialogWindowProvider).window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy completes only once the main looper is idled on the next line. The callback
        // does nothing.
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // TRY_HARDER makes zxing search more thoroughly. decode throws if no code is found.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    /** What a phone tapping this one reads: the NDEF file of the invite card, or null with no card. */
    private fun tapPhone(): String? {
        val card = InviteCardService()
        // Turns each int into a byte and hands the command to the card with no extras.
        fun apdu(vararg b: Int) = card.processCommandApdu(ByteArray(b.size) { b[it].toByte() }, null)
        apdu(0, 0xA4, 0, 0x0C, 2, 0xE1, 0x04)
        // The reply to this second command is taken as the file.
        val file = apdu(0, 0xB0, 0, 0, 0xFF)
        // A reply under 4 bytes means no card. Otherwise two bytes are dropped at each end, and
        // the rest is parsed as an NDEF message whose first record is read as a URI.
        return if (file.size < 4) null else NdefMessage(file.copyOfRange(2, file.size - 2)).records[0].toUri().toString()
    }
}
