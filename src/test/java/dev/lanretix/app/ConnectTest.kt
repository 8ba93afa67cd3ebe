/*
 * Launches the app through the App rule and checks the Connect screen: which services it lists,
 * which ones the server marks as available, and how sign-in return links are handled. Each test
 * taps a control or delivers a deep link, then polls the model or the screen with until, because
 * the server answers on its own threads.
 */
package dev.lanretix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: launch, and linking a service through the sign-in stand-in. */
@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule val app = App()

    @Test
    fun launchShowsTheFourServicesWithTheServersFlags() {
        app.see("SoundCloud")
        listOf("Spotify", "YouTube", "Apple Music").forEach { assertTrue(it, app.has(it)) }
        // Polls because the provider flags arrive from the server some time after launch; spotify
        // is expected on and soundcloud off.
        app.until { app.model.providers.spotify }
        assertFalse(app.model.providers.soundcloud)
        assertFalse(app.has("Continue"))
    }

    @Test
    fun signingInLoadsThatUsersLibrary() {
        app.tap("Spotify")
        // browse requests the URL the app opened without following redirects and returns its
        // Location header, which is the link a browser would hand back to the app.
        val link = app.browse()
        assertTrue(link, link.startsWith("lanretix://auth?connected="))
        app.deliver(link)
        app.tap("Continue")
        app.until { app.model.screen == AppScreen.Library && app.model.catalog != null }
        assertEquals(connectedFromUrl(link), app.model.user?.id)
    }

    @Test
    fun appleAddsTheStoredClientId() {
        app.until { app.model.providers.apple }
        app.tap("Apple Music")
        val url = shadowOf(app.activity).nextStartedActivity.data!!
        // The client id sent to the server must be the one Store holds for this phone.
        assertEquals(Store(app.activity).appleClientId(), url.getQueryParameter("clientId"))
    }

    @Test
    fun anAuthErrorShowsOnConnect() {
        app.see("SoundCloud")
        // This return link carries an auth error, so the error text must show and the screen must
        // stay on Connect.
        val link = app.stub.signIn("soundcloud")
        app.deliver(link)
        app.see(authErrorFromUrl(link)!!)
        assertEquals(AppScreen.Connect, app.model.screen)
    }
}
