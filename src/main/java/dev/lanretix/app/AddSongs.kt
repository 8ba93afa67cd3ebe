/*
 * Builds the bottom sheets for adding songs, showing the queue and saving, along with the lists
 * inside them. AddSongsSheet keeps three pieces of remembered state: the chosen source, the search
 * text and the search hits. It reruns model.findSongs when the text changes and passes that state
 * to the content inside SheetFrame, which all three sheets share. The library, playlist and
 * "their" bodies each read from AppModel and filter only once the trimmed query reaches two
 * characters. Tapping a row opens a source or adds a playlist, and swiping a track right queues it
 * next. theirTracks merges the session's playlist items, drops duplicate ids and keeps the tracks
 * that belong to the other participant.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AddSongsSheet(model: AppModel) {
    val source = remember { mutableStateOf("Library") }
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<Track>>(emptyList()) }
    // The effect is keyed on the query text, so each new value restarts it and overwrites hits
    // with the lookup for that text.
    LaunchedEffect(query.value) { hits.value = model.findSongs(query.value) }
    Profiled("AddSongsSheet") {
        // The MutableState objects are passed as-is rather than their values, so the content can
        // write the source, query and hits back. AddSongsSheetContent returns a composable that is
        // invoked right away with ().
        SheetFrame(onClose = AddSongsSheetCloseAdd(model), content = { AddSongsSheetContent(source, query, model, hits)() })
    }
}

/**
 * These are the labels for the source choice; "Library" matches the starting value of source in
 * AddSongsSheet.
 */
internal val sources = listOf("Library", "Playlists", "Theirs")

@Composable
internal fun LibraryBody(model: AppModel, query: String, hits: List<Track>) {
    // The same two-character threshold as filterLists and filterTracks: " a " trims to "a" and
    // shows source rows, while "ab" shows song hits instead.
    if (query.trim().length >= 2) {
        SongHits(model, hits)
        return
    }
    // The catalog's rows, offered as sources to add from.
    val rows = sortRows(model.catalog) + cloudRows(model.catalog)
    // Drawing continues past the message, but forEach over an empty list draws nothing more.
    if (rows.isEmpty()) Text("Your library is still landing.", color = Cs.muted)
    rows.forEach { source ->
        SourceRow(source.name, "${source.songs} songs") {
            // addOpen is cleared before openDive, so choosing a source leaves the add sheet as
            // that source opens.
            model.addOpen = false
            model.openDive(source)
        }
    }
}

@Composable
private fun SongHits(model: AppModel, hits: List<Track>) {
    if (hits.isEmpty()) Text("No matching songs.", color = Cs.muted)
    hits.forEach { t -> AddTrackRow(model, t) }
}

@Composable
internal fun PlaylistBody(model: AppModel, query: String) {
    // A null catalog becomes an empty list, so a phone with no catalog shows the empty message.
    val lists = filterLists(model.catalog?.playlists ?: emptyList(), query)
    if (lists.isEmpty()) Text("No playlists on this phone yet.", color = Cs.muted)
    lists.forEach { p ->
        SourceRow(p.name, "${p.tracks.size} songs") {
            // A non-empty playlist adds all its tracks and leaves the sheet open for more picks.
            model.addPlaylist(p)
        }
    }
}

@Composable
internal fun TheirBody(model: AppModel, query: String) {
    val list = filterTracks(theirTracks(model.session, model.user?.id), query)
    if (list.isEmpty()) Text("Nothing from them yet.", color = Cs.muted)
    list.forEach { t -> AddTrackRow(model, t) }
}

@Composable
private fun AddTrackRow(model: AppModel, track: Track) {
    // Only a right swipe does anything, putting the track next in line; the left-swipe handler is
    // empty.
    SwipeRow(model.canQueue, false, onRight = { model.playNext(track.id) }, onLeft = {}) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoverImage(track.imageUrl, Modifier.size(40.dp))
            Column(Modifier.weight(1f)) {
                Text(track.title, color = Cs.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
                Text(track.artist, color = Cs.muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun SourceChip(label: String, active: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(Cs.chip))
            .background(if (active) Cs.accent else Cs.cardAlt)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (active) Cs.accentInk else Cs.ink,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
    )
}

@Composable
private fun SourceRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Cs.card)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Text(title, color = Cs.ink, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1)
        Text(subtitle, color = Cs.muted, fontSize = 12.sp)
    }
}

