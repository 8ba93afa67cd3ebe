package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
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
    var open by remember { mutableStateOf<SharedPlaylist?>(null) }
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
            if (grid) vibeGrid(rows, queued, nowNs, openPlaylist)
            else vibePager(rows, queued, pager, nowNs, canQueue, openPlaylist, playNowFirst, addAll, touch)
        }
        open?.let { pl ->
            Dialog(
                onDismissRequest = { open = null },
                // Near fullscreen: opt out of the platform default dialog width.
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The active card shows its live banner (cycles + drifts), matching the pager behind it.
                // Keep in lockstep with the cards and vibeGrid: the open dialog re-derives the same state they use
                // (bannerOverride + offset intercept + viewedList), else the open view diverges from the card.
                BoxWithConstraints(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The dialog is a separate window, so the app's density is provided again to
                    // match the cards behind it.
                    CompositionLocalProvider(LocalDensity provides appDensity()) {
                        // Wide screens get a fixed 320dp card; narrower ones keep a 30dp margin
                        // each side. At 360dp wide the card is 300dp.
                        val cardWidth = (if (maxWidth > 380.dp) 320.dp else maxWidth - 60.dp).coerceAtLeast(0.dp)
                        // Row budget is the height left after 190dp of chrome, at 32dp per row,
                        // never under 4. At 830dp height that is (830 - 190) / 32 = 20 rows.
                        val rowLimit = ((maxHeight - 190.dp) / 32.dp).toInt().coerceAtLeast(4)
                        val openLives = rememberCardLives(listOf(pl))
                        // Falls back to a plain card from the playlist's own covers when no live
                        // state exists for this id.
                        val openCard: BannerItem = openLives[pl.id] ?: BannerItem(pl.name, "playlist · ${pl.items.size} songs", cardCovers(pl))
                        // The same offset-keyed override as the card + grid, so a drift row is identical from
                        // mount. `infinite` = cycling full transport.
                        val openDrift = openCard.drift
                        // An epic drift takes precedence over plain cover cycling; a single cover
                        // gets no cycle at all.
                        val openOverride: ArtCycle? = when {
                            openDrift?.epic == true -> epicArtCycle(
                                openDrift.seconds, openDrift.albumId, openDrift.artist, openDrift.title, nowMillis(),
                                ffwdIntercept = DriftNav.ffwdIntercept, rewindIntercept = DriftNav.rewindIntercept,
                                remountKey = DriftNav.seek.value, infinite = true,
                            )
                            openCard.banner.size > 1 -> ArtCycle(
                                listMode = ListMode.Infinite,
                                sources = openCard.banner.map { BannerSource.Art(it.coverUrl) },
                            )
                            else -> null
                        }
                        // The same shared viewedList composable the room panel uses, prefixed with this card's
                        // now-playing banner song.
                        EdgeToEdgePanel(Modifier.width(cardWidth)) {
                            viewedList(
                                listId = pl.id,
                                title = openCard.title,
                                subtitle = openCard.subtitle,
                                icon = ListIcon.Playlist,
                                emptyHint = "empty playlist — owner hasn't added songs yet",
                                source = if (rowLimit > 31) viewSourceFor(pl.items) else ViewSource.Mapped { i -> viewSourceFor(listOf(pl.items[i])) },
                                count = if (rowLimit > 31) pl.items.size else minOf(pl.items.size, 15),
                                rowLimit = rowLimit,
                                queued = queued,
                                canQueue = canQueue,
                                bannerOverride = if (openOverride != null) openDrift else null,
                                forceInfinite = openOverride != null,
                                bannerCycle = openOverride,
                                onActivate = { i -> pl.items.getOrNull(i)?.let(onPlayNow) },
                                onPlayNext = onPlayNext,
                                onRemove = onRemove,
                                onBack = { open = null },
                                onAddAll = { onAddPlaylist(songsOf(pl)) },
                            )
                        }
                    }
                }
            }
        }
    }
    }
}
