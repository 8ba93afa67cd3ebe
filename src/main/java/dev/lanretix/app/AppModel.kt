package dev.lanretix.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket

/** "2 nearby", or null when nobody shares this intent. */
fun nearCopy(count: Int): String? = when {
    // Zero or negative counts give null, so nothing shows.
    count <= 0 -> null
    // Singular case spelled out on its own.
    count == 1 -> "1 nearby"
    else -> "$count nearby"
}

// ── App top-level state ──────────────────────────────────────────────────────

class AppModel(app: Application) : AndroidViewModel(app) {
    private val host = app as LanreTixApp
    private val api = host.api
    private val store = host.store
    private val geo = Geo(app)

    // Room EQ engine shaping this phone's playback.
    private val room = NativeEq()
    private val jamLock = Mutex()

    private var enterId: String? = null
    private var eqJob: Job? = null
    private var holdConnect = false
    // What the user just asked for, and when, so the server's echo doesn't flip
    // the button straight back.
    private var jamAt = 0L
    private var jamWant: String? = null
    private var libraryRefresh: Job? = null
    private var liveSocket: WebSocket? = null
    private var pauseRetry = 0
    private var phoneWake = false
    private var stayLibrary = false
    private var wokePlayer = false

    // Screen + core data
    var screen by mutableStateOf(AppScreen.Connect)
    var booting by mutableStateOf(true)
    var bootLine by mutableStateOf("Two libraries. One mix.")
    var user by mutableStateOf<User?>(null)
    var catalog by mutableStateOf<Library?>(null)
    var session by mutableStateOf<SessionView?>(null)
    var pendingCode by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    // Sheets
    var inviteOpen by mutableStateOf(false)
    var helpOpen by mutableStateOf(false)
    var linkOpen by mutableStateOf(false)
    var queueOpen by mutableStateOf(false)
    var addOpen by mutableStateOf(false)
    var speakerOpen by mutableStateOf(false)
    var speakers by mutableStateOf<SpeakerList?>(null)

    // Save / blend / dive
    var saveNote by mutableStateOf<SaveNote?>(null)
    var blend by mutableStateOf<SharedPlaylist?>(null)
    var dive by mutableStateOf<ShadeRow?>(null)
    var divePage by mutableStateOf<List<Track>>(emptyList())
    var diveTotal by mutableStateOf(0)
    var diveOffset by mutableStateOf(0)
    var diveQuery by mutableStateOf("")
    var diveBusy by mutableStateOf(false)
    private var diveJob: Job? = null

    // Heat / nearby / seshes / lyrics
    var holdPlaying by mutableStateOf<Boolean?>(null)
    var nearby by mutableStateOf<List<NearbyStream>>(emptyList())
    var seshes by mutableStateOf<List<SeshCard>>(emptyList())
    var lyrics by mutableStateOf<Lyrics?>(null)
    var lyricsOpen by mutableStateOf(false)
    var heatNote by mutableStateOf<String?>(null)
    var nearHint by mutableStateOf<String?>(null)

    var busy by mutableStateOf(false)
    var providers by mutableStateOf(ProviderStatus())

    private var pollJob: Job? = null

    // Native equalizer
    var localEq by mutableStateOf<RoomEq?>(null)
    var eqProfiles by mutableStateOf(store.eqProfiles())
    var eqProfileId by mutableStateOf<String?>(null)
    var eqDirtyProfile by mutableStateOf(false)
    var eqSpectrum by mutableStateOf<List<Float>>(emptyList())

    init {
        // Live spectrum bins from the native engine feed the UI state.
        room.setOnSpectrum { bins -> eqSpectrum = bins }
    }

    val isSpeaker: Boolean get() {
        val me = user?.id ?: return false
        return me == session?.jam?.playerUserId
    }

    val showEq: Boolean get() = session?.jam?.playerPlatform == "android"

    fun boot() {
        viewModelScope.launch {
            bootLine = "Getting things ready…"
            loadProviders()
            val saved = store.userId()
            if (saved != null) {
                bootLine = "Reading your taste…"
                enterUser(saved)
            } else {
                delay(900)
                booting = false
            }
        }
    }

    fun onDeepLink(url: String?) {
        codeFromUrl(url)?.let { if (user != null) openJoin(it) else pendingCode = it }
        connectedFromUrl(url)?.let { enterUser(it) }
        authErrorFromUrl(url)?.let { notice = it }
    }

    fun enterUser(userId: String) {
        // Fast path only when this user's catalog is already loaded; it skips the store write and
        // the catalog fetch and just refreshes the library.
        if (enterId == userId && user?.id == userId && catalog != null) {
            booting = false
            refreshLibrary()
            // A pending auth started from Connect keeps the user on Connect until finishConnect
            // clears holdConnect.
            if (holdConnect) {
                screen = AppScreen.Connect
                return
            }
            screen = AppScreen.Library
            return
        }

        enterId = userId
        viewModelScope.launch {
            store.saveUserId(userId)
            try {
                val next = loadCatalog(userId)
                user = next.user
                catalog = next
                notice = null
                booting = false
                if (holdConnect) {
                    screen = AppScreen.Connect
                    return@launch
                }
                landLibrary()
            } catch (_: Exception) {
                // Clears enterId only if no later enterUser has replaced it, so the next call for
                // this user takes the full load path again.
                if (enterId == userId) {
                    enterId = null
                }
                notice = "Couldn’t connect. Try again."
                booting = false
            }
        }
    }

