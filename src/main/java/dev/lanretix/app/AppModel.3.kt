package dev.lanretix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppModel(
    application: Application,
    private val api: Api,
    private val store: Store,
) : AndroidViewModel(application) {
    private var enterId: String? = null
    private var holdConnect: Boolean = false
    private var stayLibrary: Boolean = false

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
        open(api.startUrl(name, userId = user?.id))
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
        // Uses six's result when it gives one, else falls back to the trimmed, upper-cased input.
        val clean = six(code) ?: code.trim().uppercase()
        viewModelScope.launch {
            busy = true
            notice = null
            try {
                // Cleared before the call so onReady moves to Mix for an explicit join even after
                // landLibrary set it.
                stayLibrary = false
                onReady(api.join(clean, self.id))
            } catch (_: Exception) {
                notice = "Couldn’t join."
            }
            busy = false
        }
    }

    fun onReady(next: SessionView) {
        session = next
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
}
