/*
 * Draws each Brand's logo as vector shapes on a Compose Canvas and maps each Brand to its color.
 * BrandMark picks one private draw routine per brand. Each routine takes the shorter canvas side
 * as its unit r, fills a brand-colored backdrop, then draws a white glyph on top. All coordinates
 * are fractions of r, so the marks scale with the requested size.
 */
package dev.lanretix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Because the when is an expression with no else branch, adding a Brand value stops compilation
 * until it is mapped here.
 */
fun Brand.glow(): Color =
    when (this) {
        Brand.Spotify -> Cs.spotify
        Brand.Youtube -> Cs.youtube
        Brand.Apple -> Cs.apple
        Brand.SoundCloud -> Cs.soundcloud
    }

/** Crisp vector brand marks drawn natively, no rasterized logos. */
@Composable
fun BrandMark(brand: Brand, size: Dp = 52.dp) {
    // Modifier.size gives a square canvas, but every routine still scales by minDimension, so a
    // non-square DrawScope would not distort the marks.
    Canvas(modifier = Modifier.size(size)) {
        when (brand) {
            Brand.Spotify -> drawSpotify()
            Brand.Youtube -> drawYoutube()
            Brand.Apple -> drawApple()
            Brand.SoundCloud -> drawSoundCloud()
        }
    }
}

private fun DrawScope.drawSpotify() {
    val r = size.minDimension
    val mid = center
    drawCircle(Cs.spotify, radius = r / 2, center = mid)
    // Lower y values give wider, higher arcs. For y 0.36, 0.50 and 0.63 the radii are 0.4605r,
    // 0.4395r and 0.42r, and the centers sit 0.18r, 0.32r and 0.45r below mid.
    spotifyArc(mid, r, y = 0.36f, weight = 0.072f)
    spotifyArc(mid, r, y = 0.50f, weight = 0.060f)
    spotifyArc(mid, r, y = 0.63f, weight = 0.050f)
}

private fun DrawScope.spotifyArc(mid: Offset, r: Float, y: Float, weight: Float) {
    val path = Path()
    val rad = r * (0.42f + (0.63f - y) * 0.15f) // larger above, smaller below
    val cx = mid.x
    val cy = mid.y + r * (y - 0.18f) // descend downward
    // In Compose, angles run clockwise from three o'clock. A start of 208° with a 124° sweep ends
    // at 332°, an arc symmetric about 270°, the top of each circle.
    path.addArc(
        Rect(cx - rad, cy - rad, cx + rad, cy + rad),
        startAngleDegrees = 180f + 28f,
        sweepAngleDegrees = 124f,
    )
    drawPath(path, color = Color.White, style = Stroke(width = r * weight, cap = StrokeCap.Round))
}

private fun DrawScope.drawYoutube() {
    val r = size.minDimension
    // The badge is 0.84r wide, leaving 0.08r on each side, and 0.72r tall; both are centered on
    // the canvas.
    val w = r - r * 0.08f * 2f
    val h = r * 0.72f
    val left = (size.width - w) / 2f
    val top = (size.height - h) / 2f
    drawRoundRect(
        color = Cs.youtube,
        topLeft = Offset(left, top),
        size = Size(w, h),
        cornerRadius = CornerRadius(h * 0.28f, h * 0.28f),
    )
    val cx = left + w * 0.54f // optically nudged right for the play glyph
    val cy = top + h / 2f
    val tri = w * 0.22f
    val path = Path().apply {
        // The triangle's back edge is 0.55·tri left of cx and its tip is tri right of it, so its
        // widest span is 1.55·tri. It runs 0.28h above and below the center line.
        moveTo(cx - tri * 0.55f, cy - h * 0.28f)
        lineTo(cx + tri, cy)
        lineTo(cx - tri * 0.55f, cy + h * 0.28f)
        close()
    }
    drawPath(path, Color.White)
}

private fun DrawScope.drawApple() {
    val r = size.minDimension
    val mid = center
    drawCircle(
        brush = Brush.linearGradient(
            listOf(Cs.appleHot, Cs.apple),
            start = Offset(mid.x - r / 2, mid.y - r / 2),
            end = Offset(mid.x + r / 2, mid.y + r / 2),
        ),
        radius = r / 2,
        center = mid,
    )
    appleNote(mid, r)
}

// Clean music note glyph
private fun DrawScope.appleNote(mid: Offset, r: Float) {
    // tl is the top-left corner of the circle's bounding square; every glyph offset below is
    // measured from it.
    val tl = Offset(mid.x - r / 2, mid.y - r / 2)
    // note head
    drawOval(
        color = Color.White,
        topLeft = Offset(tl.x + r * 0.22f, tl.y + r * 0.58f),
        size = Size(r * 0.34f, r * 0.22f),
    )
    // heavier stem
    val stem = Path().apply {
        // At x = 0.52r, the stem rises from inside the head, which spans 0.22r to 0.56r, so the
        // head and stem overlap.
        moveTo(tl.x + r * 0.52f, tl.y + r * 0.68f)
        lineTo(tl.x + r * 0.52f, tl.y + r * 0.22f)
    }
    drawPath(stem, color = Color.White, style = Stroke(width = r * 0.055f, cap = StrokeCap.Round))
    // flag curling right
    val flag = Path().apply {
        moveTo(tl.x + r * 0.52f, tl.y + r * 0.22f)
        quadraticBezierTo(tl.x + r * 0.78f, tl.y + r * 0.18f, tl.x + r * 0.78f, tl.y + r * 0.38f)
        quadraticBezierTo(tl.x + r * 0.76f, tl.y + r * 0.34f, tl.x + r * 0.52f, tl.y + r * 0.42f)
    }
    drawPath(flag, color = Color.White)
}

private fun DrawScope.drawSoundCloud() {
    val r = size.minDimension
    val mid = center
    drawCircle(Cs.soundcloud, radius = r / 2, center = mid)
    soundcloudCloud(mid, r)
}

// Cloud built from three overlapping ovals on a rounded base
private fun DrawScope.soundcloudCloud(mid: Offset, r: Float) {
    val tl = Offset(mid.x - r / 2, mid.y - r / 2)
    val path = Path()
    // The ovals, plus a rounded base from 0.22r to 0.78r, form one path, so a single fill paints
    // the whole cloud.
    path.addOval(Rect(tl.x + r * 0.22f, tl.y + r * 0.38f, tl.x + r * 0.48f, tl.y + r * 0.64f))
    path.addOval(Rect(tl.x + r * 0.36f, tl.y + r * 0.28f, tl.x + r * 0.68f, tl.y + r * 0.60f))
    path.addOval(Rect(tl.x + r * 0.54f, tl.y + r * 0.40f, tl.x + r * 0.78f, tl.y + r * 0.64f))
    path.addRoundRect(
        RoundRect(
            tl.x + r * 0.22f,
            tl.y + r * 0.48f,
            tl.x + r * 0.78f,
            tl.y + r * 0.70f,
            CornerRadius(r * 0.10f, r * 0.10f),
        )
    )
    drawPath(path, Color.White)
}
