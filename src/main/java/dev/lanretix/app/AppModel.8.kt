package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

// This file is part 7 of 8 of the AppModel class. It covers the shared EQ: saving and deleting
// EQ profiles, applying and pushing the local EQ, and the nearby-streams scan and library refresh.
// The listed members below are declared in the other parts and used here:
//   var screen / fun setScreen(screen: AppScreen)
//   var user: User?
//   var catalog: Library?
//   var session: SessionView?
//   fun setNotice(s: String)
//   fun setInviteOpen(z: Boolean)
//   var nearby: List<NearbyStream>
//   fun setNearHint(s: String?)
//   var localEq: RoomEq?
//   var eqProfiles: List<EqProfile>
//   var eqProfileId: String?
//   fun setEqDirtyProfile(z: Boolean)
//   fun setEqSpectrum(list: List<Float>)
//   fun isSpeaker(): Boolean
//   val showEq: Boolean
//   fun hasMic(): Boolean
//   fun toneFor(next: SessionView)
class AppModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    private val room = NativeEq()
    private val store = Store(application)
    private val geo = Geo(application)

    private var eqJob: Job? = null
    private var libraryRefresh: Job? = null
    private var stayLibrary = false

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
        setEqDirtyProfile(false)
        store.saveEqProfiles(eqProfiles)
    }

    fun deleteEqProfile(id: String) {
        // An unknown id leaves the list unchanged but still rewrites the store.
        eqProfiles = eqProfiles.filter { it.id != id }
        // Deleting the selected profile clears the selection and its dirty flag.
        if (eqProfileId == id) {
            eqProfileId = null
            setEqDirtyProfile(false)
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

    private fun applyRoom(eq: RoomEq) {
        // Only a speaker with the EQ shown drives the native equalizer.
        if (isSpeaker() && showEq) {
            // The native equalizer always runs in listening mode here, whatever the EQ's own
            // listening flag says.
            room.apply(eq, listening = true, hasMic = hasMic())
        } else {
            room.stop()
            setEqSpectrum(emptyList())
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
                setNotice(error.message ?: "Couldn't share the EQ.")
            }
        }
    }

    // Back to the library without leaving the room.
    fun backLibrary() {
        stayLibrary = true
        setScreen(AppScreen.Library)
    }

    // Scan for nearby streams; any failure clears the hint and the list.
    fun scanNearby() {
        viewModelScope.launch {
            // Errors from the permission check, the location request or the network all end in the
            // same empty state.
            runCatching { nearbyPass() }.onFailure { setNearHint(null); nearby = emptyList() }
        }
    }

    private suspend fun nearbyPass() {
        if (!geo.hasPermission()) { setNearHint(null); nearby = emptyList(); return }
        // No location fix is treated like a missing permission rather than as an error.
        val pin = geo.requestPin() ?: run { setNearHint(null); nearby = emptyList(); return }
        val near = api.nearby(pin)
        val me = user?.id
        nearby = near.filter { it.host.id != me } // never show your own stream
        setNearHint(nearCopy(nearby.size))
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
        setInviteOpen(false)
    }

}
