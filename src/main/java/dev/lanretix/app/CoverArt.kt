package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.ceil
import kotlin.math.roundToInt

@Composable
fun CoverCollage(uris: List<String>, seed: String) {
    val tiles = collageTiles(uris)
    // With no usable cover, a seed-derived colour fills the whole area instead of the grid.
    if (tiles.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(lookAtHash(seed).mid),
        )
        return
    }
    // The 4×4 grid reads all 16 tiles, which matches the default size of collageTiles.
    Profiled("CoverCollage") {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            repeat(4) { row ->
                Row(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    collageRow(tiles, row)
                }
            }
        }
    }
}

/** One row of four collage tiles, taken from [tiles] at row index [row]. */
@Composable
private fun RowScope.collageRow(tiles: List<String>, row: Int) {
    repeat(4) { col ->
        val u = tiles.getOrNull(row * 4 + col)
        CoverImage(u, modifier = Modifier
            .weight(1f)
            .fillMaxHeight(), radius = 0.dp)
    }
}

/**
 * One ambient strip of up to eight covers. Fills the parent's height when [fill], otherwise
 * uses [height]; the strip's scroll position is derived from [nowNs].
 */
@Composable
fun CoverMarquee(uris: List<String>, seed: String, height: Dp = 40.dp, fill: Boolean = false, nowNs: Long = 0L) {
    // Only the first eight distinct covers take part, which caps the strip width at eight tiles.
    val base = bannerBase(uris).take(8)
    // Clipped so the scrolling strip never draws outside the cell.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fill) Modifier.fillMaxHeight() else Modifier.height(height))
            .clip(RoundedCornerShape(0.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (base.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(lookAtHash(seed).mid),
            )
        } else {
            // The tile height is passed as 0.dp when filling, since BannerStrip then sizes tiles
            // from maxHeight instead.
            BannerStrip(base, if (fill) 0.dp else height, nowNs, fill)
        }
    }
}

@Composable
private fun BannerStrip(base: List<String>, tileHeight: Dp, nowNs: Long, fill: Boolean) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Square tiles: as tall as the available height when filling, else the fixed tile height.
        val tileDp = if (fill) maxHeight else tileHeight
        val tilePx = LocalDensity.current.run { tileDp.toPx() }
        // Width of one pass over the base; the strip scrolls at 14px/s and wraps after one pass.
        val perCycle = base.size * tilePx
        // With fewer than two covers there is nothing to scroll, so the strip stays put; the
        // perCycle check avoids a modulo by zero when the height is zero.
        val offsetPx = if (base.size >= 2 && perCycle > 0f) {
            (nowNs / 1_000_000_000f) * 14f % perCycle
        } else 0f
        // Doubled so the wrap point is never visible.
        val row = if (base.size < 2) base else base + base
        Row(
            modifier = Modifier.offset { IntOffset(-offsetPx.roundToInt(), 0) },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            row.forEach { url ->
                CoverImage(
                    url = url,
                    modifier = Modifier.size(tileDp),
                    radius = 0.dp,
                )
            }
        }
    }
}

@Composable
fun CoverImage(url: String?, modifier: Modifier = Modifier, radius: Dp = 8.dp) {
    val shape = RoundedCornerShape(radius)
    // Null or blank URLs draw an empty placeholder in the same clipped shape, so gaps keep the
    // grid's layout.
    if (url.isNullOrBlank()) {
        Box(
            modifier = modifier
                .clip(shape)
                .background(Cs.line),
        )
        return
    }
    Thumb(url, modifier = modifier.clip(shape))
}

/** Downsampled image load for thumbnails, decoded at [px] pixels. */
@Composable
fun Thumb(url: String?, modifier: Modifier = Modifier, px: Int = 96) {
    if (url.isNullOrBlank()) {
        Box(modifier = modifier.background(Cs.line))
        return
    }
    val ctx = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(ctx).data(url).size(px).crossfade(false).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/** Cover URIs for ambient mosaics: dedupe, blank-safe, repeat if needed. */
fun collageTiles(uris: List<String>, size: Int = 16): List<String> {
    val covers = uris.filter { it.isNotBlank() }.distinct()
    if (covers.isEmpty()) return emptyList()
    // Cycles the distinct covers to exactly size entries, e.g. 3 covers and size 16 give a b c a b
    // c … ending on a.
    return List(size) { covers[it % covers.size] }
}

/** Every cover image a session touches — its own art, its playlist's, and every track's. */
fun sessionCovers(session: SessionView): List<String> {
    val out = mutableListOf<String>()
    addCover(out, session.coverUrl)
    addCover(out, session.playlist?.imageUrl)
    // Covers appear in this order: session art, playlist art, playlist tracks, then each
    // collaboration playlist and its tracks.
    session.playlist?.items?.forEach { addCover(out, it.imageUrl) }
    session.collaboration?.playlists?.forEach { p ->
        addCover(out, p.imageUrl)
        p.items.forEach { addCover(out, it.imageUrl) }
    }
    return out
}

/** Every distinct, non-blank track cover on a list. */
fun itemCovers(items: List<CollaborationTrack>): List<String> {
    val out = mutableListOf<String>()
    items.forEach { addCover(out, it.imageUrl) }
    return out
}

/** A playlist card's covers — the playlist's own art plus its tracks' art. */
fun cardCovers(playlist: SharedPlaylist): List<String> {
    val out = mutableListOf<String>()
    addCover(out, playlist.imageUrl)
    playlist.items.forEach { addCover(out, it.imageUrl) }
    return out
}

/** Ordered, de-duplicated, non-blank base for one banner. */
fun bannerBase(uris: List<String>): List<String> = buildList {
    val seen = LinkedHashSet<String>()
    // seen.add returns false for a repeat, so only the first instance of each URI is kept, in
    // input order.
    for (uri in uris) if (uri.isNotBlank() && seen.add(uri)) add(uri)
}

/** Marquee pool for a 40-wide tile on a 220-wide strip. */
fun marqueeCovers(uris: List<String>): List<String> = tiledMarquee(uris, 40f, 220f)

/**
 * Repeats the non-blank [uris] until there are at least twice as many as fit in [wide] at
 * [tile] per cover, and at least twice the number of covers.
 */
fun tiledMarquee(uris: List<String>, tile: Float, wide: Float): List<String> {
    val base = uris.filter { it.isNotBlank() }
    if (base.isEmpty()) return emptyList()
    // Twice the number of tiles that span the width, rounding up, e.g. 220/40 gives 5.5, so 6, and
    // fill is 12.
    val fill = 2 * ceil(wide / tile).toInt()
    // With many covers the pool is two full copies of them, never fewer.
    val want = maxOf(fill, base.size * 2)
    return buildList {
        // Adds whole copies of base, so the result can pass want: 5 covers and want 12 give 15.
        while (size < want) addAll(base)
    }
}

private fun addCover(out: MutableList<String>, url: String?) {
    // The linear `in` check on a list keeps first-seen order and costs time in proportion to the
    // list length for each call.
    if (!url.isNullOrBlank() && url !in out) out += url
}
