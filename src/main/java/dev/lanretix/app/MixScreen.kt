/*
 * Renders the in-session mix screen with Compose. MixScreen reads the current session from
 * AppModel and keeps local flags for the EQ board, the now-playing page and two sheets, then
 * passes them down to the body, the dock and the action strips. The session status strings
 * "WAITING", "MIXING" and "READY" decide which sections appear. landingSongs merges the session
 * playlist with the collaboration playlists into one deduplicated list, which drives the swipe
 * peek, queue filling, the banner line and the animated landing list. User actions are passed as
 * lambdas to AppModel methods, while the composables hold only UI flags.
 */
package dev.lanretix.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay

/** In-mix surface for the current session. Owns the transient sheet and page toggles. */
@Composable
fun MixScreen(model: AppModel) {
    // Without a session or a signed-in user the screen renders nothing; the user value is checked
    // only for presence and is not used again.
    val s = model.session ?: return
    model.user ?: return
    // The guest's name, or "someone" when no guest has joined, feeds the subtitle, the phase title
    // and the mix hunt.
    val other = s.guest?.displayName ?: "someone"
    val playlist = s.playlist
    // Only the READY status counts as having a plan, which gates the Save tool and is passed to
    // the action strip.
    val hasPlan = s.status == "READY"
    // These flags live in remember, so they survive recomposition but reset when MixScreen leaves
    // composition.
    var eq by remember { mutableStateOf(false) }
    var nowPage by remember { mutableStateOf(false) }
    var seshOpen by remember { mutableStateOf(false) }
    var breakOpen by remember { mutableStateOf(false) }
    // The first landing card peeks once so the swipe gesture reads.
    var peek by remember { mutableStateOf(false) }
    // The effect is keyed on the landing count, so it reruns as songs arrive. Once peek becomes
    // true it is never asked again, but a false result from takeSwipePeek leaves room for another
    // try on the next count change.
    LaunchedEffect(landingSongs(s).size) {
        if (!peek && landingSongs(s).isNotEmpty()) peek = model.takeSwipePeek()
    }
    // Queue filling runs as an effect keyed on queue permission and landing size, not during composition.
    LaunchedEffect(model.canQueue, landingSongs(s).size) { if (model.canQueue) model.fillQueue() }
    Profiled("MixScreen") {
        // Back first closes the now page if it is open, and only otherwise leaves for the library.
        ScreenPad(
            title = playlist?.name ?: s.title ?: "Sesh",
            sub = seshLine(s, other),
            onBack = { if (nowPage) nowPage = false else model.backLibrary() },
            onTitleTap = { seshOpen = true },
            onSubTap = { breakOpen = true },
            trailing = { MixPillStrip(model) },
            actions = {
                MixActionStrip(
                    model,
                    s,
                    hasPlan,
                    onEq = { eq = !eq },
                    onNow = { nowPage = !nowPage },
                )
            },
            footer = { MixDock(model, s, hasPlan, eq, nowPage, onEq = { eq = !eq }, onNowPage = { nowPage = it }) },
        ) {
            // The key joins the session id, status and page flag, so it changes whenever one of
            // them does, e.g. "id:MIXING:false" becomes "id:READY:false" when the mix finishes.
            BodyCollapse(
                key = "${s.id}:${s.status}:$nowPage",
                title = if (nowPage) "Now playing" else mixPhaseLine(s, other),
            ) {
                MixBody(
                    model = model,
                    view = s,
                    other = other,
                    nowPage = nowPage,
                    eqOpen = eq,
                    peek = peek,
                    onEq = { eq = !eq },
                    onNowPage = { nowPage = it },
                )
            }
        }
        // Sheets compose only while open.
        if (seshOpen) SeshSheet(model) { seshOpen = false }
        if (breakOpen) BreakdownSheet(model) { breakOpen = false }
        // This sheet's open flag lives on the model rather than locally, because the Lyrics tool
        // in MixTools sets it; closing the sheet clears it there.
        if (model.lyricsOpen) LyricsSheet(model) { model.lyricsOpen = false }
    }
}

/** Either the now-playing page or the session body, with banners above and the EQ board below
 *  while the EQ toggle is on. */
