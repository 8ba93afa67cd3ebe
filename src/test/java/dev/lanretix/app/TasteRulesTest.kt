package dev.lanretix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The taste views (Taste.kt) and the dive's paging rules (AppModel). */
@RunWith(AndroidJUnit4::class)
class TasteRulesTest {
    @get:Rule val app = App()
    
    private fun t(id: String) = Track(id, id, "a")
    /**
     * Every axis row gets six covers, so the phone copy's cut to four shows.
     */
    private fun ax(id: String, songs: Int, share: Double, vararg tracks: Track) =
        AxisShare(id, id, songs, share, covers = List(6) { "$id$it" }, tracks = tracks.toList())
    private fun fit(id: String, songs: Int, share: Double, vararg tracks: Track) = ArchetypeFit(id, id, songs = songs, share = share, tracks = tracks.toList())
    private fun lib(taste: TasteProfile) = Library(User("u", "U", "Spotify"), taste = taste)
    private fun row(id: String, vararg tracks: Track) = ShadeRow(id, id, tracks.size, 0.0, emptyList(), tracks.toList())

    @Test
    fun cloudIsMoodInstrumentAndVibesAndSortIsGenreAndEraRankedByShare() {
        // The cloud drops "empty" for its zero songs despite the top share, and never shows
        // "low-signal". Calm and night tie at 0.3 with calm first. Of the twelve rows left, only
        // ten are kept, so m8 and m9 fall off.
        val taste = TasteProfile(
            mood = listOf(ax("calm", 3, 0.3), ax("empty", 0, 0.9)) + (1..9).map { ax("m$it", 1, 0.01) },
            instrument = listOf(ax("piano", 2, 0.2)),
            archetypes = listOf(fit("low-signal", 5, 0.5), fit("night", 3, 0.3)),
            genre = listOf(ax("pop", 4, 0.4)), era = listOf(ax("2010s", 6, 0.6)),
        )
        val cloud = cloudRows(lib(taste))
        assertEquals(listOf("calm", "night", "piano", "m1", "m2", "m3", "m4", "m5", "m6", "m7"), cloud.map { it.id })
        assertEquals(listOf(false, true), cloud.take(2).map { it.archetype })
        // Sort rows take only era and genre, ordered by share: 0.6 before 0.4.
        assertEquals(listOf("2010s" to "era", "pop" to "genre"), sortRows(lib(taste)).map { it.id to it.axis })
        assertEquals(emptyList<ShadeRow>(), cloudRows(null))
    }

    @Test
    fun cloudOrderKeepsTheTopThreeThenWeavesAndWordsScaleToThePeak() {
        // Shares run from A at 0.9 down to G at 0.3. The shuffle shows the order comes from share,
        // not from input order.
        val rows = "ABCDEFG".mapIndexed { i, c -> ShadeRow("$c", "$c", 1, 0.9 - i * 0.1, emptyList(), emptyList()) }
        // The top three stay in place, then the rest alternate highest and lowest: D 0.6, G 0.3, E
        // 0.5, F 0.4.
        assertEquals("ABCDGEF", cloudOrder(rows.shuffled()).joinToString("") { it.id })
        // A share at half the peak gives 16, one past the peak gives 20, and a zero peak gives 14.
        // Fades give 0.81, 1 and 0.72 for the same three cases.
        assertEquals(listOf(16, 20, 14), listOf(wordSize(0.3, 0.6), wordSize(0.9, 0.6), wordSize(0.3, 0.0)))
        assertEquals(listOf(0.81f, 1f, 0.72f), listOf(wordFade(0.5, 1.0), wordFade(2.0, 1.0), wordFade(0.5, 0.0)))
    }