    fun openLink() {
        closeMenus()
        linkOpen = true
    }

    fun finishConnect() {
        holdConnect = false
        landLibrary()
    }

    private fun landLibrary() {
        val self = user ?: return
        // Set before the invite and session restore so a session readied by them updates state
        // without leaving the Library screen.
        stayLibrary = true
        screen = AppScreen.Library
        viewModelScope.launch {
            followInvite(self.id)
            restoreSession(self.id)
        }
    }

    fun startAuth(name: String, open: (String) -> Unit) {
        notice = null
        linkOpen = false
        // holdConnect marks an auth flow begun from Connect, so a re-entry after the redirect
        // returns to Connect.
        if (screen == AppScreen.Connect) {
            holdConnect = true
        }
        if (name == "apple") {
            open(api.startUrl("apple", store.appleClientId(), user?.id))
            return
        }
        open(api.startUrl(name, linkTo = user?.id))
    }

    fun startCollab() {
        val self = user ?: return
        // Guards against a second create while one is running; busy is set inside the coroutine,
        // so two calls made before it starts can both pass.
        if (busy) return
        viewModelScope.launch {
            busy = true
            notice = null
            try {
                val next = api.createSession(self.id)
                session = next
                localEq = next.eq
                toneFor(next)
                store.saveSession(next.inviteCode)
                inviteOpen = true
                dropPin(next.inviteCode, self.id)
                watchSession(next.inviteCode)
            } catch (e: Exception) {
                notice = e.message ?: "Couldn’t start a stream."
            }
            busy = false
        }
    }

    fun openJoin(code: String? = null) {
        if (code != null) {
            pendingCode = code
        }
        screen = AppScreen.Join
    }

    fun join(code: String) {
        val self = user ?: return
        // Uses joinCode's result when it gives one, else falls back to the trimmed, upper-cased input.
        val clean = joinCode(code) ?: code.trim().uppercase()
        viewModelScope.launch {
            busy = true
            notice = null
            try {
                val next = api.join(clean, self.id)
                // Cleared once the join succeeded so onReady moves to Mix for an explicit join even
                // after landLibrary set it; a failed join leaves it as it was.
                stayLibrary = false
                onReady(next)
            } catch (_: Exception) {
                notice = "Couldn’t join."
            }
            busy = false
        }
    }

    fun onReady(next: SessionView) {
        session = next
        pendingCode = null
        localEq = next.eq
        toneFor(next)
        store.saveSession(next.inviteCode)
        inviteOpen = false
        watchSession(next.inviteCode)
        // Session state is saved and watched either way; only the screen change is skipped.
        if (stayLibrary) return
        screen = AppScreen.Mix
    }

    fun openJam() {
        if (session == null) return
        stayLibrary = false
        screen = AppScreen.Mix
        session?.inviteCode?.let { watchSession(it) }
        loadLyrics()
    }

    fun openSesh(code: String) {
        viewModelScope.launch {
            try {
                val next = api.session(code)
                session = next
                store.saveSession(code)
                openJam()
            } catch (e: Exception) {
                notice = e.message ?: "Couldn't open that sesh."
            }
        }
    }

    fun loadSeshes() {
        val self = user ?: return
        viewModelScope.launch {
            // Any failure leaves an empty list rather than a notice.
            seshes = runCatching { api.seshes(self.id) }.getOrElse { emptyList() }
        }
    }

    fun practiceFriend() {
        val self = user ?: return
        val code = session?.inviteCode ?: return
        viewModelScope.launch {
            busy = true
            notice = null
            try {
                stayLibrary = false
                onReady(api.practice(code, self.id))
            } catch (e: Exception) {
                notice = e.message ?: "Couldn't add Joelle."
            }
            busy = false
        }
    }

    /** Queues a playlist's songs, read from the server since the phone's library holds none. */
    fun addPlaylist(list: Playlist) {
        val me = user ?: return
        viewModelScope.launch {
            val tracks = list.tracks.ifEmpty { runCatching { api.playlistTracks(me.id, list.id) }.getOrDefault(emptyList()) }
            // An empty playlist has nothing to add, so the tap is sent to search instead and the sheet closes.
            if (tracks.isEmpty()) { addOpen = false; openSearch() } else addTracks(tracks)
        }
    }

    /** Queues the given tracks, skipping any that are already in the jam. */
    fun addTracks(tracks: List<Track>) {
        // A set makes each membership check constant time; duplicates already queued are dropped.
        val queued = queuedIds(session?.jam).toSet()
        val ids = tracks.map { it.id }.filter { it !in queued }
        // Nothing new to add, so no request is sent.
        if (ids.isEmpty()) return
        jam("add", trackIds = ids)
    }

    /** True when the jam has nothing playing and nothing queued. */
    val queueIdle get() = session?.jam?.now == null && session?.jam?.next.isNullOrEmpty()

    /** Scans for nearby devices and, while the session is waiting, drops a presence pin. */
    fun armPresence() {
        scanNearby()
        val me = user ?: return
        val code = session?.inviteCode ?: return
        if (session?.status != "WAITING") return
        dropPin(code, me.id)
    }

    /** Plays the track through the server, falling back to a music app on the phone. */
    fun playSong(track: Track) {
        val me = user ?: return
        viewModelScope.launch { playOrOpen(me.id, track) }
    }

    /** Once the session can queue, a tap plays the song in the jam; before that it plays on its own. */
    fun tapPlay(track: Track) {
        if (canQueue) playNow(track.id) else playSong(track)
    }