@Composable
private fun MixBody(
    model: AppModel,
    view: SessionView,
    other: String,
    nowPage: Boolean,
    eqOpen: Boolean,
    peek: Boolean,
    onEq: () -> Unit,
    onNowPage: (Boolean) -> Unit,
) {
    // A missing or blank blurb shows no text at all.
    val blurb = view.playlist?.blurb?.takeIf { it.isNotBlank() }
    if (blurb != null) Text(blurb, color = Cs.muted, fontSize = 13.sp)
    MixBanners(view, model.notice)
    // The now page and the session body are mutually exclusive, and the banners render above
    // either one.
    if (nowPage) {
        NowPage(model, view, eqOpen, onEq) { onNowPage(false) }
    } else {
        MixSessionBody(model, view, other, peek)
    }
    // The EQ board needs both the EQ toggle and showEq; either alone hides it.
    if (eqOpen && model.showEq) EqBoard(model)
}

/**
 * Sections are picked by status: WAITING shows Waiting, MIXING shows the hunt plus the vibes,
 * READY shows the vibes only, and any other status shows nothing here.
 */
@Composable
private fun MixSessionBody(model: AppModel, view: SessionView, other: String, peek: Boolean) {
    val mixing = view.status == "MIXING"
    val ready = view.status == "READY"
    if (view.status == "WAITING") Waiting(model)
    // The hunt receives the live landing count, so its number grows as songs arrive.
    if (mixing) MixHunt(view.host.displayName, other, landingSongs(view).size, mixNamed(view))
    if (mixing || ready) SessionVibes(model, view, mixing, peek)
}

@Composable
private fun SessionVibes(model: AppModel, view: SessionView, mixing: Boolean, peek: Boolean) {
    val groups = view.collaboration?.playlists ?: emptyList()
    // These ids mark which rail tracks the jam already has queued.
    val queueIds = queuedIds(view.jam)
    BlendRail(
        playlists = groups,
        queued = queueIds,
        onAddPlaylist = { tracks -> model.addTracks(tracks) },
        onPlayNext = { track -> model.playNext(track.id) },
        onPlayNow = { track -> model.playNow(track.id) },
        onRemove = { track -> model.removeTrack(track.id) },
        canQueue = model.canQueue,
        playing = model.livePlaying,
    )
    MixLanding(
        view = view,
        canQueue = model.canQueue,
        mixing = mixing,
        maxShown = 5,
        peek = peek,
        onPlay = { track -> model.playNow(track.id) },
        onNext = { track -> model.playNext(track.id) },
    )
}

/**
 * Banners stack in order: mixing progress, then the mix error, then the model notice. Any text for
 * which playNoise returns true is not shown.
 */
@Composable
private fun MixBanners(view: SessionView, notice: String?) {
    if (view.status == "MIXING") Banner("Building your playlist…", landingLine(view), pulse = true)
    val mixError = view.mixError
    if (mixError != null && !playNoise(mixError)) Banner(mixError, error = true)
    // A notice is styled as an error only when mixFail matches it, e.g. "Mix failed: timeout"
    // lowercases to contain "mix failed".
    if (notice != null && !playNoise(notice)) Banner(notice, error = mixFail(notice))
}

/** Floating-dock content: the compact player and the tool row. */
@Composable
private fun MixDock(
    model: AppModel,
    view: SessionView,
    exportable: Boolean,
    eqOpen: Boolean,
    compactHidden: Boolean,
    onEq: () -> Unit,
    onNowPage: (Boolean) -> Unit,
) {
    // compactHidden receives nowPage from MixScreen, so the compact player and the full now page
    // never show together.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (model.canQueue && !compactHidden) {
            // Tapping the compact player opens the now page through onNowPage(true).
            CompactPlay(model, view, eqOpen, onEq) { onNowPage(true) }
        }
        // canQueue also decides whether the Songs tool appears.
        MixTools(model, exportable, model.canQueue)
    }
}

/** Compact player: speaker picker, optional EQ toggle and the mini player. */
@Composable
private fun CompactPlay(model: AppModel, view: SessionView, eqOpen: Boolean, onEq: () -> Unit, onTap: () -> Unit) {
    val jam = view.jam
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weight gives the speaker line all remaining width, which pushes the EQ button to
            // the row's end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SpeakerLine(jam, model.user?.id, onClaim = { model.pickSpeaker() })
            }
            if (model.showEq) IconBtn(Icons.Filled.Equalizer, active = eqOpen, onClick = onEq)
        }
        // Without a jam, only the speaker row renders.
        if (jam != null) MiniPlayer(
            jam = jam,
            playing = model.livePlaying,
            busy = model.busy,
            onOpen = onTap,
            onPlay = { model.playJam() },
            onPause = { model.pauseJam() },
            onSkip = { model.jam("skip") },
        )
    }
}

