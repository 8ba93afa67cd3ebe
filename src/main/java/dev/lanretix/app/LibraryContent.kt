/*
 * Builds the library screen as one vertical column: invite and notice banners, the session dock,
 * seshes and nearby rails, the library cloud, and a mini player only while the jam has a current
 * track. It syncs the library once on entry and restarts the refresh poll when the workflow status
 * changes.
 */
package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LibraryContent(
    model: AppModel,
    rows: List<ShadeRow>,
    sorts: List<ShadeRow>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        model.pendingCode?.let {
            Banner("Invite ${model.pendingCode} is waiting.")
        }
        model.notice
            ?.takeUnless(::playNoise)
            ?.let { Banner(it, error = true) }
        model.session?.let { session -> JamDock(session, model) }
        SeshesRail(model)

        NearbyBlock(
            rows = model.nearby,
            hint = model.nearHint,
            onJoin = model::openJoin,
        )

        // The weight gives the cloud all leftover height, so the mini player stays pinned below
        // it.
        LibraryCloud(model, rows, sorts, Modifier.weight(1f))

        model.session?.jam
            ?.takeIf { it.now != null }
            ?.let { jam ->
                MiniPlayer(
                    jam = jam,
                    playing = model.livePlaying,
                    busy = model.busy,
                    onOpen = model::openJam,
                    onPlay = model::playJam,
                    onPause = model::pauseJam,
                    onSkip = { model.jam("skip") },
                )
            }
    }
    LaunchedEffect(Unit) {
        model.syncLibrary()
    }
    val workflowStatus = model.catalog?.workflow?.status
    // Keyed on the status, so a change such as to paused cancels the running poll and restarts it
    // at the new interval.
    LaunchedEffect(workflowStatus) {
        refreshLibraryWhileOpen(model)
    }
}
