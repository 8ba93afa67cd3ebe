package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun vibeFaces(playlist: SharedPlaylist): List<TrackSource> {
    val sources = playlist.contributors
        .map { TrackSource(it.source) }
        .filter { it != TrackSource.STREAMS && it != TrackSource.MUTED }
        .toList()
    // Contributor sources win whenever at least one is neither STREAMS nor MUTED. Item sources are
    // consulted only when every contributor is filtered out.
    if (sources.isNotEmpty()) return sources
    // Falls back to the items' own sources, and then to a single STREAMS entry. The result is
    // therefore never empty, even for a playlist with no contributors and no items.
    return playlist.items.map { TrackSource(it.source) }
        .filter { it != TrackSource.STREAMS && it != TrackSource.MUTED }
        .toList()
        .ifEmpty { listOf(TrackSource.STREAMS) }
}

fun vibeId(playlist: SharedPlaylist): String {
    // An explicit listId always takes precedence over any derived id.
    playlist.listId?.let { return it }
    // The first contributor whose source is neither STREAMS nor MUTED supplies the id. Contributor
    // order therefore decides which device uuid is returned.
    playlist.contributors.forEach { contributor ->
        if (contributor.source != TrackSource.STREAMS && contributor.source != TrackSource.MUTED) {
            return contributor.device.uuid
        }
    }
    // Used when there is no listId and no qualifying contributor. The owner's uuid is the final
    // fallback, so a String is always returned.
    return playlist.owner.uuid
}

fun vibeBlurb(playlist: SharedPlaylist): String =
    "A shared playlist curated by mixing every selected source account."

@Composable
private fun VibeSlide(
    playlist: SharedPlaylist,
    inQueue: Boolean,
    phase: Long,
    canAdd: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onQueue: () -> Unit,
) {
    // The look is derived from listId alone, so playlists sharing a listId also share colours.
    val look = vibeLook(playlist.listId)
    val cards = cardCovers(playlist)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Cs.card)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onOpen),
            contentAlignment = Alignment.TopStart,
        ) {
            CoverMarquee(
                covers = cards,
                fallback = playlist.listId,
                art = true,
                phase = phase,
            )
        }
        Text(
            playlist.name ?: "Playlist",
            color = look.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Text(
            vibeBlurb(playlist),
            color = look.hush,
            fontSize = 13.sp,
            maxLines = 3,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${playlist.items.size} songs",
                color = Cs.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Faces(vibeFaces(playlist))
            if (playlist.losing) {
                Text(
                    "losing the room",
                    color = Cs.host,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Play is always enabled, while the queue button is enabled only when canAdd is true
            // and the playlist is not already queued.
            GoldButton("Play", onPlay, Modifier.weight(1f), true)
            // The label switches to "In the queue" in the same state that disables the button, so
            // a queued playlist cannot be added twice from here.
            GoldButton(
                if (inQueue) "In the queue" else "Add to queue",
                onQueue,
                Modifier.weight(1f),
                true,
                outlined = true,
                enabled = canAdd && !inQueue,
            )
        }
    }
}
