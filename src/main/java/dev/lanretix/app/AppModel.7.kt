package dev.lanretix.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private var stayLibrary = false

    private val api = Api { user?.accessToken }
    private val store = Store(application)

    // Room EQ engine shaping this phone's playback.
    private val room = NativeEq()

    // Pages through every family of the vibe except the vibe itself, de-duplicating
    // tracks by id and stopping once 24 tracks are collected.
    private suspend fun mergeVibe(userId: String, id: String, query: String, offset: Int): TrackPage {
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
        // An empty first page falls back to the row's own tracks.
        if (page.tracks.isEmpty() && !more && row.tracks.isNotEmpty()) {
            divePage = row.tracks
            diveTotal = maxOf(page.total, row.songs)
        } else {
            // A "more" page appends to what is shown; any other page replaces it.
            divePage = if (more) divePage + page.tracks else page.tracks
            // A zero total from the server falls back to the row's song count.
            diveTotal = page.total.takeIf { it > 0 } ?: row.songs
        }
        setDiveOffset(offset)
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

    // Drops the sesh on the server, then clears it locally and returns to the library.
    fun dropSesh() {
        val me = user ?: return
        val code = session?.inviteCode ?: return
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
        val now = session?.jam?.now ?: run { setLyrics(null); return }
        viewModelScope.launch {
            val l = runCatching {
                // Prefers the matched track's duration, in whole milliseconds, over the jam's own
                // duration.
                api.lyrics(now.title, now.artist, now.match?.album, now.match?.durationMs?.toInt() ?: session?.jam?.durationMs)
            }.getOrNull()
            setLyrics(l)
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
        // exists.
        val bands = (localEq ?: session?.eq)?.bands ?: flatBands()
        val next = bands.map { b ->
            if (b.id != id) return@map b
            val bandHz = hz ?: b.hz
            // Only the band with the given id changes; its label follows the new frequency.
            b.copy(label = "${EqMath.hzLabel(bandHz)} Hz", hz = bandHz, gain = gain ?: b.gain, q = q ?: b.q)
        }
        if (eqProfileId != null) setEqDirtyProfile(true)
        applyLocal("custom", next, null)
        pushEq("custom", next, null)
    }

    // Selects a saved profile and applies its curve as the custom preset, without saving.
    fun applyEqProfile(id: String) {
        val p = eqProfiles.firstOrNull { it.id == id } ?: return
        eqProfileId = id
        // A freshly applied profile matches its saved bands, so it is not dirty.
        setEqDirtyProfile(false)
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
        setEqDirtyProfile(false); store.saveEqProfiles(eqProfiles)
    }

}