    /** Auto-fills the queue only while the jam is idle. */
    fun fillQueue() {
        if (canQueue && queueIdle) jam("fill")
    }

    /** Jumps the jam to this track and shows it as playing right away. */
    fun playNow(trackId: String) {
        holdPlaying = true
        jamWant = "play"
        jamAt = System.currentTimeMillis()
        jam("now", trackId)
    }

    fun openSong(id: String) {
        val jam = session?.jam
        val now = jam?.now?.takeIf { it.id == id }
        openOrNotice(id, now?.title, now?.artist, now?.uri)
    }

    /** Tries the server first; if that fails, opens the song on the phone and retries once. */
    private suspend fun playOrOpen(me: String, track: Track) {
        if (pushPlay(me, track.id)) return
        openOrNotice(track.id, track.title, track.artist, null)
        // Give the phone app time to open before retrying once; the retry's result is not checked.
        delay(900)
        pushPlay(me, track.id)
    }

    private fun openOrNotice(trackId: String, title: String?, artist: String?, uri: String?) {
        val opened = playOnPhone(
            getApplication<Application>(),
            trackId,
            uri,
            title,
            artist,
            linkedProviders(user, catalog),
        )
        notice = if (opened) null else "That song couldn’t play."
    }

    private suspend fun pushPlay(me: String, trackId: String): Boolean =
        try {
            api.play(me, trackId).status == "ok"
        } catch (cause: CancellationException) {
            // Rethrow cancellation so a cancelled scope stops here instead of being counted as a
            // failed play.
            throw cause
        } catch (_: Exception) {
            // Any other error counts as a failed play, so the caller falls back to the phone.
            false
        }

    /** Starts or resumes the jam, claiming the player first if no one holds it.
     * Ignored right after a pause was asked for. */
    fun playJam() {
        if (jammed("pause")) return
        // Stop the room's own playback before the jam takes over.
        room.stop()
        holdPlaying = true
        jamWant = "play"; jamAt = System.currentTimeMillis()
        // The claim is sent before start or resume so this user holds the player when playback
        // begins.
        if (session?.jam?.playerUserId == null) jam("claim")
        // With no current track the jam is started; otherwise the current one is resumed.
        jam(if (session?.jam?.now == null) "start" else "resume")
    }

    fun claimSpeaker() {
        jam("claim"); room.armRoute()
    }

    /** Claims the speaker unless this user is already the player, then opens the speaker menu. */
    fun pickSpeaker() {
        if (session?.jam?.playerUserId != user?.id) claimSpeaker()
        closeMenus()
        speakerOpen = true
        loadSpeakers()
    }

    /** Loads the speakers; if the read fails, falls back to the jam's current device. */
    fun loadSpeakers() {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        viewModelScope.launch {
            // On a failed read, the list holds only the jam's current device and no other
            // speakers.
            speakers = runCatching { api.speakers(code, me.id) }
                .getOrElse {
                    SpeakerList(
                        session?.jam?.deviceId,
                        session?.jam?.deviceName,
                        emptyList(),
                    )
                }
        }
    }

    fun pickDevice(id: String) {
        // Choosing the phone clears any pending phone wake-up.
        if (id == "phone") phoneWake = false
        jam("device", deviceId = id); speakerOpen = false
    }

    fun pauseJam() {
        holdPlaying = false
        wokePlayer = false
        // A fresh pause resets the retry count and drops any player wake-up.
        jamWant = "pause"; jamAt = System.currentTimeMillis(); pauseRetry = 0
        jam("pause")
    }

    /**
     * True only within 400 ms of asking for the same thing; for example a pause at t=1000 blocks
     * playJam until t=1400.
     */
    private fun jammed(want: String) = jamWant == want && System.currentTimeMillis() - jamAt < 400

    val canQueue get() = session?.status == "READY" || landed

    /** Whether the signed-in user's first name is the one this check is keyed to. */
    val isJoelle get() = firstWord(user?.displayName).equals("Joelle", true)

    /**
     * Leading and trailing spaces are trimmed first: "  Ana Ruiz " gives "Ana"; null gives "".
     */
    fun firstWord(text: String?) = (text?.trim().orEmpty()).substringBefore(' ')

    /**
     * The session counts as landed once it has landing songs, a current track or a non-empty
     * queue.
     */
    val landed get() = landingSongs(session).isNotEmpty() ||
        session?.jam?.now != null || !session?.jam?.next.isNullOrEmpty()

    /**
     * A local hold overrides the server's playing flag until it is cleared back to null.
     */
    val livePlaying get() = holdPlaying ?: (session?.jam?.playing == true)

    fun queueTrack(trackId: String) { jam("add", trackId = trackId) }

    fun removeTrack(trackId: String) { jam("remove", trackId = trackId) }

    /**
     * True only the first time; after that the flag is stored and it stays false.
     */
    fun takeSwipePeek(): Boolean {
        if (store.swipeSeen()) return false
        store.markSwipeSeen()
        return true
    }

    // ── Sesh and queue actions ──────────────────────────────────────────────────

    /** Renames the current sesh and adopts the session that comes back. */
    fun renameSesh(raw: String) {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        viewModelScope.launch {
            try {
                session = api.renameSesh(code, me.id, raw)
            } catch (e: Exception) {
                notice = e.message ?: "Couldn't rename the sesh."
            }
        }
    }