@Composable
internal fun FindField(query: String, onChange: (String) -> Unit) {
    BasicTextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Cs.cardR))
            .background(Cs.card)
            .padding(12.dp),
        textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
        cursorBrush = SolidColor(Cs.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn only while the field is empty, and inner() comes after it so
                // typed text renders on top.
                if (query.isEmpty()) Text("Find a song", color = Cs.muted)
                inner()
            }
        },
    )
}

@Composable
fun QueueSheet(model: AppModel) {
    Profiled("QueueSheet") { SheetFrame(onClose = { model.queueOpen = false }, content = { QueueSheetContent(model)() }) }
}

@Composable
fun SaveSheet(model: AppModel, note: SaveNote) {
    // Clearing saveNote is what closes this sheet; tapping the backdrop or Close both do it.
    Profiled("SaveSheet") { SheetFrame(onClose = { model.saveNote = null }) { SaveSheetContent(note, model) } }
}

@Composable
private fun SheetFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Dimmed backdrop; tapping it closes the sheet
        Box(Modifier.fillMaxSize().background(Cs.dim).clickable(onClick = onClose))
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
                .background(Cs.bg),
        ) {
            // The grip is centred and the Close tool sits top-right, both above the caller's
            // content.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Grip() }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) { Tool("Close", onClose) }
            content()
        }
    }
}

private fun filterLists(rows: List<Playlist>, query: String): List<Playlist> {
    val q = query.trim().lowercase()
    // Queries shorter than two characters return the input list unchanged. For example, " Ro "
    // becomes "ro" and keeps a playlist named "Road Trip".
    if (q.length < 2) return rows
    return rows.filter { it.name.lowercase().contains(q) }
}

private fun filterTracks(rows: List<Track>, query: String): List<Track> {
    val q = query.trim().lowercase()
    if (q.length < 2) return rows
    // A track is kept when either its title or its artist contains the query, ignoring case.
    return rows.filter { it.title.lowercase().contains(q) || it.artist.lowercase().contains(q) }
}

fun theirTracks(session: SessionView?, me: String?): List<Track> {
    val other = otherName(session, me)
    val seen = mutableSetOf<String>()
    val out = mutableListOf<Track>()
    // Items from the session playlist come first, then each collaboration playlist's items in
    // order, and this order is kept in the output.
    val all = (session?.playlist?.items ?: emptyList()) + (session?.collaboration?.playlists ?: emptyList()).flatMap { it.items }
    for (item in all) {
        if (!theirs(item, other, me, session)) continue
        // seen.add returns false for an id already taken, so only the first occurrence of a track
        // survives.
        if (!seen.add(item.id)) continue
        out.add(Track(item.id, item.title, item.artist, imageUrl = item.imageUrl))
    }
    return out
}

/**
 * When the current user is the host, the other person is the guest, otherwise the host; a null me
 * matches a null host id and picks the guest.
 */
private fun otherName(session: SessionView?, me: String?): String? =
    if (session?.host?.id == me) session?.guest?.displayName else session?.host?.displayName

// A track counts as theirs when the other person added it, or when it is not limited to our side
private fun theirs(track: CollaborationTrack, other: String?, me: String?, session: SessionView?): Boolean {
    // Attribution is checked by comparing display names, not ids, against every source of the
    // track.
    if (other != null && track.sources.any { source -> source.displayName == other }) return true
    // For a host viewer, anything except HOST_ONLY counts, so a GUEST_ONLY or shared item is kept;
    // a guest viewer excludes GUEST_ONLY instead.
    return if (session?.host?.id == me) track.inclusion != "HOST_ONLY" else track.inclusion != "GUEST_ONLY"
}

@Composable
internal fun PlayedList(rows: List<PlayedItem>) {
    // With no rows, nothing is drawn, not even the header.
    if (rows.isEmpty()) return
    val open = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text(
            "Played · ${rows.size}",
            color = Cs.muted,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { open.value = !open.value },
        )
        // The header tap toggles open, and the rows are shown through a reversed view, so the last
        // entry in rows appears first.
        if (open.value) rows.asReversed().forEach { p ->
            Text("${p.title} · ${p.artist}", color = Cs.ink, modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}
