package dev.lanretix.app

import android.Manifest
import android.net.Uri
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/** The Android app shell. All state lives in [AppModel]; the Activity stays
 *  limited to platform glue — the permission launcher, the Custom Tab for
 *  auth, the Intent bridge, and the NFC host. */
class MainActivity : ComponentActivity() {

    private val model: AppModel by viewModels()
    private lateinit var nfc: NfcHost

    /** Gates the one-shot nearby-neighbor prompt (fires after the library
     *  shows). Set once the location permission has been requested. */
    private var askedHere = false
    /** Gate against re-processing the same deep link (e.g. the same intent
     *  seen again in onResume). */
    private var lastLink: String? = null

    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { model.scanNearby() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before handleIntent, which calls nfc.onIntent on a cold-start intent.
        nfc = NfcHost(this)
        nfc.setOnCode { model.join(it) }
        model.boot()
        // A deep link that cold-started us.
        handleIntent(intent)

        setContent {
            Surface(modifier = Modifier.fillMaxSize().background(Cs.bg), color = Cs.bg) {
                // Keep NFC in sync with the invite sheet.
                LaunchedEffect(model.screen, model.inviteOpen) { syncNfc() }

                // Nearby-neighbor discovery. Ask once, right after the library
                // shows. While on the library, scan periodically so neighbors
                // going in/out of range update live.
                LaunchedEffect(model.screen) {
                    if (model.screen == AppScreen.Library) {
                        // Waits 2.5 s so the permission prompt appears after the library has shown
                        // rather than over the transition.
                        delay(2500)
                        askHere()
                    }
                    // The loop re-reads model.screen after each delay and ends once the screen
                    // leaves Library; a screen change also cancels this effect and restarts it.
                    while (model.screen == AppScreen.Library) {
                        delay(8000)
                        model.scanNearby()
                    }
                }
                AppRoot(
                    model = model,
                    onConnect = { name -> model.startAuth(name) { url -> openAuth(url) } },
                    onPlay = { track -> model.playSong(track) },
                )
            }
        }
    }

    /** A new intent (e.g. a deep link) delivered to the running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent() so the onResume that follows sees this intent, not the launch one.
        setIntent(intent)
        handleIntent(intent)
        // NFC sees the intent twice here, once inside handleIntent and once directly.
        nfc.onIntent(intent) // an NFC tap that woke the activity
    }

    override fun onResume() {
        super.onResume()
        nfc.enable()
        // A deep link may reach an already-running activity via onResume
        // rather than onNewIntent; handleIntent skips links already handled.
        handleIntent(intent)
    }

    override fun onPause() {
        // Disabled before super.onPause, mirroring enable after super.onResume.
        nfc.disable()
        super.onPause()
    }

    /** Route any deep link in the launch/new intent to the model, then let the
     *  NFC host see the intent. */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // A deep link must only ever be handled ONCE. onResume re-runs with the
        // same intent, so compare the data URI string rather than the Intent.
        val link = intent.data?.toString()
        // lastLink is compared by string, so the same URI arriving in a fresh Intent is still
        // skipped until a new sign-in (openAuth) clears it; a different link replaces it.
        if (link != null && link != lastLink) {
            lastLink = link
            model.onDeepLink(link)
            // Forget the link so no later re-delivery can re-run it.
            forgetLink(intent)
        }
        nfc.onIntent(intent)
    }

    private fun forgetLink(intent: Intent) {
        intent.data = null
        // The Activity's stored intent is replaced by a data-less copy, so a later onResume finds
        // no link and cannot re-run it even if lastLink changes.
        setIntent(Intent(intent).apply { data = null })
    }

    /** Request location consent (only once). */
    private fun askHere() {
        if (askedHere) return
        // Set before launching, so a repeated call while the dialog is still open cannot request
        // twice.
        askedHere = true
        askLocation.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    }

    /** Open the auth page in a Custom Tab. */
    private fun openAuth(url: String) {
        // The sign-in's return link may read like the last one (same user): let it through.
        lastLink = null
        val tab = CustomTabsIntent.Builder().build()
        tab.launchUrl(this, Uri.parse(url))
    }

    /** While the invite sheet is open, offer the invite link over NFC;
     *  otherwise listen for a tapped code. */
    private fun syncNfc() {
        // A null invite URL is passed through when no session exists.
        if (model.inviteOpen) nfc.offer(model.session?.inviteUrl) else nfc.listen()
    }
}
