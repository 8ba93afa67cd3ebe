/*
 * Shared Compose widgets for the app's screens: accent and icon buttons, a library status readout,
 * banners, cards, cover art and a screen shell. Most of them are stateless and take callbacks from
 * their caller. The only kept state is the animation in LibraryPulse and PulseScale and the
 * remembered click callback in StreamOpenButton. ScreenPad builds its header from Tool, titleTap
 * and subTap, TransportButton hands off to IconBtn, Banner can wrap itself in PulseScale, and
 * Cover falls back to hashColor. playNoise and needsWake classify status text by case-insensitive
 * substring matching.
 */
package dev.lanretix.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Accent button with a primary or secondary fill. */
@Composable
fun GoldButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillMaxWidth: Boolean = false,
    secondary: Boolean = false,
    enabled: Boolean = true,
) {
    // Secondary swaps the accent fill for the alternate card fill and ink text, and only then
    // draws a visible border.
    val bg = if (secondary) Cs.cardAlt else Cs.accent
    val fg = if (secondary) Cs.ink else Cs.accentInk
    val shape = RoundedCornerShape(Cs.chip)
    // A disabled button still draws at 45% alpha, and clickable(enabled = false) drops its taps.
    // The primary button gets a transparent border so both styles keep the same outline. Clipping
    // comes before background so the fill and ripple follow the rounded shape.
    Box(
        modifier = modifier
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .height(48.dp)
            .clip(shape)
            .background(bg.copy(alpha = if (enabled) 1f else 0.45f))
            .border(1.dp, if (secondary) Cs.line else Color.Transparent, shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Compact library status: open platforms, animated song count, body text and a fill bar. */
@Composable
fun LibraryPulse(load: LibraryWorkflow, count: Int) {
    // The shown number counts toward the new value over 420 ms instead of jumping, so a change
    // from 100 to 1,100 visibly ticks up.
    val displayed by animateIntAsState(targetValue = count, animationSpec = tween(420), label = "songs")
    // A positive load.fill is used as given. Otherwise the bar shows 18% while load is open and
    // 100% when it is not. For example, fill 0 with open true gives 0.18.
    val fill = if (load.fill > 0f) load.fill else if (load.open) 0.18f else 1f
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // One 12 dp mark is drawn per open platform, in list order, with each id mapped
            // through brandOf.
            load.platforms.filter { it.open }.forEach { BrandMark(brandOf(it.id), size = 12.dp) }
            // The "%,d" format inserts grouping separators for the default locale, so 12345
            // becomes "12,345" in an English locale.
            Text(
                String.format("%,d", displayed),
                color = Cs.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Text(load.body, color = Cs.muted, fontSize = 11.sp, maxLines = 1)
        // A 72 dp track drawn in the line color, with the inner box covering the fill fraction of
        // it. A fill of 0.18 covers about 13 dp.
        Box(Modifier.width(72.dp).height(2.dp).clip(RoundedCornerShape(99.dp)).background(Cs.line)) {
            Box(
                Modifier.fillMaxWidth(fill).height(2.dp)
                    .background(Cs.accent, RoundedCornerShape(99.dp))
            )
        }
    }
}

/**
 * "google" and "youtube" share the YouTube mark. Any id not listed, including an empty one, falls
 * back to the Spotify mark.
 */
fun brandOf(id: String): Brand = when (id) {
    "google", "youtube" -> Brand.Youtube
    "soundcloud" -> Brand.SoundCloud
    "apple" -> Brand.Apple
    else -> Brand.Spotify
}

/** Status banner with an optional body, error styling and pulse. */
@Composable
fun Banner(title: String, body: String? = null, error: Boolean = false, pulse: Boolean = false) {
    // The card is built once as a lambda so it can be drawn either plain or inside PulseScale
    // without repeating its layout.
    val content: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Cs.cardR))
                .background(if (error) Cs.errorFill else Cs.cardAlt).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, color = if (error) Cs.danger else Cs.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The body line is left out when it is null, empty or only whitespace.
            if (!body.isNullOrBlank()) Text(body, color = Cs.muted, fontSize = 13.sp)
        }
    }
    if (pulse) PulseScale { content() } else content()
}

