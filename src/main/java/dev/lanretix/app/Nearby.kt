/*
 * Renders a "Nearby" section of tappable cards, each showing a stream's host, a distance label and
 * its invite code. Tapping a card passes that stream's invite code to the caller's onJoin
 * callback. NearbyBlock chooses the rows and optional hint, NearbyRow draws each card with the
 * clipCard background and border, and metersOf turns an optional distance into text.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NearbyBlock(
    rows: List<NearbyStream>,
    hint: String?,
    compact: Boolean = false,
    onJoin: (String) -> Unit,
) {
    // The whole section, heading included, is skipped only when there are no rows and no hint, so
    // a hint alone still renders under the heading.
    if (rows.isEmpty() && hint == null) return
    // Compact mode shows at most two nearby rows.
    val shown = if (compact) rows.take(2) else rows
    Profiled("NearbyBlock") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Kicker("Nearby")
            if (hint != null) {
                Text(hint, color = Cs.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = if (compact) 1 else 2)
            }
            // Each row's click lambda captures its own stream, so it forwards that stream's invite
            // code.
            shown.forEach { stream -> NearbyRow(stream, compact = compact) { onJoin(stream.inviteCode) } }
        }
    }
}

@Composable
private fun NearbyRow(stream: NearbyStream, compact: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Cs.cardR)
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth()
            .clipCard(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = if (compact) 6.dp else 12.dp)
    ) {
        // Host name on a single line.
        Text(stream.host.displayName, color = Cs.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // Distance and invite code as small muted metadata.
        Text(
            "${metersOf(stream.meters)} \u00b7 ${stream.inviteCode}",
            color = Cs.muted,
            fontSize = 13.sp
        )
    }
}

/**
 * A null distance gives "Nearby" and under 10 gives "Right here". Otherwise the value is
 * truncated, so 12.9 becomes "12m away".
 */
fun metersOf(meters: Double?): String = when {
    meters == null -> "Nearby"
    meters < 10.0 -> "Right here"
    else -> "${meters.toInt()}m away"
}

/**
 * The background and border use the same shape so the fill and outline corners match.
 */
private fun Modifier.clipCard(shape: RoundedCornerShape): Modifier = this
    .background(Cs.card, shape)
    .border(1.dp, Cs.line, shape)
