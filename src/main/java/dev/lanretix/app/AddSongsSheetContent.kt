/*
 * Renders the add-songs sheet: a title, one chip per entry in sources, a search field and a
 * fixed-height scrolling result list. The chosen source and the query live in caller-owned
 * MutableState, so chip taps and typing write back to them and cause recomposition. The result
 * list is then chosen by the source string and given the query, plus the hits list when it shows
 * the library.
 */
package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AddSongsSheetContent(private val source: MutableState<String>, private val query: MutableState<String>, private val model: AppModel, private val hits: MutableState<List<Track>>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Text("Add songs", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), Cs.ink, 22.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its value equals source.value exactly, and tapping it
                // stores that value, which also switches the body below.
                sources.forEach { s ->
                    SourceChip(s, source.value == s) { source.value = s }
                }
            }
        FindField(query.value) { query.value = it }
        Column(Modifier.height(320.dp).imePadding().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
                // Only the exact strings "Playlists" and "Theirs" pick their own bodies, and any
                // other source value, including an unexpected one, falls back to LibraryBody.
                when (source.value) {
                    "Playlists" -> PlaylistBody(model, query.value)
                    "Theirs" -> TheirBody(model, query.value)
                    else -> LibraryBody(model, query.value, hits.value)
                }
            }
    }
}
