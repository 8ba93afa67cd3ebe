package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * One swipeable track row. Drag right past 88 dp to commit via
 * `onRight` (labelled "Up next"); drag left past 88 dp to commit via `onLeft`
 * (labelled "Remove"). `canRight` enables the right gesture;
 * `canLeft` enables the left gesture.
 *
 * `peek` plays a one-shot 24 dp right-swipe hint when it becomes true.
 */
@Composable
fun SwipeRow(
    canRight: Boolean = true,
    canLeft: Boolean = true,
    peek: Boolean = false,
    onRight: () -> Unit,
    onLeft: () -> Unit,
    content: @Composable () -> Unit,
) {
    val drag = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // Keyed on peek, so the hint replays each time peek turns true again; a false value does
    // nothing.
    LaunchedEffect(peek) {
        if (!peek) return@LaunchedEffect
        // Written directly rather than through clampSwipe, so the 24 dp hint shows even when
        // canRight is false.
        drag.floatValue = with(density) { 24.dp.toPx() }
        delay(300)
        drag.floatValue = 0f
    }
    val maxDrag = with(density) { 140.dp.toPx() }
    val commitThreshold = with(density) { 88.dp.toPx() }
    // Each delta is added to the current offset and clamped, so blocked directions never
    // accumulate hidden travel.
    val dragState = rememberDraggableState { delta ->
        drag.floatValue = clampSwipe(drag.floatValue + delta, maxDrag, canRight, canLeft)
    }
    // Clipping hides the part of the row pushed past the edges while it is offset.
    Box(modifier = Modifier.clipToBounds()) {
        // Drawn before the content box so the tint sits underneath the offset row and shows only
        // where the row has slid away.
        SwipeReveal(drag.floatValue)
        Box(
            modifier = Modifier
                .offset { IntOffset(drag.floatValue.roundToInt(), 0) }
                .draggable(
                    dragState,
                    Orientation.Horizontal,
                    onDragStopped = {
                        fireSwipe(drag.floatValue, commitThreshold, canRight, canLeft, onRight, onLeft)
                        drag.floatValue = 0f
                    },
                ),
        ) { content() }
    }
}

/**
 * Edge tint + label revealed behind the row while dragging left or
 * right. Labels match the actual outcomes: drag right commits "Up next",
 * drag left commits "Remove". The label sits on the side the row is pulled
 * away from. Not shown within 8 dp of rest.
 */
@Composable
private fun BoxScope.SwipeReveal(dragX: Float) {
    val density = LocalDensity.current
    val threshold = with(density) { 8.dp.toPx() }
    val showUpNext = dragX > threshold
    // Between -8 dp and +8 dp nothing is drawn, so a tiny jitter or the reset to 0 shows no tint.
    if (!showUpNext && dragX >= -threshold) return
    val label = if (showUpNext) "Up next" else "Remove"
    val color = if (showUpNext) Cs.accent else Cs.danger
    val alignment = if (showUpNext) Alignment.CenterStart else Alignment.CenterEnd
    Box(
        modifier = Modifier.matchParentSize().background(color.copy(alpha = 0.85f)),
        contentAlignment = alignment,
    ) {
        Text(
            label,
            color = Cs.ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

/** Routes a committed drag to the matching callback. */
private fun fireSwipe(drag: Float, commit: Float, canRight: Boolean, canLeft: Boolean,
                      onRight: () -> Unit, onLeft: () -> Unit) {
    // Both checks run, but a drag cannot be both at or above +commit and at or below -commit, so
    // at most one callback fires.
    if (canRight && drag >= commit) onRight()
    if (canLeft && drag <= -commit) onLeft()
}

/** Clamp [dx] to the allowed range given enabled directions. */
fun clampSwipe(dx: Float, max: Float, canRight: Boolean, canLeft: Boolean): Float {
    // With right disabled, a positive offset is capped at 0; negative values pass through
    // unchanged.
    val rightChecked = if (!canRight) 0f.coerceAtMost(dx) else dx
    // With left disabled, a negative offset is raised to 0, so with both disabled the row never
    // moves.
    val bothChecked = if (!canLeft) 0f.coerceAtLeast(rightChecked) else rightChecked
    // Final bound keeps the row within 140 dp either way, e.g. 200 px becomes 140 dp in px.
    return bothChecked.coerceIn(-max, max)
}

@Composable
fun Face(url: String?, size: Dp = 18.dp) {
    val base = Modifier.size(size).clip(CircleShape)
    if (url.isNullOrBlank()) {
        Box(base.background(Cs.cardAlt))
    } else {
        Thumb(url, base)
    }
}

@Composable
fun Faces(sources: List<TrackSource>, highlighted: Boolean = false) {
    // One face per user, at most two, overlapping by 6 dp.
    val shown = sources.distinctBy { it.userId }.take(2)
    if (shown.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy((-6).dp),
        verticalAlignment = Alignment.Top,
    ) { shown.forEach { FaceRing(it.imageUrl, highlighted) } }
}

@Composable
private fun FaceRing(url: String?, highlighted: Boolean) {
    val ring = if (highlighted) Cs.both else Cs.line
    Box(Modifier.border(1.dp, ring, CircleShape)) { Face(url) }
}