    /** Uploads a cover photo for the current sesh and adopts the session that comes back. */
    fun uploadCover(jpeg: ByteArray) {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        viewModelScope.launch {
            try {
                session = api.uploadCover(code, me.id, jpeg)
            } catch (e: Exception) {
                notice = e.message ?: "Couldn't save that photo."
            }
        }
    }

    /** Queues a track to play next. */
    fun playNext(trackId: String) = jam("next", trackId)

    /** Moves a track to the given queue position. */
    fun moveTrack(trackId: String, to: Int) = jam("move", trackId, to)

    /** Applies a jam action to the room, then adopts the session it comes back with. */
    fun jam(
        action: String, trackId: String? = null, toIndex: Int? = null,
        trackIds: List<String>? = null, deviceId: String? = null,
    ) {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        // Computed before launching so the busy flag reflects the action even if it waits on the
        // lock.
        val transport = transport(action)
        viewModelScope.launch {
            // Holding the lock sends jam requests one after another.
            jamLock.withLock {
                if (transport) busy = true
                try {
                    val next = api.jam(code, me.id, action, trackId, toIndex, trackIds, deviceId)
                    session = next
                    // Settle the hold before sounding the tone or waking, since settleHold may
                    // enqueue a corrective pause.
                    settleHold(next)
                    toneFor(next)
                    wakeIfNeeded(action, next)
                } catch (e: Exception) {
                    // A transport that failed holds nothing, so the button shows the room again.
                    if (transport) holdPlaying = null
                    val message = e.message ?: "Couldn't update the queue."
                    // Messages consumed by playNoise are not also shown as a notice.
                    if (!playNoise(message)) notice = message
                }
                // Outside the try, so the busy flag is cleared on both success and failure.
                if (transport) busy = false
            }
        }
    }

    /** After a transport action, wakes the player if the room says it's asleep, then resumes shortly after. */
    private fun wakeIfNeeded(action: String, next: SessionView) {
        when (action) {
            "pause" -> { wokePlayer = false; return }
            "device" -> { wakePickedPhone(next); return }
        }
        if (!transport(action)) return
        // Wake at most once until the next pause.
        if (!needsWake(next.jam?.hint) || wokePlayer) return
        wokePlayer = true
        wakeConnect(next.jam?.now)
        // Resume after giving the player time to wake.
        viewModelScope.launch { delay(1800); jam("resume") }
    }

    /** Putting the phone on the stage wakes it, then aims the stage at the picked device again. */
    private fun wakePickedPhone(next: SessionView) {
        // phoneWake is set once and never cleared here, so the phone is woken at most once per
        // model.
        if (phoneWake) return
        // Choosing the phone always wakes it; any other device wakes only when the room's hint
        // says the player is asleep.
        if (next.jam?.deviceId != "phone") {
            if (!needsWake(next.jam?.hint)) return
        }
        phoneWake = true
        wakeConnect(next.jam?.now)
        viewModelScope.launch {
            delay(1800)
            jam("device", deviceId = next.jam?.deviceId ?: "phone")
            // Captured from the session before the device switch; a room that was playing, or just
            // has a current track, is resumed after re-pointing.
            if (next.jam?.playing == true || next.jam?.now != null) {
                delay(400)                          // let the re-point register before the resume
                jam("resume")
            }
        }
    }

    /** Wakes Spotify when it's linked; otherwise starts the current track on the phone. */
    private fun wakeConnect(now: JamTrack?) {
        if ("spotify" in linkedProviders(user, catalog)) wakeSpotify(getApplication())
        else wakeNow(now)
    }

    /** Plays the current track on the phone through the linked providers, or wakes Spotify
     *  when nothing is playing. */
    private fun wakeNow(now: JamTrack?) {
        val ctx = getApplication<Application>()
        val connected = linkedProviders(user, catalog)
        if (now != null) playOnPhone(ctx, now.id, now.uri, now.title, now.artist, connected)
        else wakeSpotify(ctx)
    }

    /** Clears the hold once playback matches it; a pause that didn't take is tapped again,
     *  at most twice. */
    private fun settleHold(next: SessionView) {
        val want = holdPlaying
        // When holdPlaying is null and the room reports no playback state, both sides are null and
        // this branch clears nothing new; any match ends the hold and skips the retry below.
        if (want == next.jam?.playing) { holdPlaying = null; return }
        // pauseRetry is never reset here, so across the model's lifetime at most two corrective
        // pauses are sent; the retry goes through jam, so it queues behind the current request on
        // jamLock.
        if (want == false && next.jam?.playing == true && pauseRetry < 2) {
            pauseRetry += 1
            jam("pause")
        }
    }

    // Save the mix to the user's streaming service and report the outcome.
    fun exportMix() {
        // Without a signed-in user or an invite code there is nothing to export, so no note is
        // shown.
        val me = user ?: return
        val invite = session?.inviteCode ?: return
        val name = session?.playlist?.name ?: "Your mix"
        viewModelScope.launch {
            try {
                api.export(invite, me.id)
                saveNote = SaveNote(true, "Saved to ${me.serviceName}", "$name is in your library.")
            } catch (_: Exception) {
                saveNote = SaveNote(false, "Couldn’t save to ${me.serviceName}", "You can keep playing.")
            }
        }
    }

    fun openInvite() { closeMenus(); inviteOpen = true }
    fun openQueue() { closeMenus(); queueOpen = true }

    fun openAdd() { closeMenus(); addOpen = true }
    fun closeAdd() { addOpen = false }