/** Small accent label. */
@Composable
fun Kicker(text: String) {
    // Kotlin's uppercase() is locale-invariant, so the kicker reads the same on every device
    // locale.
    Text(text.uppercase(), color = Cs.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
}

/** Gently scales its content up and down in an endless loop. */
@Composable
fun PulseScale(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "pulse")
    // The scale runs from 1 to 1.04 in 780 ms, then back, because of RepeatMode.Reverse. A full
    // cycle therefore lasts 1,560 ms.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(780), RepeatMode.Reverse),
        label = "pulse-scale",
    )
    // The scale is applied at draw time and does not change layout size, so the extra 4% can
    // overlap neighbouring content.
    Box(Modifier.scale(scale)) { content() }
}

/** Player transport button: an active, full-size round icon button. */
@Composable
fun TransportButton(icon: ImageVector, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    // Passing active = true always gives the accent fill at full 44 dp size.
    IconBtn(icon, active = true, enabled = enabled, loading = loading, onClick = onClick)
}

/** Round icon button. */
@Composable
fun IconBtn(
    icon: ImageVector,
    active: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    selected: Boolean = false,
    small: Boolean = false,
    description: String? = null,
    onClick: () -> Unit,
) {
    // active and selected look the same. Both switch to the accent fill with accent ink.
    val isOn = active || selected
    val d = if (small) 36.dp else 44.dp
    val fg = if (isOn) Cs.accentInk else Cs.ink
    val bg = if (isOn) Cs.accent else Cs.cardAlt
    // Loading blocks clicks even when the button is enabled, and either case dims the fill to 45%.
    val reallyClickable = enabled && !loading
    Box(
        Modifier.size(d).clip(CircleShape)
            .background(bg.copy(alpha = if (reallyClickable) 1f else 0.45f))
            .clickable(enabled = reallyClickable, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // While loading, the spinner replaces the icon and uses the same tint.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
        } else {
            // The description becomes the icon's content description. When it is null, the icon
            // has no spoken label.
            Icon(icon, description, modifier = Modifier.size(if (small) 16.dp else 18.dp), tint = fg)
        }
    }
}

/** Outlined pill that opens the stream for the given id. */
@Composable
fun StreamOpenButton(id: String, active: Boolean = false) {
    val context = LocalContext.current
    val label = streamLabel(id)
    val fg = if (active) Cs.ink.copy(alpha = 0.9f) else Cs.muted
    val line = if (active) Cs.ink.copy(alpha = 0.35f) else Cs.line
    // The click lambda is remembered, keyed on context and id, so it is rebuilt only when either
    // of them changes.
    val open = remember(context, id) { { openStream(context, id) } }
    Text(
        label,
        modifier = Modifier.border(1.dp, line, RoundedCornerShape(Cs.chip))
            .clickable(onClick = open)
            .padding(horizontal = 7.dp, vertical = 4.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Surface card container. */
@Composable
fun CsCard(modifier: Modifier = Modifier, radius: Dp = Cs.cardR, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(radius)
    // Background and border draw their own rounded shape. The trailing clip keeps the content
    // inside that shape too.
    Box(
        modifier.background(Cs.card, shape).border(1.dp, Cs.line, shape).clip(shape),
    ) { content() }
}

/** Square cover image with a hashed-color fallback. */
@Composable
fun Cover(url: String?, size: Dp, seed: String = "", radius: Dp = 8.dp) {
    // With no usable url, a solid box is drawn in a color derived from seed. The same seed always
    // gives the same color.
    if (url.isNullOrBlank()) {
        Box(Modifier.size(size).clip(RoundedCornerShape(radius)).background(hashColor(seed)))
    } else {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(radius)),
            contentScale = ContentScale.Crop,
        )
    }
}

/** Header tool text button. */
@Composable
fun Tool(label: String, onClick: () -> Unit) {
    Text(label, modifier = Modifier.clickable(onClick = onClick).padding(6.dp), color = Cs.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** Drag grip. */
@Composable
fun Grip() {
    Box(Modifier.padding(top = 8.dp, bottom = 4.dp).width(40.dp).height(4.dp).clip(CircleShape).background(Cs.line))
}

/** Screen shell: header row, optional actions, weighted content and an optional footer. */
@Composable
fun ScreenPad(
    title: String,
    sub: String? = null,
    onBack: (() -> Unit)? = null,
    onTitleTap: (() -> Unit)? = null,
    onSubTap: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Header, content and footer are stacked with 12 dp between them inside the screen padding.
    Column(Modifier.fillMaxSize().padding(Cs.pad), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                leading?.invoke()
                // weight(1f) gives the title column all the width left after the leading and
                // trailing slots.
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    // The back arrow shows above the title only when an onBack handler is
                    // supplied.
                    if (onBack != null) Tool("←", onBack)
                    Text(
                        title,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = Cs.ink,
                        maxLines = 1,
                        modifier = titleTap(onTitleTap),
                    )
                    if (sub != null) Text(
                        sub,
                        color = Cs.muted,
                        fontSize = 13.sp,
                        modifier = subTap(onSubTap),
                    )
                }
                trailing?.invoke()
            }
            // The actions row is composed only when actions is non-null, so no empty row takes up
            // space.
            actions?.let { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { it() } }
        }

        // Content takes all the height left after the header and footer, which keeps the footer
        // pinned at the bottom.
        Box(Modifier.weight(1f)) { content() }
        footer?.invoke()
    }
}

