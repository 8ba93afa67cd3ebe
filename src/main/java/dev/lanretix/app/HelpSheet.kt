/*
 * Shows the app's help as a bottom sheet over a dimmed backdrop, with a gradient header, a
 * scrollable column of help cards, a two-tap disconnect link and a Close button. The header
 * colours come from vibeLook, keyed by the session host's first archetype id. Tapping the backdrop
 * or Close sets model.helpOpen to false. The disconnect link keeps a local armed flag between
 * taps, so the first tap only relabels it and a later tap calls model.disconnect.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HelpSheet(model: AppModel) {
    // Arms the disconnect link. Nothing here sets it back to false, so once armed, the next tap
    // disconnects.
    var sure by remember { mutableStateOf(false) }
    // Any null along the chain, or an empty archetype list, falls back to the id "golden-years".
    // For example, with no session the header uses that id's look.
    val look = vibeLook(model.session?.hostTaste?.archetypes?.firstOrNull()?.id ?: "golden-years")
    Profiled("HelpSheet") { Box(Modifier.fillMaxSize()) {
        // The backdrop is the first child, so it is drawn under the sheet and covers the whole
        // screen.
        Box(Modifier.fillMaxSize().background(Cs.dim).clickable { model.helpOpen = false })
        // The sheet has a fixed 560dp height, is anchored to the bottom, and only its top corners
        // are rounded.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(560.dp)
            .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
            .background(Cs.bg)) {
            // weight(1f) gives the cards whatever height the disconnect text and Close button
            // leave, so those two stay pinned under the scrolling cards. Padding comes after
            // verticalScroll, so it scrolls with the content.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                HelpHero(look)
                // The first argument is only used to build the Profiled label, here "Help.cloud".
                HelpCard("cloud", Icons.Filled.Cloud, "Your cloud", "Each word is a vibe, not a genre. Tap one to open the songs. The sort row is genre and era.")
                HelpCard("sesh", Icons.Filled.Group, "A sesh", "Share the code, tap the phones, or join someone nearby. Tap the title to rename it or set a photo.")
                HelpCard("mix", Icons.Filled.MusicNote, "The mix", "Songs you both saved come first, then vibes. Green is both, gold is you, blue is them.")
                // This is the only card that passes extra, so the sample swipe row appears below
                // its text.
                HelpCard("gestures", Icons.Filled.Swipe, "Gestures", "Swipe right for Up next. Swipe left to remove. Tap to play. Swipe the big art left to skip. Hold the lines to reorder.", extra = { GestureDemo() })
                HelpCard("speaker", Icons.Filled.Speaker, "The speaker", "One phone plays. This phone wakes Spotify if it was closed. AirPlay stays on the route button.")
                HelpCard("platforms", Icons.Filled.SwapHoriz, "Other platforms", "If the speaker lacks a service, we search the same song and show what we asked for next to what played.")
                HelpCard("eq", Icons.Filled.Equalizer, "EQ", "EQ shows only when the speaker is Android. iPhone can't shape Spotify audio.")
                HelpCard("privacy", Icons.Filled.Lock, "Privacy", "We store library titles and the sesh queue. We don't store audio or passwords. Disconnect deletes the library.")
            }
            // The label shows the armed state, so the user sees the confirm prompt before the
            // second tap.
            Text(if (sure) "Tap again to disconnect" else "Disconnect", color = Cs.danger, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    .clickable { if (sure) model.disconnect() else sure = true })
            Tool("Close") { model.helpOpen = false }
        }
    } }
}

@Composable
private fun HelpHero(look: VibeLook) {
    Box(Modifier.fillMaxWidth().height(88.dp).clip(RoundedCornerShape(16.dp))
        .background(Brush.linearGradient(listOf(look.from, look.to))).padding(16.dp), contentAlignment = Alignment.BottomStart) {
        Text("How Cross Streams works", color = look.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Every card is full width and uses Cs.cardR corners. extra defaults to an empty composable.
 */
@Composable
private fun HelpCard(id: String, icon: ImageVector, title: String, body: String, extra: @Composable () -> Unit = {}) {
    // The label is "Help." plus the id, for example "Help.eq".
    Profiled("Help.$id") {
        CsCard(Modifier.fillMaxWidth(), Cs.cardR) { HelpCardContent(icon, title, body, extra) }
    }
}

@Composable
private fun GestureDemo() {
    // Inert swipe row shown as a sample of the gestures.
    SwipeRow(false, false, false, {}, {}) {}
}
