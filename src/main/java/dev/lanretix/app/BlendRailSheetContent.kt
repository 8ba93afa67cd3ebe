/*
 * Turns an opened playlist and its callbacks into a composable sheet body, building the close and
 * add-all handlers that PlaylistSheet receives.
 */
package dev.lanretix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Sheet for an opened playlist; closing it clears the open playlist.
class BlendRailSheetContent(
    private val playlist: SharedPlaylist,
    private val queued: List<String>,
    private val onAddPlaylist: (List<Track>) -> Unit,
    private val onPlayNext: (Track) -> Unit,
    private val onPlayNow: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val canQueue: Boolean,
    private val openState: MutableState<SharedPlaylist?>
) : @Composable () -> Unit {
    @Composable override operator fun invoke() {
        // Remembered without keys, so the first lambda is kept across recompositions; setting the
        // state to null closes the sheet.
        val onClose = remember { {
                openState.value = null
            }
         }
        // Keyed on the playlist and callback, so a change rebuilds the lambda rather than adding a
        // stale playlist's songs.
        val onAddAll = remember(playlist, onAddPlaylist) { {
                onAddPlaylist(songsOf(playlist))
            }
         }
        PlaylistSheet(playlist, queued, onClose, onAddAll, onPlayNext, onPlayNow, onRemove, canQueue)
    }
}
