package dev.lanretix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.WebSocket

// ── App top-level state ──────────────────────────────────────────────────────

class AppModel(app: Application) : AndroidViewModel(app) {
    private val host = app as LanreTixApp
    private val api = host.api
    private val store = host.store
    private val geo = Geo(app)
    private val room = NativeEq()
    private val jamLock = Mutex()

    private var enterId: String? = null
    private var eqJob: Job? = null
    private var holdConnect = false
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
    private var diveJob: kotlinx.coroutines.Job? = null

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

    private var pollJob: kotlinx.coroutines.Job? = null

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
        codeFromUrl(url)?.let { pendingCode = it }
        connectedFromUrl(url)?.let { enterUser(it) }
        authErrorFromUrl(url)?.let { notice = it }
    }
}
