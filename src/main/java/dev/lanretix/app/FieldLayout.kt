package dev.lanretix.app

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Inset from the canvas edges so no disc ever touches the border. */
private const val INSET_X = 28f
private const val INSET_Y = 24f

/** Cooling steps per layout. */
private const val STEPS = 90

/**
 * Relax the graph into a field: nodes repel like charged discs,
 * linked nodes attract like springs whose rest length shortens with the
 * link weight, and a faint gravity keeps hubs near the middle. Pure
 * function, fixed step count — the same graph lays out the same way every time.
 */
fun layoutField(
    rows: List<ShadeRow>,
    links: List<GraphLink>,
    w: Float,
    h: Float,
): List<FieldPos> {
    // Canvases under 8 units in either direction yield no positions, even when rows exist.
    if (rows.isEmpty() || w < 8f || h < 8f) return emptyList()

    val positions = seed(rows, w, h)
    // k is the ideal spacing, the side of an equal share of the area: 800×600 with 12 rows gives
    // sqrt(40000) = 200.
    val k = sqrt((w * h / rows.size.coerceAtLeast(1)).toDouble()).toFloat()
    val index = HashMap<String, Int>(rows.size).apply {
        rows.forEachIndexed { i, r -> put(r.id, i) }
    }
    repeat(STEPS) { step ->
        val temp = 1f - step / STEPS.toFloat()
        cool(positions, links, index, w, h, k, temp)
    }
    fit(positions, w, h)
    // Positions are interleaved x,y pairs, so row i reads slots 2i and 2i+1.
    return rows.mapIndexed { i, r -> FieldPos(r.id, positions[i * 2], positions[i * 2 + 1]) }
}

/** Square-root radius from share, with a floor that keeps tiny nodes reachable. */
fun fieldRadius(share: Double, peak: Double): Float {
    if (peak <= 0.0) return 6f
    // Share is capped at peak, so t stays within 0 to 1 and the radius within 4 to 14; a share of
    // a quarter of peak gives 4 + 10×0.5 = 9.
    val t = sqrt(min(share / peak, 1.0)).toFloat()
    return 4f + 10f * t
}

/** Starting spiral so the nodes never start from the same overlapping point. */
private fun seed(rows: List<ShadeRow>, w: Float, h: Float): FloatArray {
    val out = FloatArray(rows.size * 2)
    rows.forEachIndexed { i, _ ->
        val t = i / max(rows.size, 1).toDouble()
        val a = i * 2.399963 // golden angle
        val r = 0.16 + 0.38 * sqrt(t)
        val nx = 0.5 + r * cos(a) * 0.86
        val ny = 0.5 + r * sin(a) * 0.74
        out[i * 2] = pad(nx, w, INSET_X)
        out[i * 2 + 1] = pad(ny, h, INSET_Y)
    }
    return out
}

private fun pad(t: Double, span: Float, inset: Float): Float =
    inset + t.toFloat() * max(span - 2 * inset, 1f)

/** One annealing pass: repulsion, springs, gravity, then a capped move. */
private fun cool(
    pos: FloatArray,
    links: List<GraphLink>,
    index: Map<String, Int>,
    w: Float,
    h: Float,
    k: Float,
    temp: Float,
) {
    val n = pos.size / 2
    val disp = FloatArray(pos.size)

    // Every pair repels: k^2 / distance, the Fruchterman-Reingold field.
    for (i in 0 until n) {
        for (j in i + 1 until n) {
            val dx = pos[i * 2] - pos[j * 2]
            val dy = pos[i * 2 + 1] - pos[j * 2 + 1]
            // Coincident nodes would divide by zero; flooring the distance at 0.01 keeps the force
            // finite though very large.
            val d = hypot(dx, dy).coerceAtLeast(0.01f)
            val f = k * k / d
            val fx = dx / d * f
            val fy = dy / d * f
            disp[i * 2] += fx
            disp[i * 2 + 1] += fy
            disp[j * 2] -= fx
            disp[j * 2 + 1] -= fy
        }
    }

    // Linked nodes pull toward a rest length the link weight governs.
    for (link in links) {
        val i = index[link.a] ?: continue
        val j = index[link.b] ?: continue
        val dx = pos[j * 2] - pos[i * 2]
        val dy = pos[j * 2 + 1] - pos[i * 2 + 1]
        val d = hypot(dx, dy).coerceAtLeast(0.01f)
        // Heavier links rest closer together.
        val rest = k * (1f - link.w.toFloat())
        val f = (d - rest) * 0.08f
        val fx = dx / d * f
        val fy = dy / d * f
        disp[i * 2] += fx
        disp[i * 2 + 1] += fy
        disp[j * 2] -= fx
        disp[j * 2 + 1] -= fy
    }

    // Gravity toward the center keeps the nodes from drifting off.
    val cx = w / 2f
    val cy = h / 2f
    for (i in 0 until n) {
        disp[i * 2] += (cx - pos[i * 2]) * 0.02f
        disp[i * 2 + 1] += (cy - pos[i * 2 + 1]) * 0.02f
    }

    // Move each node no farther than this step's temperature allows.
    val cap = k * temp
    for (i in 0 until n) {
        val dx = disp[i * 2]
        val dy = disp[i * 2 + 1]
        val d = hypot(dx, dy).coerceAtLeast(0.01f)
        // The cap never drops below 0.5, so even the final, coolest steps still move each node at
        // least a little toward its force.
        val step = min(d, cap.coerceAtLeast(0.5f))
        pos[i * 2] = clamp(pos[i * 2] + dx / d * step, INSET_X, w - INSET_X)
        pos[i * 2 + 1] = clamp(pos[i * 2 + 1] + dy / d * step, INSET_Y, h - INSET_Y)
    }
}

/** Clamp every node inside the insets. */
private fun fit(pos: FloatArray, w: Float, h: Float) {
    for (i in 0 until pos.size / 2) {
        pos[i * 2] = clamp(pos[i * 2], INSET_X, w - INSET_X)
        pos[i * 2 + 1] = clamp(pos[i * 2 + 1], INSET_Y, h - INSET_Y)
    }
}

private fun clamp(v: Float, lo: Float, hi: Float): Float =
    when {
        // When the canvas is narrower than twice the inset, every node collapses onto the low
        // inset.
        hi <= lo -> lo
        else -> min(max(v, lo), hi)
    }
