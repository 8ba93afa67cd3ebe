package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * The queue board's column: the [QueueHead], then one [QueueRow] per track. Dragging a row reorders
 * [local] while the finger moves; on release the new position is reported through [onMove].
 */
@Composable
internal fun QueueBoardColumnContent(
    local: MutableState<List<JamTrack>>,
    peek: Boolean,
    onRemove: (String) -> Unit,
    onPlayNext: (String) -> Unit,
    rowPx: Float,
    onMove: (String, Int) -> Unit,
    hold: MutableState<String?>,
    drag: MutableFloatState,
    origin: MutableIntState,
    acc: MutableFloatState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        QueueHead(local.value.size)
        for ((i, t) in local.value.withIndex()) {
            // Keyed on the track so a reordered row gets a callback with its own id.
            val remove: () -> Unit = remember(onRemove, t) { { onRemove(t.id) } }
            val playNext: () -> Unit = remember(onPlayNext, t) { { onPlayNext(t.id) } }
            val dragBy: (Float) -> Unit = remember(i, t, rowPx) { { d ->
                if (origin.intValue < 0) {
                    origin.intValue = i; hold.value = t.id
                }
                acc.floatValue += d
                // destOf and shifted are unshown, so the result rests on origin and the total
                // travel acc, never on the current index; re-shifting each delta toward the same
                // dest keeps the order stable as the finger moves.
                val dest = destOf(origin.intValue, acc.floatValue, rowPx, local.value.size)
                local.value = shifted(local.value, t.id, dest)
                // re-anchor: this row now sits `dest` steps from its origin, so its grab offset
                // is whatever's left of the finger travel after compensating those rearrangement moves.
                drag.floatValue = acc.floatValue - (dest - origin.intValue) * rowPx
            } }
            val dragEnd: () -> Unit = remember(t, onMove) { {
                val from = local.value.indexOfFirst { x -> x.id == t.id }
                // Only a real move is reported: no active drag, a row no longer in local, or a
                // return to its origin stays silent.
                if (origin.intValue >= 0 && from >= 0 && origin.intValue != from) onMove(t.id, from)
                // Reset to -1 so the next drag re-anchors; this runs on cancel too.
                hold.value = null; drag.floatValue = 0f; acc.floatValue = 0f; origin.intValue = -1
            } }
            QueueRow(
                n = i + 1, track = t, lift = hold.value == t.id,
                drag = if (hold.value == t.id) drag.floatValue else 0f, peek = peek && i == 0,
                onRemove = remove, onPlayNext = playNext, onDrag = dragBy, onEnd = dragEnd,
            )
        }
    }
}
