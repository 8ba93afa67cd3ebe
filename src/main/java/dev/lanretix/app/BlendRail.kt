package dev.lanretix.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

// The shared-playlist surface — a swipeable deck (one playlist per page) behind a pages↔grid toggle.
// The toggle is a Column sibling, not nested in the cards' bottom bar. Hidden when empty.

@Composable
fun BlendRail(
    playlists: List<SharedPlaylist>,
    queued: List<String>,
    onAddPlaylist: (List<Track>) -> Unit,   // queue one playlist
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean = true,
    playing: Boolean = false,               // a song is on → idle auto-advance stops
) {
    // Playlists with no items are dropped before paging, so page indices and rows.size count only
    // non-empty cards.
    val rows = playlists.filter { it.items.isNotEmpty() }
    // Returning here comes before any remember call, so the whole rail, its state included, is
    // absent while every playlist is empty.
    if (rows.isEmpty()) return
    val openState = remember { mutableStateOf<SharedPlaylist?>(null) }
    var open by openState
    var grid by remember { mutableStateOf(false) }     // default: swipeable pager
    var touched by remember { mutableStateOf(false) }  // any touch ends idle auto-advance
    var nowNs by remember { mutableLongStateOf(0L) }
    val pager = rememberPagerState(pageCount = { rows.size })
    // Per-frame drift ticker for cards with 2+ cycling songs.
    // Skipped entirely when no card has an animable banner, so a pure-1-artist rail spends zero frames here.
    val ticking = rows.any { bannerBase(cardCovers(it)).size > 1 }
    // Keyed on ticking, so the frame loop starts or is cancelled only when the rail gains or loses
    // its first animable banner.
    LaunchedEffect(ticking) {
        if (!ticking) return@LaunchedEffect
        // Every frame writes nowNs, which recomposes whatever reads it; the loop runs until the
        // effect leaves composition or ticking flips.
        while (true) nowNs = withFrameNanos { it }
    }
    // Idle auto-advance every 6s — pager mode only, never while playing or once the rail is touched.
    LaunchedEffect(playing, touched, grid, rows.size) {
        // A single card has nothing to advance to, and rows.size is a key so adding a second
        // playlist restarts the loop.
        if (playing || touched || grid || rows.size < 2) return@LaunchedEffect
        while (true) {
            delay(6000)
            // The effect can outlive a state change by up to one delay, so the flags are rechecked
            // after each 6s sleep before scrolling; this relies on the effect reading current
            // values rather than the captured ones.
            if (playing || touched || grid) return@LaunchedEffect
            // Wraps to page 0 after the last card: with 3 rows, page 2 advances to (2 + 1) % 3 =
            // 0.
            pager.animateScrollToPage((pager.currentPage + 1) % rows.size)
        }
    }
    // One touch marks the rail used — stops idle auto-advance.
    val touch = { touched = true }
    // Per-card callbacks shared by the pager and grid passes.
    val openPlaylist: (SharedPlaylist) -> Unit = { touch(); open = it }
    // An empty playlist gives no first song, so this only marks the rail touched.
    val playNowFirst: (SharedPlaylist) -> Unit = { touch(); songsOf(it).firstOrNull()?.let(onPlayNow) }
    val addAll: (SharedPlaylist) -> Unit = { touch(); onAddPlaylist(songsOf(it)) }
    Profiled("BlendRail") { Box(contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Kicker("Vibes")
                Text(
                    if (grid) "pages" else "grid",
                    color = Cs.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { grid = !grid; touch() },
                )
            }
            if (grid) VibeGrid(rows, queued, nowNs, openPlaylist)
            else VibePager(rows, queued, pager, nowNs, canQueue, openPlaylist, playNowFirst, addAll, touch)
        }
        open?.let { pl ->
            Dialog(
                onDismissRequest = { open = null },
                // Near fullscreen: opt out of the platform default dialog width.
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                BlendRailSheetContent(pl, queued, onAddPlaylist, onPlayNext, onPlayNow, onRemove, canQueue, openState)()
            }
        }
    }
    }
}

