package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The blends as a two-column grid: each card takes an equal half of the available
 *  width less the gap, and the playlists fill the rows two at a time. */
@Composable
private fun vibeGrid(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    nowNs: Long,
    onOpen: (SharedPlaylist) -> Unit,
) {
    // maxWidth comes from the incoming constraints, so card size follows the parent's width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gap = 10.dp
        // One gap sits between the two cards, so each gets half of what remains: at 360dp wide,
        // (360 - 10) / 2 = 175dp per card.
        val cardWidth = (maxWidth - gap) / 2
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // With an odd count the last chunk holds one playlist, so the final row shows a single
            // card at half width rather than stretching it.
            rows.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    pair.forEach { playlist ->
                        BlendCard(
                            playlist, allQueued(playlist, queued), cardWidth, nowNs
                        ) { onOpen(playlist) }
                    }
                }
            }
        }
    }
}