/** Click modifier for the screen title, or a plain modifier when there is no handler. */
@Composable
private fun titleTap(onClick: (() -> Unit)?): Modifier {
    // Returning a bare Modifier when there is no handler leaves the title with no ripple and no
    // click semantics.
    if (onClick == null) return Modifier
    return Modifier.clickable(onClick = onClick)
}

/** Click modifier for the screen subtitle, or a plain modifier when there is no handler. */
@Composable
private fun subTap(onClick: (() -> Unit)?): Modifier {
    if (onClick == null) return Modifier
    return Modifier.clickable(onClick = onClick)
}

/**
 * Returns true when the lowercased text contains any listed phrase, and false for null or blank
 * text. Both straight and curly apostrophes are listed, so "Couldn’t talk to the player" matches.
 * "Please Reconnect Spotify" also matches through "reconnect spotify".
 */
fun playNoise(text: String?): Boolean {
    if (text.isNullOrBlank()) return false
    val message = text.lowercase()
    return listOf(
        "speaker",
        "no live spotify",
        "couldn't talk",
        "couldn’t talk",
        "reconnect spotify",
        "keep spotify",
        "player is waking",
        "open the music app",
        "vibes are still landing",
        "couldn't save",
    ).any { message.contains(it) }
}

/**
 * This check overlaps playNoise on "no live spotify" and "open the music app". "keep the app
 * running" is checked only here, so that text needs a wake without counting as play noise.
 */
fun needsWake(text: String?): Boolean {
    if (text.isNullOrBlank()) return false
    val message = text.lowercase()
    return message.contains("no live spotify") || message.contains("keep the app running") ||
        message.contains("open the music app")
}

/** Deterministic cover color from a seed string. */
fun hashColor(seed: String): Color {
    // Each channel is a fixed base plus masked hash bits, which keeps every cover color dark and
    // bluish. Red covers 20–83, green 30–93 and blue 50–129 out of 255. For example, a hash of
    // 0x00010203 gives red 23, green 32 and blue 51. The masks discard sign-extended bits, so
    // negative hashes stay in range.
    val h = seed.hashCode()
    val r = (0x14 + (h and 0x3f)) / 255f
    val g = (0x1e + ((h shr 8) and 0x3f)) / 255f
    val b = (0x32 + ((h shr 16) and 0x4f)) / 255f
    return Color(r, g, b)
}
