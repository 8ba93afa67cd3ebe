package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/** The vibe pager. Reports drags on the pager through [onTouch]. */
@Composable
private fun vibePager(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    state: PagerState,
    nowNs: Long,
    canQueue: Boolean,
    onOpen: (SharedPlaylist) -> Unit,
    onPlay: (SharedPlaylist) -> Unit,
    onQueue: (SharedPlaylist) -> Unit,
    onTouch: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // pointerInput is keyed on Unit, so the gesture detector is installed once and keeps the
        // onTouch captured at first composition; a changed onTouch lambda is not picked up. Only
        // drags call onTouch, not taps.
        HorizontalPager(state = state, modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
            detectDragGestures(onDrag = { _, _ -> onTouch() })
        }) { page ->
            val sp = rows[page]
            // Queued state is derived per slide from the shared queued list, so each page
            // recomputes it when queued changes.
            VibeSlide(
                sp, allQueued(sp, queued), nowNs, canQueue,
                onOpen = { onOpen(sp) }, onPlay = { onPlay(sp) }, onQueue = { onQueue(sp) },
            )
        }
        // Page dots, centered under the pager.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // One dot per row, so the dots always match the pager's page count; the current page
            // is drawn in Cs.ink, the rest in Cs.line. An empty rows list draws no dots.
            repeat(rows.size) { i ->
                Box(
                    Modifier.padding(3.dp).size(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(if (i == state.currentPage) Cs.ink else Cs.line)
                )
            }
        }
    }
}