@Composable
private fun NowPage(model: AppModel, view: SessionView, eqOpen: Boolean, onEq: () -> Unit, onBack: () -> Unit) {
    val playlist = view.playlist
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // onBack comes from MixBody and sets nowPage to false.
        Tool("← Back", onClick = { onBack() })
        // The cover falls back from the playlist image to the session cover, with sessionCovers as
        // further fallbacks. onOpen does nothing when the jam has no current track id.
        JamPanel(
            jam = view.jam,
            visible = model.canQueue,
            busy = model.busy,
            playing = model.livePlaying,
            coverUrl = playlist?.imageUrl ?: view.coverUrl,
            fallbacks = sessionCovers(view),
            eqOpen = eqOpen,
            showEq = model.showEq,
            onPlay = { model.playJam() },
            onPause = { model.pauseJam() },
            onSkip = { model.jam("skip") },
            onOpen = { view.jam?.now?.id?.let(model::openSong) },
            onQueue = { model.openQueue() },
            onEq = onEq,
            meId = model.user?.id,
            onClaim = { model.pickSpeaker() },
        )
    }
}

/** Tool row: People, optional Songs and Save, Leave, and Lyrics, which loads the lyrics and opens
 *  the sheet. */
@Composable
private fun MixTools(model: AppModel, exportable: Boolean, canAdd: Boolean) {
    // Each MixTool takes weight(1f), so the visible tools share the width equally: five tools get
    // a fifth each, and hiding Songs or Save widens the rest.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MixTool(Icons.Filled.PersonAdd, "People", { model.openInvite() })
        if (canAdd) MixTool(Icons.Filled.Add, "Songs", { model.openAdd() })
        if (exportable) MixTool(Icons.Filled.Download, "Save", { model.exportMix() })
        MixTool(Icons.Filled.Logout, "Leave", { model.leaveJam() })
        MixTool(Icons.Filled.FormatQuote, "Lyrics") {
            // loadLyrics is called before the sheet flag is set, so the load has been requested by
            // the time LyricsSheet composes.
            model.loadLyrics()
            model.lyricsOpen = true
        }
    }
}

/**
 * The RowScope receiver is what allows weight() on the tile.
 */
