/*
 * Builds the app's top-level layout from an AppModel. While the model is booting it shows a
 * splash; otherwise it shows the screen chosen by model.screen. It then stacks whichever sheets
 * the model marks as open on top. Each sheet is driven by a flag or nullable field on the model,
 * and its dismiss callback clears that state so the next recomposition drops it. Some sheets are
 * wrapped in a full-width dialog.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun AppRoot(model: AppModel, onConnect: (String) -> Unit, onPlay: (Track) -> Unit) {
    Profiled("AppRoot") {
    Box(
        Modifier.fillMaxSize().background(Cs.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Booting takes precedence, so no screen from model.screen renders until it clears.
        if (model.booting) {
            SplashView(model.bootLine)
        } else {
            when (model.screen) {
                AppScreen.Connect -> ConnectScreen(
                    model.providers, model.notice, linkedProviders(model.user, model.catalog), onConnect,
                    { model.finishConnect() },
                )
                AppScreen.Library -> LibraryScreen(model)
                AppScreen.Join -> JoinScreen(model)
                AppScreen.Mix -> MixScreen(model)
            }
        }

        // Sheets are drawn after the screen content and checked independently, so several can be
        // shown at once.
        model.dive?.let { row -> DiveSheet(model, row) { model.tapPlay(it) } }
        if (model.helpOpen) HelpSheet(model)
        if (model.linkOpen) LinkSheet(model, onConnect)
        if (model.inviteOpen) Overlay(model::closeInvite) { InviteSheet(model) }
        if (model.queueOpen) Overlay({ model.queueOpen = false }) { QueueSheet(model) }
        if (model.addOpen) Overlay(model::closeAdd) { AddSongsSheet(model) }
        if (model.speakerOpen) SpeakerSheet(model)
        // A non-null note opens the save sheet, and dismissing it sets the note back to null.
        model.saveNote?.let { note -> Overlay({ model.saveNote = null }) { SaveSheet(model, note) } }
        model.blend?.let { blend ->
            Overlay({ model.closeBlend() }) {
                // The queued ids are recomputed from the current session's jam on each
                // recomposition, and the session may be null.
                PlaylistSheet(
                    playlist = blend,
                    queued = queuedIds(model.session?.jam),
                    onClose = { model.closeBlend() },
                    onAddAll = { model.addTracks(songsOf(blend)) },
                    onPlayNext = { model.playNext(it.id) },
                    onPlayNow = { model.playNow(it.id) },
                    onRemove = { model.removeTrack(it.id) },
                    canQueue = model.canQueue,
                )
            }
        }
    }
    }
}

/** Shows [body] in a dialog that is not limited to the platform's default width. */
@Composable
private fun Overlay(onDismiss: () -> Unit, body: @Composable () -> Unit) {
    // A back press or an outside tap only calls onDismiss. The dialog stays shown until the
    // caller's state stops composing it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) { body() }
}
