package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part of the AppModel class holds the invite-code actions (rename, cover upload),
// the queue actions (play next, move, jam), and the logic that wakes playback, settles holds and retries pauses.
// Members used here but declared in other parts of the class:
//   val user: User?
//   val catalog: Library?
//   var session: SessionView?
//   var notice: String?
//   var holdPlaying: Boolean?
//   fun setBusy(z: Boolean)
//   private fun transport(action: String): Boolean
//   private fun toneFor(next: SessionView)
class AppModel(application: Application) : AndroidViewModel(application) {

    private var pauseRetry = 0
    private var phoneWake = false
    private var wokePlayer = false
    private val api = Api()
    private val jamLock = Mutex()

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
                if (transport) setBusy(true)
                try {
                    val next = api.jam(code, me.id, action, trackId, toIndex, trackIds, deviceId)
                    session = next
                    // Settle the hold before sounding the tone or waking, since settleHold may
                    // enqueue a corrective pause.
                    settleHold(next)
                    toneFor(next)
                    wakeIfNeeded(action, next)
                } catch (e: Exception) {
                    val message = e.message ?: "Couldn't update the queue."
                    // Messages consumed by playNoise are not also shown as a notice.
                    if (!playNoise(message)) notice = message
                }
                // Outside the try, so the busy flag is cleared on both success and failure.
                if (transport) setBusy(false)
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

    /** Putting the phone on the stage wakes it, then aims the stage at the phone. */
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
            jam("device", deviceId = "phone")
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

}
