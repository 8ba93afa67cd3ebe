package dev.lanretix.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one playlist card with its cover, name and status.
@Composable
private fun BlendCard(playlist: SharedPlaylist, team: Boolean, wide: Dp = 168.dp, nowNs: Long = 0L, onOpen: () -> Unit) {
    val look = vibeLook(playlist.listId)
    val items = playlist.items
    // Each card grows in with a little spring pop the first time its list is shown.
    val shape = RoundedCornerShape(12.dp)
    // Team cards get a hard ink ring; the others get none.
    val stroke = if (team) Cs.ink else Color.Transparent
    // Keyed on listId, so a card reused for a different list starts small again and replays the
    // pop instead of keeping the old grown state.
    var grown by remember(playlist.listId) { mutableStateOf(false) }
    // Flips after the first composition, so the spring animates from 0.86 up to 1 rather than
    // starting at full size.
    LaunchedEffect(playlist.listId) { grown = true }
    val scale by animateFloatAsState(
        if (grown) 1f else 0.86f,
        spring(dampingRatio = 0.7f, stiffness = 380f),
        label = "vibe-in",
    )
    Profiled("BlendCard") {
    // Scale comes before clip and background, so the whole rounded card, border included, shrinks
    // together during the pop.
    val growMod = Modifier
        .width(wide)
        .scale(scale)
        .clip(shape)
        .background(Cs.card)
        .border(1.dp, stroke, shape)
        .clickable(onClick = onOpen).padding(6.dp)
    Column(modifier = growMod, verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
            // The listId seed ties the cover layout to this list, and the tilt follows the nowNs
            // passed in.
            CoverMarquee(covers = cardCovers(playlist), seed = playlist.listId, tilt = nowNs)
        }
        // A playlist without a name shows "Playlist" instead of an empty title.
        Text(playlist.name ?: "Playlist", color = look.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(cardLine(playlist, items.size), color = look.hush, fontSize = 10.sp, maxLines = 1)
        if (playlist.losing) {
            Text(
                "losing the room",
                color = Cs.host,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    }
}
