package dev.lanretix.app

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/**
 * The jam's upcoming songs.
 *
 * - **Rearrangeable** by long-press-and-drag.
 * - **Swipe** a row to remove it or play it next.
 * - Shows nothing while the queue is empty.
 */
@Composable
fun QueueBoard(
    jam: Jam?,
    onRemove: (songId: String) -> Unit,
    onMove: (songId: String, toIndex: Int) -> Unit,
    /** Make a queued track the one that plays next. */
    onPlayNext: (songId: String) -> Unit,
    /** Plays the one-shot swipe hint on the first row. */
    peek: Boolean = false,
    /** Locks the rows against swipes and drags. */
    locked: Boolean = false,
) {
    val live = jam?.next.orEmpty()
    var local by remember { mutableStateOf(live) }
    // Id of the row being held; while set, the local order is kept instead of the host's.
    var hold by remember { mutableStateOf<String?>(null) }
    var dragIndex by remember { mutableIntStateOf(-1) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var dragStart by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val rowPx = with(density) { 64.dp.toPx() }

    // This snaps to whatever the host actually has — except while a row is held, so the order you are
    // setting doesn't bounce back.
    LaunchedEffect(stamp(live), hold) {
        // While a row is held, host updates are ignored; releasing changes `hold`, which reruns
        // this and adopts the host order even if the stamp is unchanged.
        if (hold == null) local = live
    }

    // Returns after the effect is registered, so the board still picks up songs when an empty
    // queue fills.
    if (local.isEmpty()) return

    Profiled("QueueBoard") {
        Column {
            QueueHead(local.size)
            Spacer(Modifier.height(8.dp))
            // Hold + drag to reorder. The row carries the offset itself AND its neighbours shift
            // in `local` live, so the song only ever moves in one place on screen.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                local.forEachIndexed { index, s ->
                    key(s.id) {
                        val lift = hold == s.id
                        QueueRow(
                            n = index + 1,
                            track = s,
                            lift = lift,
                            drag = if (lift) dragOffset - dragStart else 0f,
                            enabled = !locked,
                            peek = peek && index == 0,
                            onRemove = { onRemove(s.id) },
                            onPlayNext = { onPlayNext(s.id) },
                            onDrag = { dy ->
                                if (!locked) {
                                    if (hold != s.id) {
                                        hold = s.id
                                        // Remembers the index at pickup so the end handler can
                                        // tell whether the row actually ended somewhere new.
                                        dragIndex = local.indexOfFirst { it.id == s.id }
                                        dragStart = 0f
                                        dragOffset = 0f
                                    }
                                    dragOffset += dy
                                    val from = local.indexOfFirst { it.id == s.id }
                                    // Offset is measured from dragStart, not from the press point,
                                    // because after each hop dragStart is reset; e.g. with 64dp
                                    // rows at density 2 (128px), 70px of travel rounds to 1 row
                                    // and 60px to 0.
                                    val dest = destOf(from, dragOffset - dragStart, rowPx, local.size)
                                    if (from >= 0 && dest != from) {
                                        // Move it in the local list too — otherwise the row boxes stay put and the dragged one visibly hops.
                                        local = shifted(local, s.id, dest)
                                        // Rebase by the rows hopped, so the row's drawn offset is
                                        // the travel left past its new slot; rebasing to the whole
                                        // travel made it hop again every half row.
                                        dragStart += (dest - from) * rowPx
                                    }
                                }
                            },
                            onEnd = {
                                if (hold == s.id) {
                                    val movedTo = local.indexOfFirst { it.id == s.id }
                                    // A drag that returns to its starting slot sends no move, and
                                    // a row that vanished from the list mid-drag (index -1) is
                                    // never reported.
                                    if (dragIndex >= 0 && movedTo >= 0 && movedTo != dragIndex) {
                                        onMove(s.id, movedTo)
                                    }
                                }
                                hold = null
                                dragIndex = -1
                                dragOffset = 0f
                                dragStart = 0f
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun QueueHead(n: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Kicker("Queue · $n songs")
        Spacer(Modifier.weight(1f))
        if (n > 1) {
            Text(
                "Swipe or hold the lines",
                color = Cs.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun QueueRow(
    n: Int,
    track: JamTrack,
    lift: Boolean,
    drag: Float,
    enabled: Boolean = true,
    peek: Boolean = false,
    onRemove: () -> Unit,
    onPlayNext: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: () -> Unit,
) {
    SwipeRow(
        canRight = enabled,
        canLeft = enabled,
        peek = peek,
        onRight = onPlayNext,
        onLeft = onRemove,
    ) {
        CsCard(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(if (lift) 1f else 0f)
                .offset { IntOffset(0, drag.roundToInt()) }
                .scale(if (lift) 1.02f else 1f),
        ) {
            Row(
                modifier = Modifier.pointerInput(onDrag, onEnd) {
                    detectDragGesturesAfterLongPress(
                        onDragEnd = onEnd,
                        onDragCancel = onEnd,
                        onDrag = { change, amount ->
                            change.consume()
                            onDrag(amount.y)
                        },
                    )
                }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("$n", color = Cs.muted, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(track.title, color = Cs.ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        track.artist,
                        fontSize = 11.sp,
                        color = Cs.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/** The index `from` lands at after finger-travel `delta` in row units, clamped to the list. */
internal fun destOf(from: Int, delta: Float, rowPx: Float, size: Int): Int =
    if (size > 0 && from >= 0) (from + (delta / rowPx).roundToInt()).coerceIn(0, size - 1) else 0

/** `rows` with `id` lifted out and dropped at `dest` — the optimistic reorder. */
internal fun shifted(rows: List<JamTrack>, id: String, dest: Int): List<JamTrack> {
    val from = rows.indexOfFirst { it.id == id }
    // Returns the same list instance when nothing moves, which avoids a needless state write.
    if (from < 0 || from == dest) return rows
    val out = rows.toMutableList()
    // removeAt runs before add, so `dest` indexes the list with the row already taken out; moving
    // index 0 to 2 in [a,b,c] gives [b,c,a].
    out.add(dest, out.removeAt(from))
    return out
}

/** The queue's order as one string of ids, used as an effect key. */
private fun stamp(rows: List<JamTrack>): String = rows.joinToString(",") { it.id }

/** Ids of the playing track followed by the queued ones. */
fun queuedIds(jam: Jam?): List<String> {
    val ids = mutableListOf<String>()
    // The playing track, when present, always comes first; with no jam the result is empty.
    jam?.now?.let { ids.add(it.id) }
    ids += jam?.next?.map { it.id } ?: emptyList()
    return ids
}
