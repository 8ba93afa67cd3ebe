/*
 * Adds one lazy-list item per track under the caller's key and draws a SongRow for each track
 * whose id is not blank. The row's start and end actions ask the model to play that track next or
 * remove it.
 */
package dev.lanretix.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember

// The dive's song rows; tracks with a blank id are skipped.
internal fun LazyListScope.diveSongItems(
    items: List<Track>,
    key: (Int, Track) -> Any,
    row: ShadeRow,
    model: AppModel,
    onPlay: (Track) -> Unit,
) {
    itemsIndexed(items, key = key) { i, track ->
        if (track.id.isNotBlank()) {
            val covers = row.covers
            val onPlayNext = remember(model, track) { PlayNextAction(model, track) }
            val onRemove = remember(model, track) { RemoveTrackAction(model, track) }
            SongRow(
                track = track,
                covers = covers,
                index = i,
                startEnabled = model.canQueue,
                endEnabled = queuedIds(model.session?.jam).contains(track.id),
                onPlay = onPlay,
                onStart = onPlayNext,
                onEnd = onRemove,
            )
        }
    }
}
