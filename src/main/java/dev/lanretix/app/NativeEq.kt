package dev.lanretix.app

import android.media.audiofx.Equalizer
import android.media.audiofx.Visualizer

/**
 * Room EQ engine shaping this phone's playback: an [Equalizer] on the output mix set from the
 * room's curve and, with the mic permission, a [Visualizer] whose FFT frames feed the spectrum.
 * A platform effect that fails is skipped; the app keeps running.
 */
class NativeEq {
    private var eqz: Equalizer? = null
    private var viz: Visualizer? = null
    private var onSpectrum: (List<Float>) -> Unit = {}
    /**
     * The last applied arguments, kept so armRoute can rebuild on a new route.
     */
    private var last: Triple<RoomEq, Boolean, Boolean>? = null

    fun setOnSpectrum(cb: (List<Float>) -> Unit) { onSpectrum = cb }

    fun apply(eq: RoomEq, listening: Boolean, hasMic: Boolean) {
        last = Triple(eq, listening, hasMic)
        runCatching {
            // Session 0 attaches to the output mix; the equalizer is created once and reused.
            val e = eqz ?: Equalizer(0, 0).also { eqz = it }
            val range = e.bandLevelRange
            for (b in 0 until e.numberOfBands) {
                // Centre frequencies are in milliHertz, levels in millibels.
                val mb = EqMath.response(eq.bands, e.getCenterFreq(b.toShort()) / 1000.0) * 100
                // Clamped to the levels the device reports it supports.
                e.setBandLevel(b.toShort(), mb.toInt().coerceIn(range[0].toInt(), range[1].toInt()).toShort())
            }
            // Band levels are set either way; listening only switches the effect on or off.
            e.setEnabled(listening)
        }
        // Built at most once, and only when the mic is granted.
        if (hasMic && viz == null) runCatching {
            Visualizer(0).also { viz = it }.apply {
                setCaptureSize(1024)
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer?, wave: ByteArray?, rate: Int) {}
                    // The rate comes in milliHertz; an unknown rate (0) is taken as 44.1 kHz.
                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray, rate: Int) =
                        onSpectrum(EqMath.spectrum(fft, (rate / 1000).takeIf { it > 0 } ?: 44100))
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                setEnabled(true)
            }
        }
    }

    /** Releases the equalizer and the visualizer. */
    fun stop() {
        runCatching { eqz?.release() }
        runCatching { viz?.release() }
        // Clearing last makes armRoute a no-op until the next apply.
        eqz = null; viz = null; last = null
    }

    /** Rebuilds a running engine's effects on the current output route. */
    fun armRoute() {
        // Read before stop(), which clears last.
        val (eq, listening, hasMic) = last ?: return
        stop()
        apply(eq, listening, hasMic)
    }
}
