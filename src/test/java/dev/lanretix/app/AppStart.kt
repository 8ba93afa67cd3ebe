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
        app.see("Spotify")
        println("Server: ${System.getProperty("lanretix.origin")}")
        app.texts().forEach { println("  | $it") }
        app.snap(File("target/start.png"))
        println("Saved target/start.png")
    }
}