/** The vibe pager. Reports drags on the pager through [onTouch]. */
@Composable
private fun VibePager(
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
            val playlist = rows[page]
            // Queued state is derived per slide from the shared queued list, so each page
            // recomputes it when queued changes.
            VibeSlide(
                playlist, allQueued(playlist, queued), nowNs, canQueue,
                onOpen = { onOpen(playlist) }, onPlay = { onPlay(playlist) }, onQueue = { onQueue(playlist) },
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

/** The blends as a two-column grid: each card takes an equal half of the available
 *  width less the gap, and the playlists fill the rows two at a time. */
@Composable
private fun VibeGrid(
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

@Composable
private fun VibeSlide(
    playlist: SharedPlaylist,
    inQueue: Boolean,
    nowNs: Long,
    canAdd: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onQueue: () -> Unit,
) {
    // The look is derived from listId alone, so playlists sharing a listId also share colours.
    val look = vibeLook(playlist.listId)
    val covers = cardCovers(playlist)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Cs.cardR))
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
                uris = covers,
                seed = playlist.listId,
                fill = true,
                nowNs = nowNs,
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
                secondary = true,
                enabled = canAdd && !inQueue,
            )
        }
    }
}

// Draws one playlist card with its cover, name and status.
@Composable
private fun BlendCard(playlist: SharedPlaylist, inQueue: Boolean, width: Dp = 168.dp, nowNs: Long = 0L, onOpen: () -> Unit) {
    val look = vibeLook(playlist.listId)
    val items = playlist.items
    // Each card grows in with a little spring pop the first time its list is shown.
    val shape = RoundedCornerShape(12.dp)
    // Fully queued cards get a hard ink ring; the others get none.
    val stroke = if (inQueue) Cs.ink else Color.Transparent
    // Keyed on listId, so a card reused for a different list starts small again and replays the
    // pop instead of keeping the old grown state.
    var grown by remember(playlist.listId) { mutableStateOf(false) }
    // Flips after the first composition, so the spring animates from 0.86 up to 1 rather than
    // starting at full size.
    LaunchedEffect(playlist.listId) { grown = true }
    val scale by animateFloatAsState(
        if (grown) 1f else 0.86f,
        spring(dampingRatio = 0.7f, stiffness = 380f),
        label = "vibe-in",
    )
    Profiled("BlendCard") {
    // Scale comes before clip and background, so the whole rounded card, border included, shrinks
    // together during the pop.
    val growMod = Modifier
        .width(width)
        .scale(scale)
        .clip(shape)
        .background(Cs.card)
        .border(1.dp, stroke, shape)
        .clickable(onClick = onOpen).padding(6.dp)
    Column(modifier = growMod, verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
            // The listId seed ties the cover layout to this list, and the tilt follows the nowNs
            // passed in.
            CoverMarquee(uris = cardCovers(playlist), seed = playlist.listId, nowNs = nowNs)
        }
        // A playlist without a name shows "Playlist" instead of an empty title.
        Text(playlist.name ?: "Playlist", color = look.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(cardLine(playlist, items.size), color = look.hush, fontSize = 10.sp, maxLines = 1)
        if (playlist.losing) {
            Text(
                "losing the room",
                color = Cs.host,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    }
}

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
    val allInQueue = allQueued(playlist, queued)
    Profiled("PlaylistSheet") {
        Box(Modifier.fillMaxSize()) {
            // This full-screen scrim sits behind the sheet and closes it on any tap outside. Drawn
            // first, it stays under the Column, so taps on the sheet never reach it.
            Box(Modifier.fillMaxSize().background(Cs.dim).clickable(onClick = onClose))
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR)).background(Cs.bg)) {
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
                    songs.forEach { t -> SheetSong(t, t.id in queued, sourcesOf(playlist, t.id), { onPlayNext(t) }, { onPlayNow(t) }, { onRemove(t) }, canQueue) }
                }
                // The button is disabled once every song is already queued (per allQueued), so
                // add-all is not fired again. It is hidden entirely when canQueue is false.
                if (canQueue) GoldButton(if (allInQueue) "In the queue" else "Add to queue", onAddAll, Modifier.padding(16.dp), enabled = !allInQueue)
            }
        }
    }
}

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
        onPlayNext: () -> Unit,
        onPlayNow: () -> Unit,
        onRemove: () -> Unit,
        canQueue: Boolean,
) {
    // The queued mark only shows when the song can be queued at all.
    val canRemove = canQueue && queued
    // Swiping stays wired even when queueing is off; canQueue is handed to SwipeRow and SongBody
    // to decide.
    SwipeRow(canQueue, canRemove, onRight = onPlayNext, onLeft = onRemove) { SongBody(track, sources, canQueue, onPlayNow) }
}

