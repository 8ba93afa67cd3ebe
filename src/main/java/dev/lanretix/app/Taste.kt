package dev.lanretix.app

// Taste views for the app: cloud, sort rows, search and per-row song lists,
// built from the library's taste profile.

private fun weave(rows: List<ShadeRow>): List<ShadeRow> {
    val out = mutableListOf<ShadeRow>()
    var lo = 0
    var hi = rows.lastIndex
    while (lo <= hi) {
        out += rows[lo]
        // When the list length is odd, lo meets hi at the middle row. This check keeps that middle
        // row from being added twice.
        if (lo != hi) out += rows[hi]
        lo++
        hi--
    }
    return out
}

private const val CLOUD_WORDS = 12
private const val SORT_TAGS = 12
private const val PHONE_AXES = 8
private const val PHONE_COVERS = 4
private const val PHONE_HITS = 8

private val shareThenName = compareByDescending<ShadeRow> { it.share }.thenBy { it.name }

/** Trimmed copy of the library for the phone: fewer playlists, clipped taste rows and links. */
fun Library.forPhone(): Library {
    return copy(
        playlists = playlists.take(12).map { it.copy(tracks = emptyList()) },
        taste = taste?.let { t ->
            val mood = clipAxis(t.mood)
            val instrument = clipAxis(t.instrument)
            val archetypes = clipFits(t.archetypes)
            // Links survive only when both ends are still among the clipped mood, instrument or
            // archetype rows. Links to era or genre ids, or to rows cut by the clip, are dropped.
            val allowed = (mood.map { it.id } + instrument.map { it.id } + archetypes.map { it.id }).toSet()
            t.copy(
                mood = mood,
                instrument = instrument,
                archetypes = archetypes,
                era = clipAxis(t.era),
                genre = clipAxis(t.genre),
                links = t.links.filter { it.a in allowed && it.b in allowed },
            )
        },
    )
}

private fun clipAxis(rows: List<AxisShare>): List<AxisShare> =
    rows.take(PHONE_AXES).map {
        it.copy(
            covers = it.covers.take(PHONE_COVERS),
            tracks = it.tracks.take(PHONE_HITS),
        )
    }

private fun clipFits(rows: List<ArchetypeFit>): List<ArchetypeFit> =
    rows.take(PHONE_AXES).map {
        it.copy(
            covers = it.covers.take(PHONE_COVERS),
            tracks = it.tracks.take(PHONE_HITS),
        )
    }

/** Cloud = mood, instrument and archetype rows. Small profile fields only. */
fun cloudRows(library: Library?): List<ShadeRow> {
    val taste = library?.taste ?: return emptyList()
    val rows = ArrayList<ShadeRow>()
    rows += axisRows("mood", taste.mood)
    rows += axisRows("instrument", taste.instrument)
    rows += fitRows(taste.archetypes)
    return rows
        .filter { it.songs > 0 }
        .sortedWith(shareThenName)
        .take(CLOUD_WORDS)
}

/** Sort = genre · era only, ranked by share. */
fun sortRows(library: Library?): List<ShadeRow> {
    val taste = library?.taste ?: return emptyList()
    val rows = ArrayList<ShadeRow>()
    rows += axisRows("genre", taste.genre)
    rows += axisRows("era", taste.era)
    return rows
        .filter { it.songs > 0 }
        .sortedWith(shareThenName)
        .take(SORT_TAGS)
}

/** Top three stay in rank order; the rest alternate strongest and weakest remaining. */
fun cloudOrder(rows: List<ShadeRow>): List<ShadeRow> {
    val ranked = rows.sortedWith(shareThenName)
    // With 7 ranked rows A–G, the result is A B C, then D G E F. The weave takes from both ends:
    // D, G, E, F.
    return ranked.take(3) + weave(ranked.drop(3))
}

private fun axisRows(axis: String, rows: List<AxisShare>): List<ShadeRow> =
    rows.filter { it.songs > 0 }.take(8).map {
        ShadeRow(
            it.id, it.name, it.songs, it.share,
            it.covers.take(8), it.tracks.take(8),
            axis = axis, archetype = false,
        )
    }

private fun fitRows(rows: List<ArchetypeFit>): List<ShadeRow> =
    rows.filter { it.songs > 0 && it.id != "low-signal" }.take(8).map {
        ShadeRow(
            it.id, it.name, it.songs, it.share,
            it.covers.take(8), it.tracks.take(8),
            axis = "fit", archetype = true,
        )
    }

/** Font size of a cloud word, scaled by its share of the peak. */
fun wordSize(share: Double, peak: Double): Int {
    if (peak <= 0.0) return 14
    // The ratio is capped at 1, so the size ranges from 13 to 20. For example, share 0.3 with peak
    // 0.6 gives 13 + 3.5, which truncates to 16.
    return (13 + (share / peak).coerceAtMost(1.0) * 7).toInt()
}

