package dev.lanretix.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

// Search needs at least two characters; shorter queries keep every song.
private fun filteredSongs(playlist: SharedPlaylist, query: String): List<Track> {
    val all = songsOf(playlist)
    // Trimmed and lowercased once here; each title and artist is lowercased per comparison, so
    // matching ignores case on both sides. Example: " Ab " becomes "ab", two characters, so
    // filtering applies.
    val needle = query.trim().lowercase()
    // A one-character or whitespace-only query returns the unfiltered list, not an empty one.
    return if (needle.length < 2) all else all.filter {
        it.title.lowercase().contains(needle) || it.artist.lowercase().contains(needle)
    }
}

/** Adapt the shared playlist's items to the track model used by the lists and the
 *  player sheet. */
fun songsOf(playlist: SharedPlaylist): List<Track> = playlist.items.map { item ->
    Track(
        id = item.id,
        title = item.title,
        artist = item.artist,
        imageUrl = item.imageUrl,
    )
}

/** Sources of the playlist item with the given id; empty when no item matches. */
fun sourcesOf(playlist: SharedPlaylist, id: String): List<TrackSource> =
    playlist.items.firstOrNull { it.id == id }?.sources.orEmpty()

/** True when the playlist has songs and every one of them is already queued. */
fun allQueued(playlist: SharedPlaylist, queued: List<String>): Boolean {
    // Only ids are compared, so duplicate ids in the queue or playlist do not change the result.
    val songs = songsOf(playlist)
    // An empty playlist counts as not queued, so a "queue all" state never shows for a vibe with
    // no songs.
    return songs.isNotEmpty() && songs.all { it.id in queued }
}

/** "N songs from both of you" line for a card. */
fun bothLine(count: Int): String = "$count songs from both of you"

/** The saved blurb when it isn't blank, else a line built from the song count and the
 *  number of songs both of you picked. */
fun vibeBlurb(playlist: SharedPlaylist): String =
    playlist.blurb?.takeIf { it.isNotBlank() } ?: run {
        // The count is of raw items, so items sharing an id are each counted.
        val songs = playlist.items.size
        // Counts only items whose inclusion is exactly "BOTH_SELECTED"; any other value, including
        // case variants, is left out. Example: 12 items with 5 such gives "12 songs · 5 from both
        // of you".
        val both = playlist.items.count { it.inclusion == "BOTH_SELECTED" }
        "$songs songs · $both from both of you"
    }

/** Distinct source faces across the whole vibe, in first-seen order. A source is keyed by
 *  its user id, or by its display name when the id is blank. */
fun vibeFaces(playlist: SharedPlaylist): List<TrackSource> {
    // A list rather than a set keeps the check simple, but each lookup scans every key seen so
    // far, so cost grows with the square of the distinct sources.
    val seen = mutableListOf<String>()
    val faces = mutableListOf<TrackSource>()
    playlist.items.forEach { item ->
        item.sources.forEach { src ->
            val key = src.userId.ifBlank { src.displayName }
            // Keyed by the blank-fallback key, not by the source object, so the same user listed
            // under several items gives one face; a blank id with a blank name collapses into a
            // single shared key.
            if (key !in seen) {
                seen += key
                faces += src
            }
        }
    }
    return faces
}

/** The one-line card summary: song count plus the playlist's saved blurb when present, else
 *  the "from both of you" line. */
fun cardLine(playlist: SharedPlaylist, count: Int): String =
    playlist.blurb?.takeIf { it.isNotBlank() }?.let { "$count songs · $it" } ?: bothLine(count)

// Restart wrappers: each re-invokes its composable with the same arguments.
@Composable
private fun blendRailRestartA(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    onOpen: (SharedPlaylist) -> Unit,
    onQueueAll: (SharedPlaylist) -> Unit,
    onPlayAll: (SharedPlaylist) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    visible: Boolean,
) = BlendRail(rows, queued, onOpen, onQueueAll, onPlayAll, onSearch, expanded, visible)

