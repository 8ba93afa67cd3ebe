/*
 * Checks the rules under the EQ board without launching an activity: Store's saved-profile list,
 * AppModel's naming and cap when saving, and EqMath's response curve, FFT spectrum and frequency
 * labels. Every Store and AppModel here is built on the same application context, so they all read
 * and write the same saved profiles.
 */
package dev.lanretix.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the EQ board rests on: saved profiles in Store, and EqMath's curve, spectrum and labels. */
@RunWith(AndroidJUnit4::class)
class EqRulesTest {
    private val app: LanreTixApp = ApplicationProvider.getApplicationContext()

    @Test
    fun savedProfilesComeBackAsSavedAndStopAtEight() {
        // Only the 3600 Hz band differs from flat, so a save and load that lost gain or q would
        // fail the equality check.
        val bands = flatBands().map { if (it.hz == 3600) it.copy(gain = -4.5, q = 2.25) else it }
        val rows = (1..9).map { EqProfile("p$it", "Room $it", bands) }
        Store(app).saveEqProfiles(rows.take(1))
        assertEquals(rows.take(1), Store(app).eqProfiles())
        Store(app).saveEqProfiles(rows)
        // Nine profiles are saved and eight come back: Store keeps the first eight.
        assertEquals(rows.take(8), Store(app).eqProfiles())
        Store(app).saveEqProfiles(emptyList())
        assertEquals(emptyList<EqProfile>(), Store(app).eqProfiles())
    }

    @Test
    fun aBlankNameTakesTheLowestFreeRoomNumberAndANinthSaveIsRefused() {
        val model = AppModel(app)
        model.saveEqAsNew("")
        model.saveEqAsNew("  room 2 ")
        model.saveEqAsNew("")
        // Names are trimmed but keep their case, and the typed "room 2" still takes number 2, so
        // the next blank save gets Room 3.
        assertEquals(listOf("Room 1", "room 2", "Room 3"), model.eqProfiles.map { it.name })
        model.deleteEqProfile(model.eqProfiles.first().id)
        // After Room 1 is deleted, two profiles remain, so six of these seven saves land (Room 1
        // again as the lowest free number, then 4 to 8), and the seventh, which would be a ninth
        // profile, is refused.
        repeat(7) { model.saveEqAsNew("") }
        val names = model.eqProfiles.map { it.name }
        assertEquals(listOf("room 2", "Room 3", "Room 1", "Room 4", "Room 5", "Room 6", "Room 7", "Room 8"), names)
        assertEquals(names, Store(app).eqProfiles().map { it.name })
    }

    @Test
    fun theCurveIsTheSumOfItsBellsAndShelves() {
        assertEquals(0.0, EqMath.response(flatBands(), 1000.0), 1e-9)
        val bell = EqBand("b", "1k Hz", 1000, 6.0, q = 2.0)
        // At its centre a bell gives its full gain; a decade below, it adds almost nothing (within
        // 0.2 dB).
        assertEquals(6.0, EqMath.response(listOf(bell), 1000.0), 1e-9)
        assertEquals(0.0, EqMath.response(listOf(bell), 100.0), 0.2)
        val low = EqBand("l", "100 Hz", 100, -6.0, type = "lowshelf")
        val high = EqBand("h", "2k Hz", 2000, 6.0, type = "highshelf")
        // At 20 Hz only the low shelf counts (-6 dB); at 20 kHz only the high shelf counts (+6
        // dB).
        assertEquals(-6.0, EqMath.response(listOf(low, high), 20.0), 0.3)
        assertEquals(6.0, EqMath.response(listOf(low, high), 20000.0), 0.3)
    }

    @Test
    fun theSpectrumPlacesEachBinAtItsFrequency() {
        // A 1024-point frame at 44.1 kHz: bins 43 Hz apart, loud up to 1 kHz, silent above.
        val fft = ByteArray(1024)
        // Fills the even (real) slots of bins 1 to 23; at 44100/1024, about 43 Hz per bin, bin 23
        // sits near 990 Hz.
        for (k in 1..23) fft[2 * k] = 100
        val bins = EqMath.spectrum(fft, 44100)
        assertEquals(48, bins.size)
        assertEquals(1f, bins.max())
        // The result has 48 bins scaled so the loudest is 1; index/47 gives a 0..1 position that
        // hzOf turns back into Hz.
        val top = EqMath.hzOf(bins.indexOfLast { it > 0f } / 47.0)
        assertTrue("lit up to $top Hz", top in 900.0..1050.0)
        // A frame too short to hold a bin, or a zero sampling rate, gives no bins at all.
        assertEquals(emptyList<Float>(), EqMath.spectrum(ByteArray(2), 44100))
        assertEquals(emptyList<Float>(), EqMath.spectrum(fft, 0))
    }

    @Test
    fun frequencyLabels() {
        val labels = listOf(20, 999, 1000, 1990, 2500, 3600, 12500, 20000).map(EqMath::hzLabel)
        // Below 1000 the plain number; from 1k one decimal, dropped when it is zero (1990 gives
        // 2k); from 10k whole thousands (12500 gives 12k).
        assertEquals(listOf("20", "999", "1k", "2k", "2.5k", "3.6k", "12k", "20k"), labels)
    }
}
