package dev.lanretix.app

import kotlinx.coroutines.delay

// Keeps refreshing the library while its workflow is open, polling less often when paused.
suspend fun refreshLibraryWhileOpen(model: AppModel) {
    while (true) {
        // Reread every pass so the loop ends once the workflow closes or the catalog goes away.
        if (model.catalog?.workflow?.open != true) return
        // Paused waits 20 seconds between refreshes, anything else 3 seconds.
        val delayMs = if (model.catalog?.workflow?.status == "paused") 20_000L else 3_000L
        delay(delayMs)
        model.refreshLibrary()
    }
}
