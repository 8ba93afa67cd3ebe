/*
 * Draws a full-screen splash: a gradient background, three faint circles that bob up and down, and
 * a centred column that fades and slides into place once, holding an animated canvas mark, a fixed
 * title and the caller's line of text. DriftOrb and StreamMark each run an endless coroutine that
 * stores the elapsed nanoseconds in state about every 16 ms, so they redraw from wall-clock time
 * roughly sixty times a second. drawMark turns those elapsed seconds into layered drawings, and
 * each helper reads the same time with its own delay. unitTrip supplies the shared 0..1 triangle
 * wave.
 */
package dev.lanretix.app

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun SplashView(line: String) {
    // shown starts false and the LaunchedEffect sets it true after the first composition, so fade
    // animates from 0 to 1 over 440 ms exactly once.
    var shown by remember { mutableStateOf(false) }
    val fade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(440, easing = EaseOut),
        label = "splash",
    )
    LaunchedEffect(Unit) { shown = true }

    Profiled("SplashView") {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Cs.washTop, Cs.bg, Cs.washBot)))
    ) {
        // x and y are fractions measured from the box centre, so -0.42 puts this orb's centre at
        // 8% of the width; the last argument is a delay in seconds that keeps the orbs out of
        // step.
        DriftOrb(Cs.host, -0.42f, -0.28f, 0.0)
        DriftOrb(Cs.guest, 0.46f, -0.08f, 0.35)
        DriftOrb(Cs.both, -0.32f, 0.38f, 0.18)

        // fade drives both alpha and a downward offset of (1 - fade) * 20 dp, so the column starts
        // 20 dp low and invisible, is 10 dp low at fade 0.5, and rests at 0.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp)
                .alpha(fade)
                .offset(y = ((1f - fade) * 20).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StreamMark(Modifier.size(220.dp))
            Text(
                "CROSS STREAMS",
                color = Cs.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp,
            )
            Text(
                line, color = Cs.muted, fontSize = 16.sp,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
    } // Profiled
}

@Composable
fun DriftOrb(color: Color, x: Float, y: Float, startDelay: Double) {
    var t by remember { mutableLongStateOf(0L) }
    // The loop has no exit of its own; it ends when the composable leaves composition and
    // LaunchedEffect cancels the coroutine at delay.
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (true) { t = System.nanoTime() - start; delay(16) }
    }
    val time = t / 1_000_000_000.0
    // With a 6.4 s period the orb rises by up to 28 dp over 3.2 s and sinks back over the next 3.2
    // s.
    val phase = unitTrip(time, 6.4, startDelay)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Subtracting 110 dp, half the 220 dp size, centres the circle on the fractional point;
        // with a 400 dp width and x = -0.42 the left edge lands at 32 - 110 = -78 dp.
        Box(
            Modifier
                .size(220.dp)
                .offset(
                    x = maxWidth * (0.5f + x) - 110.dp,
                    y = maxHeight * (0.5f + y) - 110.dp - (28 * phase).dp,
                )
                .background(color.copy(alpha = 0.14f), CircleShape)
        )
    }
}

/** Animated logo: ripples, sine echoes, host and guest arcs, equalizer bars and a center pulse. */
@Composable
fun StreamMark(modifier: Modifier) {
    var t by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (true) { t = System.nanoTime() - start; delay(16) }
    }
    // Reading t during composition makes this recompose on every tick, which hands the Canvas
    // lambda a fresh elapsed value.
    val elapsed = t / 1_000_000_000.0
    Canvas(modifier) { drawMark(size, elapsed) }
}

private fun DrawScope.drawMark(size: Size, t: Double) {
    // A 12% pad on each side leaves an inner area of 76% of the canvas, and every layer below is
    // drawn in that area's coordinates, back to front.
    val pad = size.width * 0.12f
    val sz = Size(size.width - 2 * pad, size.height - 2 * pad)
    val origin = Offset(pad, pad)

    // sonar rings
    drawRipple(origin, sz, t, 0.0, Cs.guest)
    drawRipple(origin, sz, t, 0.7, Cs.host)
    drawRipple(origin, sz, t, 1.4, Cs.both)

    // echo sine
    drawSine(origin, sz, t, 0f, Cs.guest.copy(alpha = 0.28f))
    drawSine(origin, sz, t, 16f, Cs.host.copy(alpha = 0.18f))

    drawStream(origin, sz, t, hostSide = true)
    drawStream(origin, sz, t, hostSide = false)

    // equalizer bars between
    drawBars(origin, sz, t)

    // center pulse
    drawGlow(origin, sz, t)
}

private fun DrawScope.drawRipple(origin: Offset, sz: Size, t: Double, startDelay: Double, color: Color) {
    val p = t - startDelay
    if (p < 0) return
    val cycle = 2.6
    // Each ring starts once t passes startDelay, then every 2.6 s grows from 8% to 50% of the
    // inner width. Alpha climbs to 0.5 over the first 15% of the cycle, then drops to 0.58 * 0.85
    // ≈ 0.49 and fades linearly to 0.
    val q = ((p % cycle) / cycle).toFloat()
    val r = sz.width * (0.42f * q + 0.08f)
    val alpha = if (q < 0.15f) q / 0.15f * 0.5f else 0.58f * (1f - q)
    drawCircle(color.copy(alpha = alpha), radius = r, center = Offset(origin.x + sz.width / 2, origin.y + sz.height / 2), style = Stroke(width = 1.6f))
}

