/*
 * Renders an animated card for a collab mix while it is being built. An infinite transition
 * produces a step from 0 to 2, which both picks the status text and enlarges one of three pills.
 * huntLine turns the song count, the naming flag and that step into the status line. mixNamed
 * derives the naming flag from a session's cover URL and title.
 */
package dev.lanretix.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MixHunt(host: String, guest: String, songs: Int, named: Boolean) {
    val cycle = rememberInfiniteTransition(label = "mix-hunt")
    // phase climbs from 0 to 3 over 2700 ms and then restarts, so each pill stays active for about
    // 900 ms; for example, phase 1.4 gives step 1. phase can reach 3f at the end of a cycle, where
    // toInt would give 3, past the last pill index, so the clamp below holds it at 2.
    val phase by cycle.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(2700),
            repeatMode = RepeatMode.Restart,
        ),
        label = "mix-tick",
    )
    // Cycles 0..2 to highlight one pill at a time.
    val step = phase.toInt().coerceIn(0, 2)
    val pills = listOf("Overlap", "Vibes", "Your mix")

    Profiled("MixHunt") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Cs.cardR))
                .background(
                    Brush.linearGradient(listOf(Cs.cardAlt, Cs.card)),
                )
                .border(1.dp, Cs.accent.copy(alpha = 0.35f), RoundedCornerShape(Cs.cardR))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "$host  ×  $guest",
                color = Cs.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                huntLine(songs, named, step),
                color = Cs.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the pill whose index equals step is drawn at 1.06x, and the others shrink
                // to 0.96x. scale changes only drawing, not layout, so the row's spacing stays
                // fixed while the highlight moves.
                pills.forEachIndexed { i, label ->
                    Text(
                        label,
                        modifier = Modifier
                            .scale(if (i == step) 1.06f else 0.96f)
                            .clip(RoundedCornerShape(Cs.chip))
                            .background(Cs.accent)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Cs.accentInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The count line is hidden for zero and for negative counts. Exactly 1 gets the
            // singular wording.
            if (songs > 0) {
                Text(
                    if (songs == 1) "1 song landed." else "$songs songs landed.",
                    color = Cs.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Branch order matters. With zero songs the step rotates through three messages and must stay
 * within 0..2 to index the list. Once songs exist, step is ignored and named chooses between two
 * fixed lines. Negative counts fall through to the named checks.
 */
private fun huntLine(songs: Int, named: Boolean, step: Int): String = when {
    songs == 0 -> listOf(
        "Matching what you both saved.",
        "Reading both libraries.",
        "Finding the overlap.",
    )[step]
    !named -> "Stacking the blend. Naming it next."
    else -> "Writing how y'all sound."
}

/**
 * True whenever the cover URL is non-blank. Otherwise a title counts as named only if it contains
 * none of the four placeholder patterns, so "A & B" with no cover gives false. A null title is
 * read as empty and so counts as named.
 */
fun mixNamed(session: SessionView): Boolean =
    session.coverUrl?.isNotBlank() == true ||
        ((session.title ?: "").let { title ->
            title.contains(" × ") ||
                title.contains(" & ") ||
                title.contains("'s collab") ||
                title.contains("'s sesh")
        } == false)
