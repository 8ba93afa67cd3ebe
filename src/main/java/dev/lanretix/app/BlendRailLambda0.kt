package dev.lanretix.app

import androidx.compose.runtime.Composer

// Re-runs the blend rail content with the captured arguments.
class BlendRailLambda0(
    private val songs: List<Track>,
    private val topList: List<StreamStat>,
    private val onPlay: (Track) -> Unit,
    private val queued: (Track) -> Boolean,
    private val onToggle: (Track) -> Unit,
    private val onPlayNow: (Track) -> Unit,
    private val ready: Boolean,
    private val playingNow: Boolean,
    private val visibleCount: Int,
    private val total: Int
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * Passes the composer and changed-flags straight through, so each recomposition draws the rail
     * from the same captured songs, callbacks and counts.
     */
    override operator fun invoke(p1: Composer, p2: Int) = blendRailContent(songs, topList, onPlay, queued, onToggle, onPlayNow, ready, playingNow, visibleCount, total, p1, p2)
}
