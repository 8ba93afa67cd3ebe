/*
 * Calls the top-level link helpers directly with literal inputs and no activity. It checks how
 * invite codes come out of URLs and scanned text, how auth return links give a user id or a
 * decoded error, which play messages count as noise, and which URLs a track id opens, in the order
 * they are tried.
 */
package dev.lanretix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under joining and playing: invite and auth links, play notices, and the links a song opens. */
@RunWith(AndroidJUnit4::class)
class InviteRulesTest {
    @Test
    fun inviteLinksGiveTheirSixCharacterCodeTheQueryFirst() {
        // The code is upper-cased and can come from a /join/ path segment or from a code query
        // parameter.
        assertEquals("ABC234", codeFromUrl("http://10.0.2.2:8080/join/abc234"))
        assertEquals("ABC234", codeFromUrl("lanretix://join?from=nfc&code=abc234"))
        // When a URL has both, the query parameter wins.
        assertEquals("ZZZ999", codeFromUrl("https://x.example/join/ABC234?code=ZZZ999"))
        // Seven characters, or a path other than /join, gives null.
        assertNull(codeFromUrl("https://x.example/join/ABC2345"))
        assertNull(codeFromUrl("https://x.example/rejoin/ABC234"))
        assertNull(codeFromUrl(null))
        // Scanned text is trimmed and upper-cased, and a full join link works too; a dash makes it
        // invalid.
        assertEquals("ABC234", codeFromScan(" abc234 "))
        assertEquals("ABC234", codeFromScan("lanretix://join/ABC234"))
        assertNull(codeFromScan("ABC-23"))
    }

    @Test
    fun authLinksGiveTheUserOrTheDecodedError() {
        // The parameter name matches regardless of case; a bare "1" or a differently named
        // parameter gives null.
        assertEquals("spotify-ana", connectedFromUrl("lanretix://auth?x=1&Connected=spotify-ana"))
        assertNull(connectedFromUrl("lanretix://auth?connected=1"))
        assertNull(connectedFromUrl("lanretix://auth?disconnected=spotify-ana"))
        // "+" decodes to a space and %2B to "+"; a broken escape gives null instead of throwing.
        assertEquals("Apple Music needs this phone's client id. A+", authErrorFromUrl("lanretix://auth?authError=Apple+Music+needs+this+phone%27s+client+id.+A%2B"))
        assertNull(authErrorFromUrl("lanretix://auth?authError=bad%2"))
    }

    @Test
    fun playNoiseKeepsPlayerChatterButNotRealErrorsOutOfNotices() {
        // Curly and straight apostrophes both count as noise.
        listOf("Couldn’t talk to Spotify.", "Couldn't talk to Spotify.", "No live Spotify player.", "Pick a SPEAKER first.",
            "The player is waking up.", "Speaker is asleep. Open the music app to wake it.").forEach { assertTrue(it, playNoise(it)) }
        // Null, blank and real failures must still reach the notices.
        listOf(null, " ", "Nothing to play yet. Add some songs.", "That song couldn’t play.", "Couldn’t join.").forEach { assertFalse("$it", playNoise(it)) }
    }

    @Test
    fun streamUrlsTryTheMusicAppBeforeTheWeb() {
        // A music-app URI comes first and the web URL second, so the web URL is used only when the
        // app can't open the first.
        val spotify = listOf("spotify:track:4u", "https://open.spotify.com/track/4u")
        assertEquals(spotify, streamUrls("spotify:track:4u"))
        assertEquals(spotify, streamUrls("spotify:4u"))
        assertEquals(listOf("vnd.youtube:v1", "https://music.youtube.com/watch?v=v1"), streamUrls("google:v1"))
        assertEquals(listOf("music://music.apple.com/song/9", "musics://music.apple.com/song/9", "https://music.apple.com/song/9"), streamUrls("apple:9"))
        assertEquals(listOf("soundcloud://sounds:7", "https://w.soundcloud.com/player/?url=https://api.soundcloud.com/tracks/7"), streamUrls("soundcloud:7"))
        // An unknown service prefix gives an empty list.
        assertEquals(emptyList<String>(), streamUrls("deezer:1"))
    }
}
