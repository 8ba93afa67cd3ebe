/*
 * Builds the detail sheet for a shaded row: a dimmed scrim with a sheet on top, holding a header,
 * a find field, a lazy song list and, when something is playing, a mini-player. All state is read
 * from AppModel, and every action goes back to it as a callback. divePage supplies the songs.
 * diveQuery, diveBusy and diveTotal pick the header and empty-list text. Close, paging, query
 * edits and jam controls are model calls. Each song row wraps a clickable body in SwipeRow, and
 * the text helpers at the end choose the header, subtitle and empty-list strings.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The detail sheet: a grip, the cover collage with name and share, a find field, then the row's songs
 * as a scrolling list, with the mini-player below while a jam is playing. Tapping the scrim closes it.
 */
@Composable
fun DiveSheet(model: AppModel, row: ShadeRow, onPlay: (Track) -> Unit) {
    // The page is read once here and passed to DiveSongs; pageLine reads model.divePage again on
    // its own when building the subtitle.
    val list = model.divePage
    Profiled("DiveSheet") {
        // Children of a Box are drawn in order, so the sheet must come after the scrim to sit
        // above it and take the taps meant for it.
        Box(Modifier.fillMaxSize()) {
            // The scrim — tap outside to close.
            Box(Modifier.fillMaxSize().background(Cs.dim).clickable { model.closeDive() })
            // The sheet, with rounded top corners.
            Column(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f) // the scrim shows above it, to tap outside
                    .imePadding() // the sheet lifts clear of the keyboard
                    .pointerInput(Unit) {} // taps on the sheet never fall through to the scrim
                    .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
                    .background(Cs.bg),
                verticalArrangement = Arrangement.Top,
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Grip() }
                DiveHead(model, row)
                DiveFind(model)
                // The weight gives the list all height left over, which keeps the mini-player and
                // spacer pinned at the sheet's bottom.
                DiveSongs(model, row, list, onPlay, Modifier.weight(1f))
                // The mini-player shows only while the session's jam has something playing.
                val jam = model.session?.jam?.takeIf { it.now != null }
                if (jam != null) {
                    // The arguments are positional, so their order must match MiniPlayer's
                    // parameters: jam, playing flag, busy flag, then the open, play, pause and
                    // skip handlers.
                    MiniPlayer(
                        jam,
                        model.livePlaying,
                        model.busy,
                        { model.openJam() },
                        { model.playJam() },
                        { model.pauseJam() },
                        { model.jam("skip") },
                    )
                }
                // An empty spacer whose only size is its 8dp bottom padding leaves a small gap
                // under the last child.
                Spacer(Modifier.padding(bottom = 8.dp))
            }
        }
    }
}

@Composable
private fun DiveHead(model: AppModel, row: ShadeRow) {
    // The height is fixed at 188dp, and clipToBounds keeps the collage and gradient from drawing
    // past that box.
    Box(Modifier.fillMaxWidth().height(188.dp).clipToBounds()) {
        CoverCollage(row.covers, row.id)
        // A gradient feathers the collage into the sheet's background.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Cs.dim.copy(alpha = 0.2f), Cs.bg)),
            ).padding(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                HeadChip("Close", onClick = { model.closeDive() })
                // The More chip appears only while the model reports another page to load.
                if (model.canPageDive()) HeadChip("More", onClick = { model.nextDivePage() })
            }
            Column(Modifier.align(Alignment.BottomStart), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(headName(row, model), color = Cs.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(diveLine(row, model), color = Cs.ink.copy(alpha = 0.82f))
            }
        }
    }
}

@Composable
private fun DiveFind(model: AppModel) {
    BasicTextField(
        value = model.diveQuery,
        onValueChange = { model.changeDiveQuery(it) },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Cs.cardR))
            .background(Cs.card)
            .padding(12.dp),
        textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
        cursorBrush = SolidColor(Cs.accent),
        decorationBox = { inner ->
            Box {
                // The hint shows only while the query is empty; inner() comes after it so the
                // typed text and cursor draw on top.
                if (model.diveQuery.isEmpty()) Text("Find a song", color = Cs.muted)
                inner()
            }
        },
    )
}

@Composable
private fun DiveSongs(
    model: AppModel,
    row: ShadeRow,
    list: List<Track>,
    onPlay: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        if (list.isEmpty()) item { DiveEmptyLine(row, model) }
        // Each key is the track id plus its index, so repeated ids stay unique. A track with a
        // blank id at index 3 gets "row-3".
        diveSongItems(list, { i, t -> "${t.id.ifBlank { "row" }}-$i" }, row, model, onPlay)
    }
}

