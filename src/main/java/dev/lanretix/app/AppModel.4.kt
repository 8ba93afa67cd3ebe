package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(app: Application) : AndroidViewModel(app) {
    // What the user just asked for, and when, so the server's echo doesn't flip
    // the button straight back.
    private var jamWant: String? = null
    private var jamAt: Long = 0
    private var wokePlayer = false
    private var pauseRetry = 0
    private var phoneWake = false

    private val store: Store
    private val api: Api
    private val room: NativeEq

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
    val isJoelle get() = firstWord(user?.displayName).equals("Marisol", true)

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

}
