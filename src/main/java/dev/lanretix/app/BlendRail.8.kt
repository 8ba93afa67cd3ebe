package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BlendFind(query: String, onQueryChange: (String) -> Unit) {
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Cs.cardR))
            .background(Cs.card)
            .padding(12.dp),
        textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
        cursorBrush = androidx.compose.ui.graphics.SolidColor(Cs.accent),
        decorationBox = { field ->
            Box {
                // Placeholder shown only while the query is empty.
                if (query.isEmpty()) Text("Find a song", color = Cs.muted)
                // The inner field is drawn after the placeholder so typed text and cursor sit
                // above it in the same Box.
                field()
            }
        }
    )
}

@Composable
private fun SongBody(track: Track, sources: List<TrackSource>, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(
            imageUrl = track.imageUrl,
            modifier = Modifier.size(40.dp),
        )
        // Weight 1f gives the text column all width left after the fixed 40dp cover and the faces,
        // so long titles are cut by maxLines rather than pushing the faces off the row.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = Cs.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
            Text(track.artist, color = Cs.muted, fontSize = 12.sp, maxLines = 1)
        }
        // Overlap is requested only when more than one source is shown; a single source, or an
        // empty list, is passed with overlap false.
        Faces(sources, overlap = sources.size > 1)
    }
}