/**
 * A song row whose body swipes to the start/end actions; the cover falls back to the row's covers.
 * Tapping the body plays the song.
 */
@Composable
internal fun SongRow(
    track: Track,
    covers: List<String>,
    index: Int,
    startEnabled: Boolean,
    endEnabled: Boolean,
    onPlay: (Track) -> Unit,
    onStart: () -> Unit,
    onEnd: () -> Unit,
) {
    // A track's own image wins. Otherwise the row's covers are cycled by index: with 3 covers,
    // index 4 takes covers[1]. An empty cover list gives null.
    val cover = track.imageUrl ?: if (covers.isEmpty()) null else covers.getOrNull(index % covers.size)
    // The end swipe is allowed only when the start swipe is allowed too.
    val endSwipe = startEnabled && endEnabled

    SwipeRow(
        startEnabled,
        endSwipe,
        onRight = onStart,
        onLeft = onEnd,
    ) { DiveBody(track, cover, onPlay) }
}

@Composable
private fun DiveBody(track: Track, cover: String?, onPlay: (Track) -> Unit) {
    // clickable comes before padding, so the padded margin around the row also plays the song.
    Row(
        Modifier.fillMaxWidth().clickable { onPlay(track) }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(cover, 40.dp, track.title, 4.dp)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(track.title, color = Cs.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(songMeta(track), color = Cs.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            val theoryLine = track.theoryLine
            // The theory line is skipped when it is null or blank, so rows without one keep two
            // lines.
            if (!theoryLine.isNullOrBlank()) {
                Text(theoryLine, color = Cs.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            }
        }
    }
}

/** Artist plus the release year when there is one. */
fun songMeta(track: Track): String = when {
    // A year counts only when it is above zero. Artist "A" with 1999 gives "A · 1999", a blank
    // artist with 1999 gives "1999", and a year of 0 falls through to the artist alone.
    track.released != null && track.released > 0 && track.artist.isNotBlank() -> "${track.artist} · ${track.released}"
    track.released != null && track.released > 0 -> track.released.toString()
    else -> track.artist
}

@Composable
private fun HeadChip(label: String, onClick: () -> Unit) {
    // A 99dp corner radius is larger than half the chip's height, so every chip renders as a pill.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(99.dp))
            .background(Cs.dim.copy(alpha = 0.45f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Cs.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Search rows title themselves with the trimmed query once it has at least two characters. A
 * one-letter query keeps row.name.
 */
private fun headName(row: ShadeRow, model: AppModel): String =
    if (row.axis == "search" && model.diveQuery.trim().length >= 2) model.diveQuery.trim() else row.name

/**
 * diveBusy is checked first, so the loading text replaces every other subtitle. Search rows then
 * use the page count instead of the share.
 */
private fun diveLine(row: ShadeRow, model: AppModel): String {
    if (model.diveBusy) return "Opening these songs…"
    if (row.axis == "search") return pageLine(model)
    // The model's total is used when positive; otherwise the row's own song count stands in.
    val count = if (model.diveTotal > 0) model.diveTotal else row.songs
    // The share is truncated, not rounded: 0.257 gives 25, and 0.004 gives 0, which drops the
    // percentage part.
    val pct = (row.share * 100).toInt()
    return if (pct < 1) "$count songs" else "$count songs · $pct% of this library"
}

private fun pageLine(model: AppModel): String {
    val page = model.divePage.size
    if (page == 0) return "Songs from your library."
    // With 20 songs loaded of 57 the line reads "20 of 57 songs". Once the total is no larger than
    // the page, it reads "20 songs".
    return if (model.diveTotal > page) "$page of ${model.diveTotal} songs" else "$page songs"
}

/**
 * The order of checks sets precedence: loading beats a query, and a two-character query beats the
 * search prompt. For other rows, a positive song count means songs exist but are not listed yet.
 */
internal fun emptyLine(row: ShadeRow, model: AppModel): String = when {
    model.diveBusy -> "Opening these songs…"
    model.diveQuery.trim().length >= 2 -> "No matching songs."
    row.axis == "search" -> "Type a title or artist."
    row.songs > 0 -> "Still gathering these songs."
    else -> "No songs yet."
}