    private fun closeMenus() {
        helpOpen = false; linkOpen = false; queueOpen = false; addOpen = false; speakerOpen = false
        // Opening one panel dismisses the save note and any open shade or shared playlist.
        saveNote = null; closeDive(); closeBlend()
    }

    // Forget the user, stop playback and reset every screen state.
    fun signOut() {
        stopWatch(); room.stop(); store.clear()
        closeDive()
        user = null; catalog = null; session = null; enterId = null; stayLibrary = false; pendingCode = null
        inviteOpen = false; helpOpen = false; linkOpen = false; queueOpen = false; addOpen = false; speakerOpen = false
        saveNote = null; holdConnect = false; screen = AppScreen.Connect
    }

    /** Open a shade row and load its first page. */
    fun openDive(row: ShadeRow) {
        closeBlend()
        diveJob?.cancel()
        dive = row
        diveQuery = ""
        // Show the row's own tracks at once; the load below replaces them.
        divePage = row.tracks; diveTotal = row.songs; diveOffset = 0
        loadDivePage(0, more = false)
    }

    /** First page of library tracks matching the query; empty when too short or on failure. */
    suspend fun findSongs(query: String): List<Track> {
        val q = query.trim()
        val userId = user?.id ?: return emptyList()
        if (q.length < 2) return emptyList()
        return try {
            api.libraryTracks(userId, null, q, 0).tracks
        } catch (_: Throwable) { emptyList() }
    }

    /** Open the Search shade (empty until you type). */
    fun openSearch() {
        closeBlend()
        diveJob?.cancel()
        dive = searchRow(catalog)
        diveQuery = ""; divePage = emptyList(); diveTotal = 0; diveOffset = 0; diveBusy = false
    }

    /** Open a shared playlist. */
    fun openBlend(list: SharedPlaylist) {
        blend = list
    }

    fun closeBlend() {
        blend = null
    }

    fun closeDive() {
        diveJob?.cancel()
        dive = null; diveQuery = ""; divePage = emptyList(); diveTotal = 0; diveOffset = 0; diveBusy = false
    }

    fun changeDiveQuery(text: String) {
        // Unchanged text returns early so it never cancels and reloads the current page.
        if (text == diveQuery) return
        diveQuery = text
        val trimmed = text.trim()
        // The search shade waits for at least two letters before it loads anything.
        if (dive?.axis == "search" && trimmed.length < 2) {
            divePage = emptyList(); diveTotal = 0
            return
        }
        // Each keystroke restarts the 220 ms wait, so only the last edit within that window loads.
        loadDivePage(0, more = false, wait = 220L)
    }

    /**
     * The next offset follows the last loaded track, e.g. offset 0 with 40 tracks asks from 40.
     */
    fun nextDivePage() { loadDivePage(diveOffset + divePage.size, more = true) }

    /**
     * More pages exist while the loaded range stops short of the total, e.g. offset 0 + 40 tracks
     * < 75.
     */
    fun canPageDive(): Boolean = divePage.isNotEmpty() && diveOffset + divePage.size < diveTotal

    private fun loadDivePage(offset: Int, more: Boolean, wait: Long = 0) {
        val me = user ?: return
        val row = dive ?: return
        // Cancel any load in flight so a stale page for an older query or offset never lands after
        // a newer one.
        diveJob?.cancel()
        diveJob = viewModelScope.launch { holdPage(me.id, row, offset, more, wait) }
    }

    // Waits first when asked, so quick typing settles before the page loads.
    private suspend fun holdPage(userId: String, row: ShadeRow, offset: Int, more: Boolean, wait: Long) {
        diveBusy = true
        try {
            if (wait > 0) delay(wait)
            val page = fetchDive(userId, row, offset)
            keepPage(page, row, offset, more)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            keepFailed(err, row)
        } finally {
            // Clear the busy flag only if this row is still open; a newer row's load owns the flag
            // and must keep its spinner.
            if (dive?.id == row.id) diveBusy = false
        }
    }

    // An archetype row that finds no tracks falls back to mergeVibe.
    private suspend fun fetchDive(userId: String, row: ShadeRow, offset: Int): TrackPage {
        // A query under two letters is sent as null, so short text loads the row unfiltered.
        val query = diveQuery.trim().takeIf { it.length >= 2 }
        // The search shade sends no row id.
        val archetype = if (row.axis == "search") null else row.id
        val first = api.libraryTracks(userId, archetype, query, offset)
        // The fallback runs only when the row is an archetype and this page came back empty,
        // including later offsets.
        if (first.tracks.isEmpty() && row.archetype) return mergeVibe(userId, row.id, query, offset)
        return first
    }

    // Pages through every family of the vibe except the vibe itself, de-duplicating
    // tracks by id and stopping once 24 tracks are collected.
    private suspend fun mergeVibe(userId: String, id: String, query: String?, offset: Int): TrackPage {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<Track>()
        var total = 0
        for (family in vibeFamilies(id)) {
            if (family == id) continue
            val page = api.libraryTracks(userId, family, query, offset)
            total += page.total
            // seen.add is false for a track id already taken from an earlier family, so the first
            // family's copy wins and order is kept.
            for (t in page.tracks) if (seen.add(t.id)) out += t
            if (out.size >= 24) break
        }
        // The total is at least the number of collected tracks, so a family reporting zero still
        // counts what it returned; out may exceed 24 by the rest of the last page.
        return TrackPage(id, maxOf(total, out.size), out, offset)
    }

