package dev.lanretix.app

import android.Manifest
import android.media.audiofx.Equalizer
import android.media.audiofx.Visualizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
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
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer

/** Job 22: the EQ board on the Android speaker phone. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class EqTest {
    /**
     * App is not a rule by itself here. It runs inside the chain below, after the factory reset.
     */
    val app = App()

    // AndroidViewModelFactory keeps the first test's Application in a static, so every later test's
    // AppModel would get that app's Store (signed in); dropped before each launch.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Clearing the static must happen before App launches the activity, so this is the outer
        // rule.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }).around(app)

    /** Starts a sesh, lets the other phone join, claims the speaker from this phone and opens the EQ; returns the code. */
    private fun openEq(): String {
        // Granted before anything starts, because the spectrum's Visualizer needs RECORD_AUDIO on
        // the speaker phone.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.signIn()
        app.tap("Start a sesh")
        app.until { app.model.inviteOpen }
        app.tap("Close")
        app.tap("Open this sesh")
        val code = app.model.session!!.inviteCode
        // A second user joins through the stub, which moves the sesh to READY.
        app.stub.joinSession(code, app.stub.userFor("google"))
        app.until { app.model.session?.status == "READY" }
        // Tapping the speaker line claims the speaker for this phone. The sheet it opens is then
        // closed.
        app.tap("Tap to pick a speaker")
        app.tap("Close")
        app.tap("EQ")
        app.see("ROOM EQ")
        return code
    }

    /** The room's EQ as the stand-in holds it: one of its fields, or one field of each band. */
    private fun roomEq(code: String, key: String) = (app.stub.session(code)!!["eq"] as? JsonObject)?.get(key)?.jsonPrimitive?.content
    /**
     * Empty when there is no eq or no bands. A band missing [key] throws.
     */
    private fun bands(code: String, key: String) = (app.stub.session(code)!!["eq"] as? JsonObject)?.get("bands")?.jsonArray
        ?.map { it.jsonObject[key]!!.jsonPrimitive.content.toDouble() }.orEmpty()

    /** Scrolls the mix to its end, where the EQ board sits. */
    private fun reveal() {
        // The first vertically scrollable node is the mix. 10,000 px overshoots to its end.
        app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))[0]
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        app.step(600)
    }

    /** Taps the last text reading [text] (exactly, or as part of it) on the board. */
    private fun press(text: String, exact: Boolean = false) {
        // Waits before scrolling, since the node may not exist until the state arrives.
        app.until { app.compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
        reveal()
        app.compose.onAllNodesWithText(text, substring = !exact).onLast().performClick()
        app.step(400)
    }

    private fun setQ(q: Float) {
        // The Q slider is the only node with SetProgress.
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(q) }
        app.step()
    }

    /** Drags the band at [hz], 0 dB on the graph up to +6 dB. */
    private fun dragBand(hz: Int) {
        reveal()
        // The graph is taken as the 180 dp above a point 10 dp over this readout. It spans from
        // the readout's left edge to Done's right edge.
        val readout = app.compose.onAllNodesWithText(" dB · Q ", substring = true)[0]
        val r = readout.fetchSemanticsNode().boundsInRoot
        val done = app.compose.onAllNodesWithText("Done")[0].fetchSemanticsNode().boundsInRoot
        val d = app.activity.resources.displayMetrics.density
        val bottom = r.top - 10 * d
        val top = bottom - 180 * d
        // xOf gives the band's 0..1 position across that width.
        val x = r.left + EqMath.xOf(hz.toDouble()).toFloat() * (done.right - r.left)
        app.compose.onAllNodes(isRoot())[0].performTouchInput {
            // Starts at mid-height (0 dB) and ends a quarter of the height from the top, which
            // this board reads as +6 dB.
            swipe(Offset(x, top + (bottom - top) / 2), Offset(x, top + (bottom - top) / 4), 400)
        }
        app.step(400)
    }

    @Test
    fun bandsQAndProfilesAreSharedWithTheRoom() {
        val code = openEq()
        dragBand(910)
        // The stub holds the edit once exactly one band is lifted.
        app.until { bands(code, "gain").count { it != 0.0 } == 1 }
        // The edit starts from the flat set: five bands, only the moved one lifted.
        assertEquals(5, bands(code, "gain").size)
        // Index 2 is the 910 Hz band.
        assertEquals(6.0, bands(code, "gain")[2], 0.5)
        setQ(4f)
        app.see("Q 4.00")
        app.until { bands(code, "q").getOrNull(2) == 4.0 }

        // Save as new with no name takes "Room 1"; Save over keeps the edit in it.
        press("Save as new")
        press("Save curve")
        app.see("Room 1")
        setQ(2f)
        app.see("Room 1 · edited")
        press("Save over")
        // Save over clears the "edited" mark.
        app.until { !app.has("edited") }
        assertEquals(2.0, app.model.eqProfiles.single().bands[2].q, 0.01)

        press("Save as new")
        press("Save curve")
        app.see("Room 2")
        dragBand(230)
        // Room 2 was edited at 230 Hz. Picking Room 1 sends its single lifted band back to the
        // room.
        press("Room 1", exact = true)
        app.until { bands(code, "gain").count { it != 0.0 } == 1 }

        // Exact match, so text that only contains "Delete" is not tapped.
        press("Delete", exact = true)
        app.until { app.model.eqProfiles.size == 1 }
        assertEquals(listOf("Room 1"), app.model.eqProfiles.map { it.name })
        assertFalse(app.has("Room 2"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of) as T

    @Test
    fun theSpeakerPhoneShapesItsOutputAndShowsTheSpectrum() {
        val code = openEq()
        press("EQ this speaker")
        app.see("Bypass EQ")
        app.until { roomEq(code, "listening") == "true" }
        // The equalizer and visualizer are private, reached through AppModel's room.
        val room = field<NativeEq>(app.model, "room")
        val eq = field<Equalizer>(room, "eqz")
        assertTrue(eq.enabled)
        // Robolectric's equalizer has no bands of its own: give it a phone's five, +-15 dB.
        eq.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        // Equalizer centre frequencies are in milliHertz.
        listOf(60, 230, 910, 3600, 14000).forEachIndexed { i, hz -> eq.setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, i), intArrayOf(hz * 1000)) }
        dragBand(910)
        // Levels are in millibels: band 2 must rise above +5 dB while the 60 Hz band stays within
        // 0.5 dB.
        app.until { eq.getBandLevel(2) > 500 }
        assertTrue(eq.getBandLevel(0) in 0..50)

        // FFT frames from the output mix reach the board's spectrum.
        Shadow.extract<ShadowVisualizer>(field<Visualizer>(room, "viz")).apply {
            setSource(object : ShadowVisualizer.VisualizerSource {
                // Visualizer sampling rates are in milliHertz: this is 44.1 kHz.
                override fun getSamplingRate() = 44_100_000
                // Every byte is 90. Returning 0 reports success.
                override fun getFft(fft: ByteArray): Int { fft.fill(90); return 0 }
            })
            triggerDataCapture()
        }
        app.until { app.model.eqSpectrum.isNotEmpty() }

        press("Bypass EQ")
        app.see("EQ this speaker")
        // Bypass must both tell the room and disable the equalizer.
        app.until { roomEq(code, "listening") == "false" && !eq.enabled }
    }
}
