/*
 * Pairs direct checks of needsWake and speakerCopy with flows through the launched app and the
 * stub server. Each flow signs in and starts a sesh; mix also has the practice partner join, so
 * the session is READY. The tests then call the model's jam methods and poll the server's jam
 * object through the jam helper to see what the app's requests left there.
 */
package dev.lanretix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The rules the jam rests on: waking a player, the speaker line, the play/pause hold. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class JamRulesTest {
    @get:Rule val app = App()
    
    @Test
    fun needsWakeOnlyWhenThePlayerMustBeWoken() {
        // A wake is needed for a sleeping named speaker, for no live device, or when the app must
        // keep running; a message that the player is already waking does not count.
        assertTrue(needsWake("Kitchen is asleep. Open the music app to wake it."))
        assertTrue(needsWake("No live Spotify device."))
        assertTrue(needsWake("Keep the app running to play here."))
        assertFalse(needsWake("The player is waking."))
        assertFalse(needsWake("Nothing to play yet. Add some songs."))
        assertFalse(needsWake(null))
    }

    @Test
    fun speakerCopyNamesWhereTheJamPlays() {
        val kitchen = Jam(playerUserId = "ana", deviceName = "Kitchen")
        // The first user's own named device shows bare; for another user it reads "Playing on".
        // Without a device name the phone's name is used, and a blank one falls back to the
        // generic line. A player who is another user, a jam with only a song, and no jam at all
        // each get their own copy.
        assertEquals("Kitchen", speakerCopy(kitchen, "Pixel", "ana"))
        assertEquals("Playing on Kitchen", speakerCopy(kitchen, "Pixel", "joelle"))
        assertEquals("Pixel", speakerCopy(Jam(playerUserId = "ana"), "Pixel", "ana"))
        assertEquals("This phone is the speaker", speakerCopy(Jam(playerUserId = "ana"), " ", "ana"))
        assertEquals("Playing from the room phone", speakerCopy(Jam(playerUserId = "joelle"), "Pixel", "ana"))
        assertEquals("One speaker · any platform", speakerCopy(Jam(now = JamTrack("spotify:s01", "Neon Harbor", "Velvet Static")), null, "ana"))
        assertEquals("Tap to pick a speaker", speakerCopy(null, null, "ana"))
    }

    @Test
    fun aPlayThatFailsDoesNotKeepShowingPlaying() {
        app.signIn()
        app.tap("Start a sesh")
        app.tap("Close")
        app.model.playJam() // nobody has joined, so there is nothing to play
        app.see("Nothing to play yet")
        // A failed play must leave livePlaying false, so the controls don't keep showing it as
        // playing.
        assertFalse(app.model.livePlaying)
    }

    @Test
    fun jamRequestsKeepTheirOrderAndAPlayRightAfterAPauseIsIgnored() {
        val code = mix()
        // Three requests in a row; the server ending on playing false shows they ran in order and
        // the play right after the pause was dropped.
        app.model.playJam(); app.model.pauseJam(); app.model.playJam()
        app.until { jam(code, "durationMs") != null && jam(code, "playing") == "false" && !app.model.busy }
        app.step(1000)
        assertEquals("false", jam(code, "playing"))
        assertFalse(app.model.livePlaying)
        // Waits before the next play so it no longer counts as right after the pause; this play
        // must then go through.
        Thread.sleep(400)
        app.model.playJam()
        app.until { jam(code, "playing") == "true" && app.model.livePlaying }
    }

    @Test
    fun aPlayOnASleepingSpeakerWakesItAndResumes() {
        val code = mix()
        // Picks the Kitchen device; playing on it must wake it and then resume with deviceId still
        // kitchen.
        app.model.pickSpeaker()
        app.tap("Kitchen")
        app.until { jam(code, "deviceId") == "kitchen" }
        app.model.playJam()
        app.until { jam(code, "playing") == "true" && jam(code, "deviceId") == "kitchen" }
    }

    private fun mix(): String {
        app.signIn()
        app.tap("Start a sesh")
        app.tap("Practice with Joelle")
        app.until { app.model.session?.status == "READY" }
        return app.model.session!!.inviteCode
    }

    /**
     * Gives null when the key is missing, is not a primitive, or is JSON null.
     */
    private fun jam(code: String, key: String) =
        (app.stub.session(code)!!["jam"]!!.jsonObject[key] as? JsonPrimitive)?.contentOrNull
}
