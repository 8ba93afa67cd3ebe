package dev.lanretix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: the stand-in server, then the app as a phone runs it; prints the screen and saves target/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val app = App()

    @Test
    fun start() {
        app.see("SoundCloud")
        // Waits until the provider flags differ from a default ProviderStatus, so the printout
        // shows flags the app actually fetched.
        app.until { app.model.providers != ProviderStatus() }
        // Two more seconds of frames let the screen settle before it is printed and saved.
        app.step(2000)
        println("Server: ${System.getProperty("lanretix.origin")}")
        println("Ready: ${app.model.providers}")
        app.texts().forEach { println("  | $it") }
        app.snap(File("target/start.png"))
        println("Saved target/start.png")
    }
}