fun wordFade(share: Double, peak: Double): Float {
    if (peak <= 0.0) return 0.72f
    // Opacity ranges from 0.62 to 1.0. Half of the peak gives 0.81.
    return (0.62 + (share / peak).coerceAtMost(1.0) * 0.38).toFloat()
}

/** Everything you listen to (genre ∪ mood ∪ instrument ∪ fits), deduped by id, first seen wins. */
fun tasteHits(library: Library?): List<Track> {
    val taste = library?.taste ?: return emptyList()
    val out = LinkedHashMap<String, Track>()
    fun keep(rows: List<AxisShare>) {
        for (r in rows) for (t in r.tracks) out.putIfAbsent(t.id, t)
    }
    // Archetype rows are a separate type from axis rows, so they need their own walker. The dedupe
    // rule is the same: the first id seen keeps its track.
    fun keepFit(rows: List<ArchetypeFit>) {
        for (r in rows) for (t in r.tracks) out.putIfAbsent(t.id, t)
    }
    keep(taste.genre)
    keep(taste.mood)
    keep(taste.instrument)
    keepFit(taste.archetypes)
    return out.values.toList()
}

/** Row backing the search view, built from all taste hits. */
fun searchRow(library: Library?): ShadeRow {
    val hits = tasteHits(library)
    // The song count prefers the profile's own track total over the deduped hit count. The two can
    // differ.
    val total = library?.taste?.tracks ?: hits.size
    return ShadeRow(
        id = "search",
        name = "Find",
        songs = total,
        share = 0.0,
        covers = hits.mapNotNull { it.imageUrl }.take(8),
        tracks = hits,
        axis = "search",
        archetype = false,
    )
}

/**
 * Songs for this row. While searching (2+ chars) → title/artist match over the
 * shard (or the row's tracks without one). Otherwise → the shard's tracks for the
 * tag, falling back to the row's own tracks.
 */
fun diveSongs(row: ShadeRow, shard: List<Track>?, query: String): List<Track> {
    val q = query.trim()
    // Search is given precedence over tag lookup, so a query of two or more characters ignores the
    // row's axis and id. It searches the whole shard, or the row's own tracks when there is no
    // shard.
    val pool = shard ?: row.tracks
    if (q.length >= 2) return searchShard(pool, q)
    if (row.axis == "search") return pool
    // An empty match falls back to the row's tracks, so fit rows still list songs when a shard is
    // present. tracksFor always returns empty for fit rows.
    return shard?.let { tracksFor(row.axis, row.id, it).ifEmpty { row.tracks } } ?: row.tracks
}

/** Plain-text match across title + artist. */
fun searchShard(shard: List<Track>, query: String): List<Track> {
    val needle = query.trim().lowercase()
    // Queries shorter than two characters after trimming match nothing. They do not match
    // everything.
    if (needle.length < 2) return emptyList()
    return shard.filter { hit(it, needle) }
}

private fun hit(t: Track, needle: String): Boolean {
    val title = t.title.lowercase()
    if (title.contains(needle)) return true
    return t.artist.lowercase().contains(needle)
}

/** Songs bearing this axis id (tag/era) from the full library shard. */
fun tracksFor(axis: String, id: String, shard: List<Track>): List<Track> = when (axis) {
    // Fit and search rows have no tag to match; search uses [searchShard] instead.
    "fit", "search" -> emptyList()
    "era" -> shard.filter { eraId(it.released) == id }
    else -> shard.filter { id in tagsOf(it) }
}

/** Era bucket for a release year. */
fun eraId(year: Int?): String? {
    if (year == null) return null
    // Bucket boundaries: before 1980 is "classic", 1980–2009 is "y2k", 2010–2019 is "2010s", and
    // 2020 or later is "2020s".
    if (year < 1980) return "classic"
    if (year < 2010) return "y2k"
    if (year < 2020) return "2010s"
    return "2020s"
}

/** Era plus every genre, both as-is and with whitespace turned into dashes. */
fun tagsOf(track: Track): Set<String> {
    val out = mutableSetOf<String>()
    eraId(track.released)?.let { out += it }
    for (g in track.genres.orEmpty()) addTag(out, g)
    return out
}

private fun addTag(out: MutableSet<String>, raw: String) {
    val tag = raw.lowercase().trim()
    if (tag.isEmpty()) return
    out += tag
    // Both forms are kept so that a tag id can match either "hip hop" or "hip-hop". For a one-word
    // tag, the set makes the second add a no-op.
    out += tag.replace(Regex("\\s+"), "-")
}