    @Test
    fun thePhoneCopyClipsRowsAndDropsLinksToRowsItCut() {
        // Nine moods of ten tracks each and fourteen playlists, all above what the phone copy
        // keeps.
        val moods = (1..9).map { ax("m$it", 1, 0.1, *Array(10) { k -> t("t$k") }) }
        val full = Library(
            User("u", "U", "Spotify"), playlists = List(14) { Playlist("p$it", "P", tracks = listOf(t("x"))) },
            taste = TasteProfile(mood = moods, genre = listOf(ax("pop", 1, 0.1)),
                links = listOf(GraphLink("m1", "m2", 1.0), GraphLink("m1", "m9", 1.0), GraphLink("m1", "pop", 1.0))),
        )
        val phone = full.forPhone()
        // Fourteen playlists are cut to twelve with their tracks emptied. Nine moods are cut to
        // eight, six covers to four and ten tracks to eight.
        assertEquals(12, phone.playlists.size)
        assertTrue(phone.playlists.all { it.tracks.isEmpty() })
        val mood = phone.taste!!.mood
        assertEquals(listOf(8, 4, 8), listOf(mood.size, mood[0].covers.size, mood[0].tracks.size))
        // The m1–m9 link goes because m9 was cut. The m1–pop link goes too, even though the genre
        // row pop stays.
        assertEquals(listOf(GraphLink("m1", "m2", 1.0)), phone.taste!!.links)
    }

    @Test
    fun theSearchRowHoldsEveryTasteSongOnceCountedByTheProfile() {
        // Songs a to e are spread over genre, mood, era and vibe, with b and c each in two rows.
        val taste = TasteProfile(
            tracks = 40, genre = listOf(ax("pop", 2, 0.1, t("a"), t("b"))), mood = listOf(ax("calm", 2, 0.1, t("b"), t("c"))),
            era = listOf(ax("2010s", 1, 0.1, t("e"))), archetypes = listOf(fit("night", 2, 0.1, t("c"), t("d"))),
        )
        val search = searchRow(lib(taste))
        // Each id appears once, in first-seen order. The song e sits only in the era row and is
        // left out.
        assertEquals(listOf("a", "b", "c", "d"), search.tracks.map { it.id })
        // The songs count comes from the profile's tracks field, 40, not from the four songs
        // listed.
        assertEquals(40 to "search", search.songs to search.axis)
    }

    @Test
    fun anEmptyFirstPageFallsBackToTheRowAndAVibeMergesItsFamiliesOnce() {
        val m = app.model
        m.user = User(app.stub.userFor("spotify"), "Ana", "Spotify")
        val own = t("spotify:s33")
        // No song carries this tag, so the first page is empty and the dive shows the row's own
        // track with a total of 1.
        m.openDive(row("no-such-tag", own))
        app.until { !m.diveBusy }
        assertEquals(listOf(own) to 1, m.divePage to m.diveTotal)
        // This vibe row carries no tracks of its own, so every title below comes from the server,
        // each once.
        m.openDive(ShadeRow("club-heat", "Club Heat", 6, 0.2, emptyList(), emptyList(), "fit", archetype = true))
        app.until { !m.diveBusy && m.divePage.isNotEmpty() }
        val titles = listOf("Block Party Physics", "Corner Store Kings", "Gold Teeth Gospel", "Strobe Theory", "Bassline Diplomacy", "Floor Is Lava")
        assertEquals(titles, m.divePage.map { it.title })
    }

    @Test
    fun aFailedLoadKeepsWhatIsShownElseSaysWhy() {
        val m = app.model
        m.user = User("nobody", "Nobody", "Spotify")
        val own = t("spotify:s01")
        // A track is already shown here, so the failed load leaves it in place and sets no notice.
        m.openDive(row("2010s", own))
        app.until { !m.diveBusy }
        assertEquals(listOf(own) to null, m.divePage to m.notice)
        // Here there is nothing to show, so the server's error text becomes the notice.
        m.openDive(row("2010s"))
        app.until { !m.diveBusy }
        assertEquals("No such user. Sign in again.", m.notice)
    }
}