    private fun keepPage(page: TrackPage, row: ShadeRow, offset: Int, more: Boolean) {
        // A page arriving after the user opened another row is dropped, so a slow load can't
        // overwrite the current view.
        if (dive?.id != row.id) return
        // A loaded page clears the "Couldn't read songs." banner.
        if (notice?.contains("read songs") == true) notice = null
        // An empty first page falls back to the row's own tracks, unless a query found nothing.
        if (page.tracks.isEmpty() && !more && row.tracks.isNotEmpty() && diveQuery.trim().length < 2) {
            divePage = row.tracks
            diveTotal = maxOf(page.total, row.songs)
        } else {
            // A "more" page appends to what is shown; any other page replaces it.
            divePage = if (more) divePage + page.tracks else page.tracks
            // A zero total from the server falls back to the row's song count.
            diveTotal = page.total.takeIf { it > 0 } ?: row.songs
        }
        // The offset stays where the shown list starts, since a "more" page appends to it.
        if (!more) diveOffset = offset
    }

    // On a failed load, keeps what is already shown; an empty view falls back to the
    // row's own tracks, otherwise the error is shown.
    private fun keepFailed(err: Exception, row: ShadeRow) {
        // Ignores failures for a row that is no longer open.
        if (dive?.id != row.id) return
        if (divePage.isEmpty() && row.tracks.isNotEmpty()) {
            divePage = row.tracks
            diveTotal = maxOf(diveTotal, row.songs)
        } else if (divePage.isNotEmpty()) return
        else notice = err.message ?: "Couldn't read songs."
    }

    // Deletes the user's library on the server, then signs out; a failure banners.
    fun disconnect() {
        val me = user ?: return
        viewModelScope.launch {
            try {
                api.deleteLibrary(me.id)
                signOut()
            } catch (_: Exception) {
                notice = "Couldn’t delete your library."
            }
        }
    }

    // Pauses playback, stops the room EQ, leaves the sesh on the server and returns to the library.
    fun leaveJam() {
        // Set before any screen change so the library screen is kept instead of reopening the jam.
        stayLibrary = true
        if (session?.jam?.playing == true) pauseJam()
        room.stop()
        user?.let { me -> session?.inviteCode?.let { code ->
            viewModelScope.launch { runCatching { api.leaveSesh(code, me.id) }; loadSeshes() }
        } }
        screen = AppScreen.Library
    }

    // Stops watching the sesh, drops it on the server, then clears it locally and returns to the library.
    fun dropSesh() {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        stopWatch()
        viewModelScope.launch {
            // A failed drop still clears the sesh locally and in the store.
            runCatching { api.dropSesh(code, me.id) }
            session = null
            store.saveSession(null)
            loadSeshes()
            stayLibrary = true
            screen = AppScreen.Library
        }
    }

    // Fetches lyrics for the jam's current track; clears them when nothing is playing.
    fun loadLyrics() {
        val now = session?.jam?.now ?: run { lyrics = null; return }
        viewModelScope.launch {
            lyrics = runCatching {
                // Prefers the matched track's duration, in whole milliseconds, over the jam's own
                // duration.
                api.lyrics(now.title, now.artist, now.match?.album, now.match?.durationMs?.toInt() ?: session?.jam?.durationMs)
            }.getOrNull()
        }
    }

    // Turns listening through the EQ on or off, keeping the current preset.
    fun hearRoom(on: Boolean) = setEq(listening = on)

    // Re-applies the room EQ once the microphone is available.
    fun onMicReady() = applyRoom(localEq ?: session?.eq)

