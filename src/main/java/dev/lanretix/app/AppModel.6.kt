package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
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

    /// Open a shade row and load its first page.
    fun openDive(row: ShadeRow) {
        closeBlend()
        diveJob?.cancel()
        dive = row
        diveQuery = ""
        // Show the row's own tracks at once; the load below replaces them.
        divePage = row.tracks; diveTotal = row.songs; diveOffset = 0
        loadDivePage(0, more = false)
    }

    /// First page of library tracks matching the query; empty when too short or on failure.
    suspend fun findSongs(query: String): List<Track> {
        val q = query.trim()
        val userId = user?.id ?: return emptyList()
        if (q.length < 2) return emptyList()
        return try {
            api.libraryTracks(userId, null, q, 0).tracks
        } catch (_: Throwable) { emptyList() }
    }

    /// Open the Search shade (empty until you type).
    fun openSearch() {
        closeBlend()
        diveJob?.cancel()
        dive = searchRow(catalog)
        diveQuery = ""; divePage = emptyList(); diveTotal = 0; diveOffset = 0; diveBusy = false
    }

    /// Open a shared playlist.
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
     * The next offset follows the last loaded track, e.g. offset 20 with 20 tracks asks from 40.
     */
    fun nextDivePage() { loadDivePage(diveOffset + divePage.size, more = true) }

    /**
     * More pages exist while the loaded range stops short of the total, e.g. offset 40 + 20 tracks
     * < 75.
     */
    fun canPageDive(): Boolean = divePage.isNotEmpty() && diveOffset + divePage.size < diveTotal

    private var diveJob: Job? = null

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

}
