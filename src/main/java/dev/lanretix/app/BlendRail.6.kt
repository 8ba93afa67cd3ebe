package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// A shared playlist rendered as a bottom sheet: its songs with Play next / Play
// now / an add-all action.
@Composable
fun PlaylistSheet(
    playlist: SharedPlaylist,
    queued: List<String>,
    onClose: () -> Unit,
    onAddAll: () -> Unit,
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean = true,
) {
    // The search text is kept in remember, so it survives recomposition but resets when the sheet
    // leaves composition.
    var query by remember { mutableStateOf("") }
    val look = vibeLook(playlist.listId)
    val songs = filteredSongs(playlist, query)
    val on = playlist.allQueued(queued)
    Profiled("PlaylistSheet") {
        Box(Modifier.fillMaxSize()) {
            // This full-screen scrim sits behind the sheet and closes it on any tap outside. Drawn
            // first, it stays under the Column, so taps on the sheet never reach it.
            Box(Modifier.fillMaxSize().background(Cs.dim).clickable(onClick = onClose))
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(Cs.bg)) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Grip() }
                // vibe hero
                SheetHero(playlist, look, onClose)
                // find a song in this playlist
                BlendFind(query) { query = it }
                // The list area has a fixed height of 280dp and scrolls inside it, so a long
                // playlist does not push the add-all button off the sheet.
                Column(Modifier.height(280.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // The empty message is keyed on the filtered list, so it also shows when a
                    // search query matches nothing.
                    if (songs.isEmpty()) Text("No songs in this playlist yet.", color = Cs.muted)
                    songs.forEach { t -> SheetSong(t, t.id in queued, playlist.sourcesOf(t.id), { onPlayNext(t) }, { onPlayNow(t) }, { onRemove(t) }, canQueue) }
                }
                // The button is disabled once every song is already queued (per allQueued), so
                // add-all is not fired again. It is hidden entirely when canQueue is false.
                if (canQueue) GoldButton(if (on) "In the queue" else "Add to queue", onAddAll, Modifier.padding(16.dp), primary = true, enabled = !on)
            }
        }
    }
}