/**
 * Plain setters and readers of Compose state; writing a value that compares equal does not trigger
 * recomposition.
 */
private fun setRailPlaylist(state: MutableState<SharedPlaylist?>, playlist: SharedPlaylist?) {
    state.value = playlist
}

private fun setRailTime(state: MutableLongState, nowNs: Long) {
    state.longValue = nowNs
}

/**
 * Reading the value here subscribes the calling composition scope to progress changes.
 */
private fun readCardProgress(progress: State<Float>): Float = progress.value

private fun setSheetText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Public entry point that routes through the first restart wrapper, passing every argument
 * unchanged and in the same order.
 */
@Composable
fun blendRailForward(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    onOpen: (SharedPlaylist) -> Unit,
    onQueueAll: (SharedPlaylist) -> Unit,
    onPlayAll: (SharedPlaylist) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    visible: Boolean,
) = blendRailRestartA(rows, queued, onOpen, onQueueAll, onPlayAll, onSearch, expanded, visible)

@Composable
private fun blendCardRestart(
    playlist: SharedPlaylist,
    highlighted: Boolean,
    width: Dp,
    nowNs: Long,
    onClick: () -> Unit,
) = BlendCard(playlist, highlighted, width, nowNs, onClick)

@Composable
private fun blendFindRestart(query: String, onQueryChange: (String) -> Unit) =
    BlendFind(query, onQueryChange)

@Composable
private fun blendRailRestartB(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    onOpen: (SharedPlaylist) -> Unit,
    onQueueAll: (SharedPlaylist) -> Unit,
    onPlayAll: (SharedPlaylist) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    visible: Boolean,
) = BlendRail(rows, queued, onOpen, onQueueAll, onPlayAll, onSearch, expanded, visible)

@Composable
private fun playlistSheetRestart(
    playlist: SharedPlaylist,
    queued: List<String>,
    onDismiss: () -> Unit,
    onPlayAll: () -> Unit,
    onOpen: (String) -> Unit,
    onSearch: (String) -> Unit,
    onSelect: (String) -> Unit,
    visible: Boolean,
) = PlaylistSheet(playlist, queued, onDismiss, onPlayAll, onOpen, onSearch, onSelect, visible)

@Composable
private fun sheetHeroRestart(playlist: SharedPlaylist, look: VibeLook, onClick: () -> Unit) =
    SheetHero(playlist, look, onClick)

@Composable
private fun sheetSongRestart(
    track: Track,
    selected: Boolean,
    sources: List<TrackSource>,
    onOpen: () -> Unit,
    onPlayNow: () -> Unit,
    onQueue: () -> Unit,
    canQueue: Boolean,
) = SheetSong(track, selected, sources, onOpen, onPlayNow, onQueue, canQueue)

@Composable
private fun songBodyRestart(
    track: Track,
    sources: List<TrackSource>,
    selected: Boolean,
    onClick: () -> Unit,
) = SongBody(track, sources, selected, onClick)

@Composable
private fun vibeSlideRestart(
    playlist: SharedPlaylist,
    selected: Boolean,
    nowMs: Long,
    collapsedArt: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onQueue: () -> Unit,
) = VibeSlide(playlist, selected, nowMs, collapsedArt, onOpen, onPlay, onQueue)

@Composable
private fun vibeGridRestart(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    nowNs: Long,
    onOpen: (SharedPlaylist) -> Unit,
) = vibeGrid(rows, queued, nowNs, onOpen)

@Composable
private fun vibePagerRestart(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    pagerState: PagerState,
    nowNs: Long,
    expanded: Boolean,
    onOpen: (SharedPlaylist) -> Unit,
    onPlay: (SharedPlaylist) -> Unit,
    onQueue: (SharedPlaylist) -> Unit,
    onDismiss: () -> Unit,
) = vibePager(rows, queued, pagerState, nowNs, expanded, onOpen, onPlay, onQueue, onDismiss)
