package dev.lanretix.app

// Remove callback for one song row in the dive list.
internal class RemoveTrackAction(model: AppModel, track: Track) : () -> Unit by {
    /**
     * Removes by the track's id, so the row's index does not matter.
     */
    model.removeTrack(track.id)
}
