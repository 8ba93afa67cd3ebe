package dev.lanretix.app

/** The starting band set, every gain at 0: two shelves around three bells. */
fun flatBands(): List<EqBand> =
    listOf(60 to "lowshelf", 230 to "peak", 910 to "peak", 3600 to "peak", 14000 to "highshelf")
        .mapIndexed { i, (hz, type) -> EqBand("b${i + 1}", "${EqMath.hzLabel(hz)} Hz", hz, 0.0, type = type) }

/** [preset]'s curve over [bands] (flat bands when none): "flat" zeroes the gains, any other preset keeps them. */
fun curveBands(preset: String, bands: List<EqBand>?): List<EqBand> {
    // With no bands given, the five flat bands stand in, so the result is never empty.
    val base = bands ?: flatBands()
    // Only "flat" resets gains; frequencies, names and types are kept for every preset.
    return if (preset == "flat") base.map { it.copy(gain = 0.0) } else base
}
