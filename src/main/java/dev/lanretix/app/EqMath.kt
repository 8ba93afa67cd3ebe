package dev.lanretix.app

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Math for the parametric EQ board: the log-frequency ↔ x mapping, the gain ↔ y mapping and the
 * band response shapes — PEAK (bell), LOWSHELF, HIGHSHELF.
 */
object EqMath {
    const val F_MIN = 20.0
    const val F_MAX = 20000.0
    const val G_MAX = 12.0
    const val G_MIN = -12.0

    // Q clamp range.
    const val Q_MIN = 0.3
    const val Q_MAX = 8.0

    /** Map a frequency in Hz to a 0..1 x position on the log axis. */
    fun xOf(hz: Double): Double {
        val c = hz.coerceIn(F_MIN, F_MAX)
        return (ln(c) - ln(F_MIN)) / (ln(F_MAX) - ln(F_MIN))
    }

    /** Inverse of [xOf]. */
    fun hzOf(x: Double): Double {
        val u = x.coerceIn(0.0, 1.0)
        return exp(ln(F_MIN) + u * (ln(F_MAX) - ln(F_MIN)))
    }

    /** Map a dB value to a 0..1 y position (top = +12). */
    fun yOf(gain: Double): Double = (G_MAX - gain) / (G_MAX - G_MIN)

    /** Inverse of [yOf]. */
    fun gainOf(y: Double): Double = G_MAX - y.coerceIn(0.0, 1.0) * (G_MAX - G_MIN)

    /** Combined response at frequency [hz] = sum of every band's lobe response (dB). */
    fun response(bands: List<EqBand>, hz: Double): Double = bands.sumOf { lobe(it, hz) }

    /** Human label for a frequency tick in Hz: "20", "100", "1k", "2.5k", "12k", "20k". */
    fun hzLabel(hz: Int): String = when {
        hz >= 10_000 -> "${hz / 1000}k"
        hz >= 1000 -> {
            val k = hz / 1000.0
            // Whole kilohertz within 0.05 drop the decimal: 2000 and 1990 give "2k", 2500 gives "2.5k".
            if (abs(k - k.roundToInt()) < 0.05) "${k.roundToInt()}k" else "%.1fk".format(k)
        }
        else -> hz.toString()
    }

    /** Compact signed gain label: "0", "+3", "-6". */
    fun dbLabel(gain: Double): String {
        // Truncates toward zero, so -6.7 shows "-6" and 0.9 shows "0".
        val r = gain.toInt()
        return if (r > 0) "+$r" else "$r"
    }

    /** Q readout: "Q 1.41". */
    fun qLabel(q: Double): String = "Q %.2f".format(q)

    /**
     * Downsample a raw FFT frame (interleaved real/imaginary byte pairs) to [count]
     * log-spaced magnitudes over 0..1, clamped.
     */
    fun spectrum(fft: ByteArray, sampleRateHz: Int, count: Int = 48): List<Float> {
        // Returns empty for a frame too short to hold two bins or for a non-positive rate, which
        // would divide by zero.
        if (fft.size < 4 || sampleRateHz <= 0) return emptyList()
        // An n-byte frame is an n-point transform: bins sampleRateHz/n apart up to half the rate;
        // e.g. 1024 bytes at 44100 Hz gives about 43 Hz per bin.
        val n = fft.size
        return (0 until count).map { i ->
            val hz = hzOf(i / (count - 1).toDouble())
            // Bin 0 is skipped and the top index stays below fft.size/2 so that bin*2+1 never runs
            // past the array.
            val bin = (hz * n / sampleRateHz).toInt().coerceIn(1, fft.size / 2 - 1)
            val re = fft[bin * 2].toDouble()
            val im = fft[bin * 2 + 1].toDouble()
            (sqrt(re * re + im * im) / 128.0 * 1.8).coerceAtMost(1.0).toFloat()
        }
    }

    private fun lobe(b: EqBand, f: Double): Double {
        // Floors f0 at 1 Hz so the ratios below never divide by zero; a bell at f = 0 still
        // divides by f.
        val f0 = maxOf(b.hz.toDouble(), 1.0)
        val q = maxOf(Q_MIN, b.q)
        val g = b.gain
        return when (b.type) {
            "lowshelf" -> g / (1 + (f / f0).pow(2 * q))
            "highshelf" -> g / (1 + (f0 / maxOf(f, 1.0)).pow(2 * q))
            else -> { val x = q * (f / f0 - f0 / f); g / (1 + x * x) }
        }
    }
}