@Composable
private fun BlendFind(query: String, onQueryChange: (String) -> Unit) {
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Cs.cardR))
            .background(Cs.card)
            .padding(12.dp),
        textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
        cursorBrush = SolidColor(Cs.accent),
        decorationBox = { field ->
            Box {
                // Placeholder shown only while the query is empty.
                if (query.isEmpty()) Text("Find a song", color = Cs.muted)
                // The inner field is drawn after the placeholder so typed text and cursor sit
                // above it in the same Box.
                field()
            }
        }
    )
}

@Composable
private fun SongBody(track: Track, sources: List<TrackSource>, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(
            url = track.imageUrl,
            modifier = Modifier.size(40.dp),
        )
        // Weight 1f gives the text column all width left after the fixed 40dp cover and the faces,
        // so long titles are cut by maxLines rather than pushing the faces off the row.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = Cs.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
            Text(track.artist, color = Cs.muted, fontSize = 12.sp, maxLines = 1)
        }
        // The ring is highlighted only when more than one source brought the song; a single
        // source, or an empty list, is passed with highlighted false.
        Faces(sources, highlighted = sources.size > 1)
    }
}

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
    onAddPlaylist: (List<Track>) -> Unit,
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean,
    playing: Boolean,
) = BlendRail(rows, queued, onAddPlaylist, onPlayNext, onPlayNow, onRemove, canQueue, playing)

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
    onAddPlaylist: (List<Track>) -> Unit,
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean,
    playing: Boolean,
) = blendRailRestartA(rows, queued, onAddPlaylist, onPlayNext, onPlayNow, onRemove, canQueue, playing)

@Composable
private fun blendCardRestart(
    playlist: SharedPlaylist,
    inQueue: Boolean,
    width: Dp,
    nowNs: Long,
    onClick: () -> Unit,
) = BlendCard(playlist, inQueue, width, nowNs, onClick)

@Composable
private fun blendFindRestart(query: String, onQueryChange: (String) -> Unit) =
    BlendFind(query, onQueryChange)

@Composable
private fun blendRailRestartB(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    onAddPlaylist: (List<Track>) -> Unit,
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean,
    playing: Boolean,
) = BlendRail(rows, queued, onAddPlaylist, onPlayNext, onPlayNow, onRemove, canQueue, playing)

@Composable
private fun playlistSheetRestart(
    playlist: SharedPlaylist,
    queued: List<String>,
    onClose: () -> Unit,
    onAddAll: () -> Unit,
    onPlayNext: (Track) -> Unit,
    onPlayNow: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    canQueue: Boolean,
) = PlaylistSheet(playlist, queued, onClose, onAddAll, onPlayNext, onPlayNow, onRemove, canQueue)

@Composable
private fun sheetHeroRestart(playlist: SharedPlaylist, look: VibeLook, onClose: () -> Unit) =
    SheetHero(playlist, look, onClose)

@Composable
private fun sheetSongRestart(
    track: Track,
    queued: Boolean,
    sources: List<TrackSource>,
    onPlayNext: () -> Unit,
    onPlayNow: () -> Unit,
    onRemove: () -> Unit,
    canQueue: Boolean,
) = SheetSong(track, queued, sources, onPlayNext, onPlayNow, onRemove, canQueue)

@Composable
private fun songBodyRestart(
    track: Track,
    sources: List<TrackSource>,
    enabled: Boolean,
    onClick: () -> Unit,
) = SongBody(track, sources, enabled, onClick)

@Composable
private fun vibeSlideRestart(
    playlist: SharedPlaylist,
    inQueue: Boolean,
    nowNs: Long,
    canAdd: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onQueue: () -> Unit,
) = VibeSlide(playlist, inQueue, nowNs, canAdd, onOpen, onPlay, onQueue)

@Composable
private fun vibeGridRestart(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    nowNs: Long,
    onOpen: (SharedPlaylist) -> Unit,
) = VibeGrid(rows, queued, nowNs, onOpen)

@Composable
private fun vibePagerRestart(
    rows: List<SharedPlaylist>,
    queued: List<String>,
    pagerState: PagerState,
    nowNs: Long,
    canQueue: Boolean,
    onOpen: (SharedPlaylist) -> Unit,
    onPlay: (SharedPlaylist) -> Unit,
    onQueue: (SharedPlaylist) -> Unit,
    onTouch: () -> Unit,
) = VibePager(rows, queued, pagerState, nowNs, canQueue, onOpen, onPlay, onQueue, onTouch)