    fun hasMic() = ContextCompat.checkSelfPermission(getApplication<Application>(), Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    // Sets one band's gain.
    fun setBand(id: String, gain: Double) = setEqBand(id, gain = gain)

    // Any band change publishes and flips the preset to "custom"; a selected profile
    // is marked dirty.
    fun setEqBand(id: String, hz: Int? = null, gain: Double? = null, q: Double? = null) {
        // Edits the local curve first, then the session's, and starts from flat bands when neither
        // has any (the room's EQ starts with none).
        val bands = (localEq ?: session?.eq)?.bands?.takeIf { it.isNotEmpty() } ?: flatBands()
        val next = bands.map { b ->
            if (b.id != id) return@map b
            val bandHz = hz ?: b.hz
            // Only the band with the given id changes; its label follows the new frequency.
            b.copy(name = "${EqMath.hzLabel(bandHz)} Hz", hz = bandHz, gain = gain ?: b.gain, q = q ?: b.q)
        }
        if (eqProfileId != null) eqDirtyProfile = true
        applyLocal("custom", next, null)
        pushEq("custom", next, null)
    }

    // Selects a saved profile and applies its curve as the custom preset, without saving.
    fun applyEqProfile(id: String) {
        val p = eqProfiles.firstOrNull { it.id == id } ?: return
        eqProfileId = id
        // A freshly applied profile matches its saved bands, so it is not dirty.
        eqDirtyProfile = false
        applyLocal("custom", p.bands, null); pushEq("custom", p.bands, null)
    }
    // Saves the current bands to the selected profile.
    fun saveEqCurrent() {
        val id = eqProfileId ?: return
        // Unlike band edits, this ignores the session curve and saves flat bands when there is no
        // local curve.
        val bands = localEq?.bands ?: flatBands()
        // An id no longer in the list changes nothing, but the list is still saved.
        eqProfiles = eqProfiles.map { if (it.id == id) it.copy(bands = bands) else it }
        eqDirtyProfile = false; store.saveEqProfiles(eqProfiles)
    }

    // ── EQ profiles ─────────────────────────────────────────────────────────────

    fun saveEqAsNew(raw: String) {
        // At capacity (eight profiles) saving is a no-op; deleting frees a slot.
        if (eqProfiles.size >= 8) return
        // Snapshots the bands being heard: the local EQ first, then the room's, then a flat curve
        // when neither exists.
        val sourceBands = localEq?.bands ?: session?.eq?.bands ?: flatBands()
        val trimmed = raw.trim()
        val profile = EqProfile(
            id = UUID.randomUUID().toString(),
            name = if (trimmed.isEmpty()) autoEqName(eqProfiles) else trimmed,
            bands = sourceBands,
        )
        eqProfiles = eqProfiles + profile
        eqProfileId = profile.id
        eqDirtyProfile = false
        store.saveEqProfiles(eqProfiles)
    }

    fun deleteEqProfile(id: String) {
        // An unknown id leaves the list unchanged but still rewrites the store.
        eqProfiles = eqProfiles.filter { it.id != id }
        // Deleting the selected profile clears the selection and its dirty flag.
        if (eqProfileId == id) {
            eqProfileId = null
            eqDirtyProfile = false
        }
        store.saveEqProfiles(eqProfiles)
    }

    // Lowest unused "Room <N>" for n in 1..8, compared case-insensitively.
    // Falls back to a name from the count if every slot is taken; the count
    // cap makes that unreachable in practice.
    private fun autoEqName(existing: List<EqProfile>): String {
        val used = existing.map { it.name.lowercase() }.toSet()
        for (n in 1..8) {
            val candidate = "Room $n"
            if (candidate.lowercase() !in used) return candidate
        }
        return "Room ${existing.size + 1}"
    }

    // Apply an EQ change locally and share it with the room.
    fun setEq(preset: String? = null, listening: Boolean? = null) {
        applyLocal(preset, null, listening)
        pushEq(preset, null, listening)
    }

    // Local-only: write the EQ to the speaker's equalizer and visualiser; no network.
    private fun applyLocal(
        preset: String?,
        bands: List<EqBand>?,
        listening: Boolean?,
    ) {
        val base = localEq ?: session?.eq
        // Each null argument keeps the current value, and with no EQ at all it falls back to the
        // "flat" preset, not listening.
        val nextPreset = preset ?: base?.preset ?: "flat"
        // Explicit bands win; otherwise shape them from the preset's curve,
        // starting from the current bands.
        val nextBands = bands ?: curveBands(nextPreset, base?.bands)
        val nextListening = listening ?: base?.listening ?: false
        // The EQ is stamped with the current user's id, or null when signed out.
        val eq = RoomEq(nextPreset, nextBands, nextListening, user?.id)
        localEq = eq
        applyRoom(eq)
    }

    private fun applyRoom(eq: RoomEq?) {
        // Only a speaker with the EQ shown drives the native equalizer.
        if (eq != null && isSpeaker && showEq) {
            // The equalizer shapes the output only while the room listens through it (bypass
            // turns it off).
            room.apply(eq, listening = eq.listening, hasMic = hasMic())
        } else {
            room.stop()
            eqSpectrum = emptyList()
        }
    }

    // Share to the room after a short debounce: patch the session's EQ, then
    // mirror the echoed EQ locally and refresh the tone for the new session.
    private fun pushEq(preset: String?, bands: List<EqBand>?, listening: Boolean?) {
        val me = user ?: return
        val code = session?.inviteCode ?: return
        // The user and invite code are captured before the delay, so a push still targets the room
        // that was current when the change was made.
        eqJob?.cancel()
        eqJob = viewModelScope.launch {
            // Cancelling the previous job before this delay means a burst of changes sends only
            // the last one, 220 ms after it stops.
            delay(220)
            try {
                val next = api.setEq(
                    code = code,
                    userId = me.id,
                    preset = preset,
                    bands = bands,
                    listening = listening,
                )
                // The server's echoed EQ replaces the local one, so a change made while this
                // request is in flight can be overwritten.
                session = next
                localEq = next.eq
                toneFor(next)
            } catch (error: Exception) {
                notice = error.message ?: "Couldn't share the EQ."
            }
        }
    }

    // Back to the library without leaving the room.
    fun backLibrary() {
        stayLibrary = true
        screen = AppScreen.Library
    }

    // Scan for nearby streams; any failure clears the hint and the list.
    fun scanNearby() {
        viewModelScope.launch {
            // Errors from the permission check, the location request or the network all end in the
            // same empty state.
            runCatching { nearbyPass() }.onFailure { nearHint = null; nearby = emptyList() }
        }
    }

    private suspend fun nearbyPass() {
        if (!geo.hasPermission()) { nearHint = null; nearby = emptyList(); return }
        // No location fix is treated like a missing permission rather than as an error.
        val pin = geo.requestPin() ?: run { nearHint = null; nearby = emptyList(); return }
        val near = api.nearby(pin)
        val me = user?.id
        nearby = near.filter { it.host.id != me } // never show your own stream
        nearHint = nearCopy(nearby.size)
    }

    // Best-effort: send the current location pin for this stream.
    fun dropPin(code: String, userId: String) {
        viewModelScope.launch {
            // Without a location fix nothing is sent, and any send failure is swallowed.
            val pin = geo.requestPin() ?: return@launch
            runCatching {
                api.pin(code, userId, pin)
            }
        }
    }

    // Re-fetch the library and apply it only when what the screens show changed.
    // Single-flighted: a refresh already running is not restarted.
    fun refreshLibrary() {
        val me = user ?: return
        // Returns while an earlier refresh is still active; a finished or cancelled job lets a new
        // one start.
        libraryRefresh?.takeIf { it.isActive }?.let { return }
        libraryRefresh = viewModelScope.launch {
            runCatching {
                val fresh = api.library(me.id)
                // Skipping an unchanged load avoids reassigning user and catalog, so screens that
                // watch them see no spurious update.
                if (!sameLoad(catalog, fresh)) {
                    user = fresh.user
                    catalog = fresh
                }
            }
        }
    }

    // Compare what the library screens render, not the whole Library: the
    // workflow's update stamp and the taste track count.
    private fun sameLoad(prev: Library?, next: Library): Boolean {
        // With no previous catalog the first load always counts as changed.
        if (prev == null) return false
        if (prev.workflow?.updatedAt != next.workflow?.updatedAt) return false
        // Two missing taste entries compare equal, as do two missing workflows on the stamp check.
        return prev.taste?.tracks == next.taste?.tracks
    }

    fun closeInvite() {
        inviteOpen = false
    }

    private suspend fun loadCatalog(userId: String): Library = Profile.time("service", "loadCatalog") {
        val library = api.library(userId)
        // An empty catalog with no open workflow starts a background refresh; the catalog fetched
        // now is still returned as is.
        if ((library.taste?.tracks ?: 0) == 0 && library.workflow?.open != true) {
            viewModelScope.launch { refreshCatalog(userId) }
        }
        library
    }

    fun syncLibrary() { val me = user ?: return; viewModelScope.launch { refreshCatalog(me.id) } }

    private suspend fun refreshCatalog(userId: String) {
        // Skips the sync while a workflow is open, so a running import is not restarted.
        if (catalog?.workflow?.open == true) return
        try {
            Profile.time("service", "refreshCatalog") {
                api.syncLibrary(userId)
                val library = api.library(userId)
                user = library.user
                catalog = library
            }
        } catch (e: Exception) {
            // Failures become a notice, and user and catalog keep their previous values.
            notice = e.message ?: "Library is busy. Wait a minute."
        }
    }

    private fun transport(action: String): Boolean =
        action == "start" || action == "play" || action == "resume" || action == "pause" || action == "skip" || action == "now"

    private fun toneFor(next: SessionView) {
        playIfSpeaker(next)
        applyRoom(localEq ?: next.eq)
    }

    private fun playIfSpeaker(next: SessionView) {
        val jam = next.jam ?: return
        val song = jam.now ?: return
        if (!jam.playing || !isSpeaker) return
        val linked = linkedProviders(user, catalog)
        // With Spotify linked and a playable song, the phone does not play it.
        if (linked.contains("spotify") && song.playable) return
        playOnPhone(getApplication<Application>(), song.id, song.uri, song.title, song.artist, linked)
    }

    private suspend fun loadProviders() {
        runCatching { providers = api.providers() }
    }

    private suspend fun followInvite(userId: String) {
        val code = pendingCode ?: return
        try {
            val current = api.join(code, userId)
            stayLibrary = false
            onReady(current)
        } catch (_: Exception) {
            screen = AppScreen.Join
        }
    }

    private suspend fun restoreSession(userId: String) {
        if (screen == AppScreen.Mix) return
        val code = store.sessionCode() ?: return
        try {
            val current = api.session(code)
            session = current
            // With stayLibrary set, an active session is only watched and the screen stays where
            // it is.
            if (stayLibrary) {
                if (current.status == "READY" || current.status == "MIXING") watchSession(current.inviteCode)
                return
            }
            when {
                current.status == "READY" || current.status == "MIXING" -> onReady(current)
                current.host.id == userId -> screen = AppScreen.Library
                else -> Unit
            }
        } catch (_: Exception) {
            // A session that can no longer be fetched is dropped from the store, so the next
            // launch does not retry it.
            store.saveSession(null)
        }
    }

    private fun watchSession(code: String) {
        // Cancels any previous socket and poll loop first, so switching codes never leaves two
        // watchers refreshing into the same session.
        stopWatch()
        liveSocket = api.liveSocket(code) { refreshSession(code) }
        // Poll faster while the session is mixing.
        pollJob = viewModelScope.launch {
            while (true) {
                // Polls every 700 ms while the status is MIXING and every 2500 ms otherwise, on
                // top of the socket's own refresh callbacks.
                delay(if (session?.status == "MIXING") 700L else 2500L)
                refreshSession(code)
            }
        }
    }

    private fun refreshSession(code: String) {
        viewModelScope.launch {
            runCatching {
                val current = api.session(code)
                session = current
                settleHold(current)
                // While an eqJob is active, the local EQ is kept and a refresh never overwrites it
                // with the server's value.
                if (eqJob?.isActive != true) {
                    localEq = current.eq
                    toneFor(current)
                }
                // Only READY moves to onReady here, and not while already on Mix or while the user
                // chose to stay in the library.
                if (current.status == "READY" && screen != AppScreen.Mix && !stayLibrary) onReady(current)
            }
        }
    }

    private fun stopWatch() {
        liveSocket?.cancel()
        liveSocket = null
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        stopWatch()
        room.stop()
        super.onCleared()
    }
}
