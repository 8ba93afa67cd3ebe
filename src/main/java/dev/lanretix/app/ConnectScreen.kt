/*
 * Renders a screen for linking music providers. ConnectScreen draws a gradient backdrop with three
 * drifting orbs and places ConnectCopy on top. ConnectCopy builds a fixed list of four provider
 * rows from the status and the linked set, then shows a header, an optional banner, a scrolling
 * column of cards, and a Continue button once anything is linked. A settled flag, flipped once
 * after first composition, drives every card's fade and slide, staggered by list position. A card
 * is clickable only while row.on is false, and a tap passes the row id to onConnect.
 */
package dev.lanretix.app

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConnectScreen(providers: ProviderStatus, notice: String?, linked: Set<String>, onConnect: (String) -> Unit, onContinue: () -> Unit) = Profiled("ConnectScreen") {
    // Starting false lets the first frame render cards at alpha 0 and offset 18, so
    // animateFloatAsState sees a change when the flag flips; starting true would show the cards
    // with no entrance.
    val settled = remember { mutableStateOf(false) }
    // Flip once on first composition so the cards animate in.
    LaunchedEffect(Unit) { settled.value = true }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Cs.washTop, Cs.bg, Cs.washBot))), contentAlignment = Alignment.TopStart) {
        // The orbs come before ConnectCopy in the Box, so they are drawn beneath the text and
        // cards.
        DriftOrb(Cs.host, -0.46f, -0.34f, 0.0)
        DriftOrb(Cs.guest, 0.48f, -0.12f, 0.28)
        DriftOrb(Cs.apple, 0.1f, 0.42f, 0.16)
        ConnectCopy(providers, notice, linked, settled.value, onConnect, onContinue)
    }
}

@Composable
private fun ConnectCopy(status: ProviderStatus, notice: String?, linked: Set<String>, shown: Boolean, onConnect: (String) -> Unit, onContinue: () -> Unit) {
    // Rows are rebuilt on every recomposition in a fixed order, and each position becomes the
    // card's stagger index.
    val list = platformRows(status, linked)
    val edge = 28
    Column(Modifier.fillMaxSize().padding(edge.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StreamMark(Modifier.size(92.dp))
        Text("CROSS STREAMS", color = Cs.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Two libraries. One mix.", color = Cs.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Link as many as you want. They stay on together. Switch anytime.", color = Cs.muted, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
        if (notice != null) Box(Modifier.padding(top = 16.dp), contentAlignment = Alignment.TopStart) { Banner(notice, null, true, false) }
        // weight(1f) gives the card list the height left over, so the cards scroll while the
        // Continue button and the footer line stay at the bottom.
        Column(Modifier.weight(1f).padding(top = edge.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            list.forEachIndexed { idx, row -> PlatformCard(row, shown, idx, onConnect) }
        }
        // Continue appears only when at least one id is in linked; with an empty set the user can
        // only connect.
        if (linked.isNotEmpty()) GoldButton("Continue", onContinue, Modifier.padding(bottom = 10.dp), true)
        Text(connectOnLine(linked), color = Cs.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun PlatformCard(row: PlatformRow, shown: Boolean, index: Int, onConnect: (String) -> Unit) {
    val target = if (shown) 1f else 0f
    // Stagger each card's entrance by its position in the list.
    val delay = index * 80
    // Each card runs 460 ms after its delay, so the fourth card (index 3) starts at 240 ms and
    // settles at 700 ms; the row id labels the animation.
    val alphaState: State<Float> = animateFloatAsState(target, tween(460, delay, EaseOut), label = row.id)
    val offsetState: State<Float> = animateFloatAsState(if (shown) 0f else 18f, tween(460, delay, EaseOut), label = row.id + "-y")
    val shape = RoundedCornerShape(20.dp)
    // Alpha and offset come before clip, background and border, so the whole card, outline
    // included, fades and slides together; a row that is on gets a 1.5 dp outline instead of 1 dp.
    val cardModifier = Modifier.fillMaxWidth().alpha(alphaState.value).offset(0.dp, offsetState.value.dp).clip(shape).background(Cs.card.copy(alpha = 0.92f)).border(if (row.on) 1.5.dp else 1.dp, strokeOf(row), shape)
    val enabled = !row.on
    // A card that is already on is disabled, so tapping it does not call onConnect again.
    val clickableCard = cardModifier.clickable(enabled = enabled, onClick = { onConnect(row.id) })
    val inset = 16
    Row(clickableCard.padding(inset.dp), verticalAlignment = Alignment.CenterVertically) {
        LogoDisc(row)
        Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(row.title, color = Cs.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(if (row.on) "On. Keep adding others." else row.line, color = Cs.muted, fontSize = 13.sp)
        }
        val vector = if (row.on) Icons.Filled.Check else Icons.Filled.ArrowForward
        val tint = if (row.on) row.brand.glow() else Cs.muted
        // The trailing icon reuses the 16 dp inset as its size.
        Icon(vector, null, Modifier.size(inset.dp), tint = tint)
    }
}

/**
 * Chooses one of three outline tiers: the brand glow at 0.85 alpha when on, 0.55 when only ready,
 * otherwise the plain line colour.
 */
private fun strokeOf(row: PlatformRow): Color {
    if (row.on) return row.brand.glow().copy(alpha = 0.85f) else {
        if (row.ready) return row.brand.glow().copy(alpha = 0.55f) else return Cs.line
    }
}

@Composable
private fun LogoDisc(row: PlatformRow) {
    Box(contentAlignment = Alignment.Center) {
        // The 64 dp halo uses the same tiers as the outline, at alpha 0.32, 0.22 or 0.1, with the
        // 52 dp brand mark centred on top.
        Box(Modifier.size(64.dp).clip(CircleShape).background(row.brand.glow().copy(alpha = if (row.on) 0.32f else if (row.ready) 0.22f else 0.1f)))
        BrandMark(row.brand, 52.dp)
    }
}

/**
 * Each id here is both what onConnect receives and what linked is checked against, so the YouTube
 * row answers to "google", not "youtube".
 */
private fun platformRows(providers: ProviderStatus, linked: Set<String>): List<PlatformRow> {
    return listOf(
        PlatformRow("spotify", Brand.Spotify, "Spotify", "Your saved songs.", providers.spotify, linked.contains("spotify")),
        PlatformRow("google", Brand.Youtube, "YouTube", "Likes and playlists.", providers.google, linked.contains("google")),
        PlatformRow("apple", Brand.Apple, "Apple Music", "Your library on this phone.", providers.apple, linked.contains("apple")),
        PlatformRow("soundcloud", Brand.SoundCloud, "SoundCloud", "Likes and playlists.", providers.soundcloud, linked.contains("soundcloud")),
    )
}