@Composable
private fun RowScope.MixTool(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Cs.cardAlt)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon has no content description; the text label below names the tool.
        Icon(icon, null, Modifier.size(18.dp), tint = Cs.ink)
        Text(
            label,
            color = Cs.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Landing list of the session's songs: a swipe queues a song next, a tap plays it. */
@Composable
private fun MixLanding(
    view: SessionView,
    canQueue: Boolean,
    mixing: Boolean,
    maxShown: Int = 5,
    peek: Boolean = false,
    onPlay: (CollaborationTrack) -> Unit,
    onNext: (CollaborationTrack) -> Unit,
) {
    val songs = landingSongs(view)
    // An empty list renders nothing, not even the header, and the landed state below is only
    // remembered once songs exist.
    if (songs.isEmpty()) return
    // Songs arrive as a trickle. `landed` holds the ids the user may already see; while mixing the
    // effect below drip-feeds new ones with a short delay between each instead of adding them all at once.
    var landed by remember { mutableStateOf<List<String>>(emptyList()) }
    val allIds = songs.map { it.id }
    // The key is the joined id string plus mixing, so any change in membership or order restarts
    // the effect, and the suspended delay lets an in-progress drip be cancelled cleanly.
    LaunchedEffect(allIds.joinToString(), mixing) {
        if (!mixing) {
            landed = allIds
            return@LaunchedEffect
        } // not mixing: show everything at once
        // Example: with 2 ids landed and 5 songs present while mixing, the 3 missing ids are added
        // one every 90 ms, so the last appears after about 270 ms.
        allIds.filterNot { it in landed }.forEach { id ->
            delay(90)
            landed = landed + id
        }
    }
    // Revealed songs keep the order of songs, not the order in which they landed.
    val revealed = songs.filter { it.id in landed }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Kicker("Landing · ${songs.size} songs")
        // key(track.id) keeps each card's remembered transition state tied to its track, so cards
        // already shown do not replay their entry when the list shifts.
        revealed.take(maxShown).forEach { track -> key(track.id) {
            // Each card fades + slides up as it lands: its state starts hidden and turns visible.
            val shown = remember { MutableTransitionState(false).apply { targetState = true } }
            // slideInVertically with it / 2 starts each card half its own height below its final
            // spot.
            AnimatedVisibility(visibleState = shown, enter = fadeIn() + slideInVertically { it / 2 }) {
                // Only the first revealed card can peek; the swipe queues the track next and the
                // tap plays it.
                LandingRow(track, canQueue, peek && track.id == revealed.firstOrNull()?.id, { onNext(track) }) {
                    onPlay(
                        track,
                    )
                }
            }
        } }
        // The overflow count uses all songs, not just revealed ones, e.g. 8 songs with maxShown 5
        // shows "+3 more" even while cards are still dripping in.
        if (songs.size > maxShown) Text(
            "+${songs.size - maxShown} more",
            color = Cs.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Only a right swipe is possible, and only with queue permission; the tap to play is disabled by
 * the same flag.
 */
@Composable
private fun LandingRow(
    track: CollaborationTrack,
    canQueue: Boolean,
    peek: Boolean,
    onSwipe: () -> Unit,
    onPlay: () -> Unit,
) {
    SwipeRow(
        canRight = canQueue,
        canLeft = false,
        // A swipe commits the play-next action.
        onRight = onSwipe,
        onLeft = {},
        peek = peek,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable(enabled = canQueue, onClick = onPlay),
        ) {
            CoverImage(track.imageUrl, Modifier.size(36.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    track.title,
                    color = Cs.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(track.artist, color = Cs.muted, fontSize = 12.sp, maxLines = 1)
                // Source faces under the artist.
                Faces(track.sources, highlighted = track.inclusion == "BOTH_SELECTED")
            }
        }
    }
}

/**
 * Produces "Host and Guest (CODE)" from the host name, the other label and the invite code.
 */
fun seshLine(session: SessionView, other: String): String =
    "${session.host.displayName} and $other (${session.inviteCode})"

/** Every track of the session playlist and of each collaboration playlist, deduped by id with the
 *  first occurrence kept. */
internal fun landingSongs(session: SessionView?): List<CollaborationTrack> {
    // A null session yields an empty list, so callers see a count of 0.
    if (session == null) return emptyList()
    // Insertion order is kept: session playlist tracks come first, then collaboration tracks in
    // playlist order. putIfAbsent means a track appearing in both keeps its session-playlist copy.
    val byId = LinkedHashMap<String, CollaborationTrack>()
    (session.playlist?.items ?: emptyList()).forEach { byId.putIfAbsent(it.id, it) }
    (session.collaboration?.playlists ?: emptyList()).flatMap { it.items }.forEach { byId.putIfAbsent(it.id, it) }
    return byId.values.toList()
}

private fun landingLine(s: SessionView): String {
    val n = landingSongs(s).size
    // Examples: 0 songs reads "Matching what you both saved.", 1 song reads "1 song just landed.",
    // and 3 songs read "3 songs just landed."
    return when {
        n == 0 -> "Matching what you both saved."
        n == 1 -> "1 song just landed."
        else -> "$n songs just landed."
    }
}

private fun mixFail(text: String): Boolean {
    // Locale.ROOT keeps the lowercasing independent of the device language, so the substring
    // checks match the same way everywhere.
    val lower = text.lowercase(Locale.ROOT)
    return "couldn't build" in lower || "mix failed" in lower
}

@Composable
private fun Waiting(model: AppModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The banner body and the practice button both follow the same model flag: when it is set,
        // the text asks to share the code and the button is hidden.
        Banner(
            title = "Waiting for a friend",
            body = if (model.isJoelle) "Share the code so someone can join." else "Add someone, or practice with Joelle.",
        )
        if (!model.isJoelle) {
            GoldButton("Practice with Joelle", onClick = { model.practiceFriend() }, fillMaxWidth = true)
        }
    }
}
