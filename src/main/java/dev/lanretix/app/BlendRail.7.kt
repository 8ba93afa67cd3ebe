package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header of the playlist sheet: a gradient in the vibe's three colours behind the close tool,
 * cover, title, blurb and song count.
 */
@Composable
private fun SheetHero(
	playlist: SharedPlaylist,
	look: VibeLook,
	onClose: () -> Unit,
) =
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(look.from, look.mid, look.to)))
            .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A full-width box pins the close tool to the top end while the rest of the column stays
        // start-aligned.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
			Tool("Close", onClose)
		}

        // The cover row is left out entirely when the playlist has no image URL, so the title
        // moves up.
        playlist.imageUrl?.let { cover -> CoverImage(cover, Modifier.size(72.dp), 12.dp) }

        Text(playlist.name ?: "Playlist", color = look.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)

        // With no blurb, the line is built from the song count through bothLine.
        Text(text = playlist.blurb ?: bothLine(playlist.items.size), color = look.hush, fontSize = 15.sp)

        Text("${playlist.items.size} songs", color = look.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

/** One song row in the sheet: the row swipes both ways and its body plays the song. */
@Composable
private fun SheetSong(
        track: Track,
        queued: Boolean,
        sources: List<TrackSource>,
        onShuffle: () -> Unit,
        onPlayNow: () -> Unit,
        onQueue: () -> Unit,
        canQueue: Boolean,
) {
    // The queued mark only shows when the song can be queued at all.
    val q = canQueue && queued
    // Swiping stays wired even when queueing is off; canQueue is handed to SwipeRow and SongBody
    // to decide.
    SwipeRow(canQueue, q, onShuffle = onShuffle, onQueue = onQueue) { SongBody(track, sources, canQueue, onPlayNow) }
}