private fun DrawScope.drawSine(origin: Offset, sz: Size, t: Double, shift: Float, color: Color) {
    // The whole wave slides sideways by up to ±9% of the inner width with a 6.4 s period; shift
    // moves the second echo 16 px down.
    val oscillate = sin(PI * t / 3.2).toFloat() * sz.width * 0.09f
    drawPath(sinePath(origin, sz, oscillate, shift), color, style = Stroke(2.4f, cap = StrokeCap.Round))
}

private fun DrawScope.drawStream(origin: Offset, sz: Size, t: Double, hostSide: Boolean) {
    // draw-progress for the cross
    val fillDur = 1.2
    // fill rises linearly and is clamped at 1, for example 0.6 s gives 0.5, and it is passed to
    // streamCurve as trim.
    val fill = minOf(1.0, t / fillDur).toFloat()
    val path = streamCurve(origin, sz, hostSide, fill)
    val color = if (hostSide) Cs.host else Cs.guest
    drawPath(path, color, style = Stroke(width = sz.width * 0.09f, cap = StrokeCap.Round))
}

private fun DrawScope.drawBars(origin: Offset, sz: Size, t: Double) {
    val barXs = listOf(0.44f, 0.47f, 0.5f, 0.53f, 0.56f)
    val delays = listOf(0.0, 0.12, 0.04, 0.2, 0.08)
    for (i in barXs.indices) {
        // Each bar follows its own 1.04 s triangle wave, offset by its delay, so its height swings
        // between 8% and 20% of the inner height around the vertical middle.
        val p = unitTrip(t, 1.04, delays[i])
        val h = sz.height * (p * 0.12f + 0.08f)
        // The five bars sit between 44% and 56% of the inner width.
        val bx = origin.x + sz.width * barXs[i]
        // The bar width never drops below 2.2 px on small canvases.
        val bw = maxOf(2.2f, sz.width * 0.012f)
        drawRect(Cs.ink.copy(alpha = 0.55f), topLeft = Offset(bx - bw / 2, origin.y + sz.height / 2 - h / 2), size = Size(bw, h))
    }
}

private fun DrawScope.drawGlow(origin: Offset, sz: Size, t: Double) {
    // The centre dot's alpha pulses between 0.2 and 0.9 over 1.7 s.
    val alpha = unitTrip(t, 1.7, 0.0) * 0.7f + 0.2f
    drawCircle(Cs.ink.copy(alpha = alpha), radius = sz.width * 0.055f, center = Offset(origin.x + sz.width / 2, origin.y + sz.height / 2))
}

private fun streamCurve(origin: Offset, sz: Size, hostSide: Boolean, trim: Float): Path {
    val path = Path()
    // The guest curve mirrors the host curve top to bottom about half height (0.71 and 0.29, 0.88
    // and 0.12, and so on), so the two strokes cross.
    val start = if (hostSide) pt(origin, sz, 0.14f, 0.71f) else pt(origin, sz, 0.14f, 0.29f)
    val end = if (hostSide) pt(origin, sz, 0.86f, 0.24f) else pt(origin, sz, 0.86f, 0.76f)
    val c1 = if (hostSide) pt(origin, sz, 0.35f, 0.88f) else pt(origin, sz, 0.35f, 0.12f)
    val c2 = if (hostSide) pt(origin, sz, 0.45f, 0.28f) else pt(origin, sz, 0.45f, 0.72f)

    path.moveTo(start.x, start.y)
    path.cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
    return trimPath(path, trim)
}

private fun sinePath(origin: Offset, sz: Size, oscillate: Float, shift: Float): Path {
    val path = Path()
    val amp = 0.12f
    // The 29 points span x from -0.18 to 1.17 of the inner width, so the wave runs past both
    // edges. y covers two full sine periods with an amplitude of 12% of the height around the
    // middle.
    for (i in 0..28) {
        val f = i / 28f
        val xf = 1.35f * f - 0.18f
        val yf = sin(f * PI.toFloat() * 4f) * amp + 0.5f
        val p = pt(origin, sz, xf, yf)
        val px = p.x + oscillate
        val py = p.y + shift
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    return path
}

/**
 * Maps fractions of the inner area to canvas pixels.
 */
private fun pt(origin: Offset, sz: Size, x: Float, y: Float) = Offset(origin.x + sz.width * x, origin.y + sz.height * y)

private fun unitTrip(t: Double, period: Double, delay: Double): Float {
    // Before the delay has passed, the time is clamped to 0, so the result is 0. Otherwise the
    // value rises from 0 to 1 over the first half of the period and falls back over the second
    // half. For example, t = 0.78 with a period of 1.04 gives p = 0.75 and returns 0.5.
    val p = ((t - delay).coerceAtLeast(0.0) % period) / period
    return if (p < 0.5) (p * 2).toFloat() else ((1 - p) * 2).toFloat()
}

/** Trimming is not applied; the full path is returned. */
private fun trimPath(path: Path, trim: Float): Path {
    return path
}
