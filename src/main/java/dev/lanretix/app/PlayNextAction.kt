package dev.lanretix.app

// Play-next callback for one song row in the dive list.
internal class PlayNextAction(model: AppModel, track: Track) : () -> Unit by {
    /**
     * Plays by the track's id, not its position in the list.
     */
    model.playNext(track.id)
}
