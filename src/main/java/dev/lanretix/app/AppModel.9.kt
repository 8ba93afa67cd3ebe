package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class AppModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val store = Store(application)
    private val room = NativeEq()

    private var pollJob: Job? = null
    private var liveSocket: WebSocket? = null
    private var eqJob: Job? = null
    private var stayLibrary = false

    private suspend fun loadCatalog(userId: String): Library = Profile.time("service", "loadCatalog") {
        val catalog = api.library(userId)
        // An empty catalog with no open workflow starts a background refresh; the catalog fetched
        // now is still returned as is.
        if ((catalog.taste?.tracks ?: 0) == 0 && catalog.workflow?.open != true) {
            viewModelScope.launch { refreshCatalog(userId) }
        }
        catalog
    }

    private suspend fun refreshCatalog(userId: String) {
        val current = catalog
        // Skips the sync while a workflow is open, so a running import is not restarted.
        if (current?.workflow?.open == true) return
        try {
            Profile.time("service", "refreshCatalog") {
                api.syncLibrary(userId)
                val library = api.library(userId)
                user = library.user
                catalog = library
            }
        } catch (e: Exception) {
            // Failures become a notice, and user and catalog keep their previous values.
            setNotice(e.message ?: "Library is busy. Wait a minute.")
        }
    }

    private fun moved(action: String): Boolean =
        action == "start" || action == "play" || action == "resume" || action == "pause" || action == "skip" || action == "now"

    private fun sync(next: SessionView) {
        speaker(next)
        val eq = localEq
        when {
            eq != null -> applyRoom(eq)
            else -> applyRoom(next.eq)
        }
    }

    private fun speaker(next: SessionView) {
        val jam = next.jam ?: return
        val song = jam.now ?: return
        if (!jam.playing || !isSpeaker()) return
        val linked = linkedProviders(user, catalog)
        // With Spotify linked and a playable song, the phone does not play it.
        if (linked.contains("spotify") && song.playable) return
        playOnPhone(getApplication<Application>(), song.id, song.uri, song.title, song.artist, linked)
    }

    private suspend fun loadProviders() {
        runCatching { setProviders(api.providers()) }
    }

    private suspend fun followInvite(userId: String) {
        val code = pendingCode ?: return
        try {
            stayLibrary = false
            val current = api.join(code, userId)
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
                    sync(current)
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
