/*
 * Checks, with no UI, the pure functions that decide which songs a sesh lists and how it labels
 * them. Two fixture builders make tracks with a chosen inclusion and list of sources, and sessions
 * with an optional mix plus vibe playlists. The first vibe playlist is unnamed, and the later ones
 * are named Vibe 1, Vibe 2 and so on. Each test then compares whole result lists or strings, so
 * order and duplicates matter.
 */
package dev.lanretix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules Mix, Add songs and the breakdown rest on: the landing and "theirs" lists, who/count lines, the hunt's naming. */
class MixRulesTest {
    private val ana = User("ana", "Ana Ruiz", "Spotify")
    private val marcus = User("marcus", "Marcus Lee", "YouTube")
    /**
     * Builds a track titled "T"+id by artist "A"+id, with one source per given user, all sharing
     * playlist id "p" and the playlist name list.
     */
    private fun song(id: String, inclusion: String, vararg by: User, list: String = "List") =
        CollaborationTrack(id, "T$id", "A$id", inclusion = inclusion, sources = by.map { TrackSource(it.id, it.displayName, "p", list) })
    private val both = song("b", "BOTH_SELECTED", ana, marcus)
    private val hers = song("h", "HOST_ONLY", ana)
    private val his = song("g", "GUEST_ONLY", marcus)
    private val his2 = song("g2", "GUEST_ONLY", marcus)
    /**
     * A null mix leaves the session with no mix. Vibe index 0 gets a null name, and index i gets
     * "Vibe i".
     */
    private fun sesh(mix: List<CollaborationTrack>?, vararg vibes: List<CollaborationTrack>, title: String? = null, cover: String? = null) =
        SessionView("s", "CODE", "u", "READY", ana, marcus, title, cover, mix?.let { SharedPlaylist(items = it) },
            Collaboration(vibes.mapIndexed { i, v -> SharedPlaylist("v$i", if (i == 0) null else "Vibe $i", items = v) }))

    @Test
    fun landingListsTheMixThenTheVibesEachSongOnce() {
        val s = sesh(listOf(hers, both), listOf(both.copy(inclusion = "HOST_ONLY"), his), listOf(hers, his2))
        // The mix comes first (hers, both). The copy of both with another inclusion is left out
        // because both already landed. Then his from vibe 1. Vibe 2 adds only his2, since hers is
        // already listed.
        assertEquals(listOf(hers, both, his, his2), landingSongs(s))
        // While mixing there is no mix yet: the vibes alone land.
        assertEquals(listOf(both, his), landingSongs(sesh(null, listOf(both, his, both))))
        assertTrue(landingSongs(null).isEmpty())
    }

    @Test
    fun theirsHoldsWhatTheOtherSideBroughtOrBothSaved() {
        val s = sesh(listOf(both, hers, his), listOf(his2))
        // From the host's side: both, plus the guest-only g and g2, with hers left out. From the
        // guest's side: both and hers.
        assertEquals(listOf("b", "g", "g2"), theirTracks(s, ana.id).map { it.id })
        assertEquals(listOf("b", "h"), theirTracks(s, marcus.id).map { it.id })
        // A song marked as ours still counts when the other person is among its sources; a copy
        // that fails the check doesn't hide a later one that passes.
        val brought = song("x", "HOST_ONLY", ana, marcus)
        val later = sesh(listOf(hers), listOf(brought, hers.copy(inclusion = "GUEST_ONLY")))
        assertEquals(listOf("x", "h"), theirTracks(later, ana.id).map { it.id })
        assertTrue(theirTracks(null, ana.id).isEmpty())
    }

    @Test
    fun breakdownCountsAndFiltersFromTheViewersSide() {
        val all = listOf(both, hers, his, his2)
        // Host view: Both 1 (b), You 1 (h), the guest 2 (g, g2). Guest view: You 2 (g, g2) and the
        // host 1 (h).
        assertEquals("Both 1 · You 1 · Marcus Lee 2", countLine(all, true, "Marcus Lee"))
        assertEquals("Both 1 · You 2 · Ana Ruiz 1", countLine(all, false, "Ana Ruiz"))
        val lists = listOf(SharedPlaylist(items = listOf(both, his)), SharedPlaylist(name = "Late", items = listOf(hers, his2)))
        fun rows(filter: String, host: Boolean) = vibeGroups(lists, filter, host).map { g -> g.name to g.rows.map { it.id } }
        // For the host, "me" keeps host-only songs: the first list has none and drops out whole,
        // leaving Late with h. The unnamed list appears as "Vibe".
        assertEquals(listOf("Late" to listOf("h")), rows("me", true))
        assertEquals(listOf("Vibe" to listOf("g"), "Late" to listOf("g2")), rows("me", false))
        assertEquals(listOf("Vibe" to listOf("b")), rows("both", false))
        assertEquals(listOf("Vibe" to listOf("b", "g"), "Late" to listOf("h", "g2")), rows("all", true))
    }

    @Test
    fun fromLineNamesTheFirstPlaylistSourceElseTheSide() {
        val unnamed = TrackSource("ana", "Ana Ruiz")
        val late = TrackSource("marcus", "Marcus Lee", "p", "Late Bus")
        // The first source has no playlist name, so the line names the second source's owner and
        // playlist.
        assertEquals("from Marcus Lee's Late Bus", fromLine(both.copy(sources = listOf(unnamed, late))))
        assertEquals("from them's Focus", fromLine(hers.copy(sources = listOf(TrackSource(playlistName = "Focus")))))
        // With no source naming a playlist, the line falls back to the side the inclusion marks.
        assertEquals(listOf("Both of you", "Only the host", "Only the guest"), listOf(both, hers, his).map { fromLine(it.copy(sources = listOf(unnamed))) })
    }

    @Test
    fun theHuntCountsAMixNamedOnlyPastTheDefaultTitles() {
        // Titles shaped like the default names don't count as named.
        listOf("Ana × Joelle", "Ana's sesh", "Ana & Marcus", "Ana's collab").forEach { assertFalse(it, mixNamed(sesh(null, title = it))) }
        assertTrue(mixNamed(sesh(null, title = "Night Drive · Ana + Marcus")))
        // A cover alone is enough, even with a default-looking title.
        assertTrue(mixNamed(sesh(null, title = "Ana × Joelle", cover = "http://x/c.jpg")))
    }
}
