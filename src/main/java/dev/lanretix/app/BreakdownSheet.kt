/*
 * Shows a full-screen dialog that lists the session's shared tracks grouped by playlist, marking
 * who contributed each one and letting the viewer filter by contributor. BreakdownSheet holds the
 * filter state and hands it down to BreakBody. BreakBody works out whether the viewer is the host
 * and the other participant's name, then builds the count line and the groups with pure helpers.
 * Those helpers all classify tracks through whoOf, so the count buckets and the filter keys use
 * the same "both", "me" and "them" meaning for a given viewer.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// "Who brought what" — per-track breakdown with source chips + vibe groups.
// Filterable: All / Both / Me / Them.
@Composable
fun BreakdownSheet(model: AppModel, onClose: () -> Unit) {
    val session = model.session
    // Holds one of "all", "both", "me" or "them". These must match the strings whoOf returns,
    // because keepTrack compares them directly.
    var filter by remember { mutableStateOf("all") }
    // Turning off the platform default width lets the body fill the whole screen width instead of
    // a narrow dialog.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Profiled("BreakdownSheet") {
            BreakBody(
                session = session,
                userId = model.user?.id,
                filter = filter,
                onFilterChange = { filter = it },
                onClose = onClose,
            )
        }
    }
}

@Composable
private fun BreakBody(
    session: SessionView?,
    userId: String?,
    filter: String,
    onFilterChange: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The viewer counts as host only when a signed-in id equals the host's id. A null user or
    // missing host makes the viewer the guest, so "me" then means guest-only tracks.
    val viewerIsHost = userId != null && userId == session?.host?.id
    val them = themName(session, viewerIsHost)
    val tracks = landingSongs(session)
    val playlists = session?.collaboration?.playlists ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cs.bg)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Who brought what", color = Cs.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        BreakHeads(session)
        Text(countLine(tracks, viewerIsHost, them), color = Cs.muted, fontSize = 13.sp)
        FilterRow(filter, them, onFilterChange)
        // Groups are rebuilt from the current filter on every recomposition. A filter can leave no
        // groups at all, and then only the header and Close show.
        for (group in vibeGroups(playlists, filter, viewerIsHost)) {
            VibeGroup(group)
        }
        Tool("Close", onClose)
    }
}

@Composable
private fun BreakHeads(session: SessionView?) {
    val host = session?.host
    val guest = session?.guest
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Face(host?.imageUrl, 28.dp)
        Text(host?.displayName ?: "", color = Cs.ink)
        Face(guest?.imageUrl, 28.dp)
        // There may be no guest yet, which shows as "Waiting"; a missing host shows as an empty
        // name.
        Text(guest?.displayName ?: "Waiting", color = Cs.ink)
    }
}

@Composable
private fun FilterRow(filter: String, them: String, onFilterChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip("All", filter == "all") { onFilterChange("all") }
        FilterChip("Both", filter == "both") { onFilterChange("both") }
        FilterChip("Me", filter == "me") { onFilterChange("me") }
        // The fourth chip is labelled with the other participant's name, but its key stays "them"
        // so it lines up with whoOf.
        FilterChip(them, filter == "them") { onFilterChange("them") }
    }
}

@Composable
private fun FilterChip(label: String, sel: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(Cs.chip))
            .background(if (sel) Cs.accent else Cs.cardAlt)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (sel) Cs.accentInk else Cs.ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun VibeGroup(group: VibeGroup) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Kicker(group.name)
        for (track in group.rows) BreakRow(track)
    }
}

@Composable
private fun BreakRow(track: CollaborationTrack) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                track.title,
                color = Cs.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The flag is true only for tracks both people picked.
            Faces(track.sources, track.inclusion == "BOTH_SELECTED")
        }
        Text(track.artist, color = Cs.muted, fontSize = 12.sp)
        val from = fromLine(track)
        if (from.isNotBlank()) {
            Text(from, color = colorOf(track.inclusion), fontSize = 12.sp)
        }
    }
}

// --- pure helpers ------------------------------------------------------------

fun whoOf(inclusion: String, viewerHost: Boolean): String =
    if (inclusion == "BOTH_SELECTED") "both" else if ((inclusion == "HOST_ONLY") == viewerHost) "me" else "them"

/**
 * Tallies tracks by whoOf bucket, and anything that is neither "both" nor "me" counts as "them".
 * Example: a guest viewer with BOTH_SELECTED, HOST_ONLY and GUEST_ONLY tracks gets "both", then
 * "them" because (true == false) is false, then "me" because (false == false) is true. The result
 * is "Both 1 · You 1 · Them 1".
 */
fun countLine(tracks: List<CollaborationTrack>, viewerHost: Boolean, them: String): String {
    var both = 0
    var me = 0
    var themN = 0
    for (t in tracks) {
        when (whoOf(t.inclusion, viewerHost)) {
            "both" -> both++
            "me" -> me++
            else -> themN++
        }
    }
    return "Both $both · You $me · $them $themN"
}

/**
 * Produces one group per playlist, in playlist order, keeping only the tracks that pass the
 * filter. A null playlist name becomes "Vibe", and playlists left with no rows are dropped.
 */
fun vibeGroups(lists: List<SharedPlaylist>, filter: String, viewerHost: Boolean): List<VibeGroup> =
    lists.mapNotNull { pl ->
        val rows = pl.items.filter { keepTrack(it, filter, viewerHost) }
        if (rows.isEmpty()) null else VibeGroup(pl.name ?: "Vibe", rows)
    }

/**
 * "all" keeps everything. Any other filter must equal whoOf's result exactly, so an unknown filter
 * string keeps no tracks.
 */
fun keepTrack(track: CollaborationTrack, filter: String, viewerHost: Boolean): Boolean =
    filter == "all" || whoOf(track.inclusion, viewerHost) == filter

/**
 * Uses the first source that has a non-blank playlist name. If no source has one, it falls back to
 * labelOf's wording. A blank contributor name becomes "them", so displayName "" with playlist
 * "Road" gives "from them's Road".
 */
fun fromLine(track: CollaborationTrack): String {
    val src = track.sources.firstOrNull { it.playlistName.isNotBlank() }
        ?: return labelOf(track.inclusion)
    val who = src.displayName.ifBlank { "them" }
    return "from $who's ${src.playlistName}"
}

/**
 * Any kind other than the two listed here, including an unrecognized one, reads as the guest's.
 */
fun labelOf(kind: String): String = when (kind) {
    "BOTH_SELECTED" -> "Both of you"
    "HOST_ONLY" -> "Only the host"
    else -> "Only the guest"
}

/**
 * Follows the same mapping as labelOf, so an unknown kind gets the guest colour.
 */
fun colorOf(kind: String): Color = when (kind) {
    "BOTH_SELECTED" -> Cs.both
    "HOST_ONLY" -> Cs.host
    else -> Cs.guest
}

// Viewer-relative name of the other participant.
private fun themName(session: SessionView?, viewerHost: Boolean): String {
    // Picks the opposite side's name from the viewer's role. A null or blank name falls back to
    // "Them".
    val n = if (viewerHost) session?.guest?.displayName else session?.host?.displayName
    return if (n.isNullOrBlank()) "Them" else n
}
