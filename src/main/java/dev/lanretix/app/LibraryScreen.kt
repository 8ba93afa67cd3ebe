/*
 * Draws the library screen and its word cloud of shades with Compose. LibraryScreen wraps
 * LibraryContent in a profile header with a status strip, and shows a footer rail only while the
 * catalog's workflow is open. LibraryCloud, CloudBody, SortBar and VibeCloud turn lists of
 * ShadeRow into chips, and shade taps in the sort bar, cloud and taste field all go to
 * model.openDive. JamDock is a separate card whose taps go to model.openJam or model.playJam.
 */
package dev.lanretix.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.delay

@Composable
fun LibraryScreen(model: AppModel) {
    // With no user, the screen returns early and renders nothing at all.
    val user = model.user ?: return
    val catalog = model.catalog
    // Keyed on the catalog instance, so cloudRows and sortRows run again only when the catalog
    // object changes, not on every recomposition.
    val rows = remember(catalog) { cloudRows(model.catalog) }
    val sorts = remember(catalog) { sortRows(model.catalog) }
    Profiled("LibraryScreen") {
    // The library wears your profile: buddy avatar + service, the shared
    // hamburger top, the live status, a drain rail while we read, then the cloud.
    ScreenPad(
        user.displayName, user.serviceName,
        leading = { Avatar(user.imageUrl.orEmpty()) },
        trailing = { HamburgerTop(model) },
        actions = { StatusStrip(catalog?.workflow?.status, catalog?.workflow?.error) { model.syncLibrary() } },
        footer = { catalog?.workflow?.takeIf { it.open }?.let { DrainRail(Modifier.padding(bottom = 6.dp)); LibraryPulse(it, it.songs) } },
    ) {
        LibraryContent(model, rows, sorts)
    }
    }
}

@Composable
internal fun Avatar(url: String) {
    Thumb(url, Modifier.padding(end = 10.dp).size(40.dp).clip(CircleShape), 80)
}

/**
 * Your taste now, collected: sort chips over the cloud body. Tap a shade
 * for its dive sheet.
 */
@Composable
internal fun LibraryCloud(model: AppModel, rows: List<ShadeRow>, sorts: List<ShadeRow>, modifier: Modifier = Modifier) {
  Profiled("LibraryCloud") {
    val catalog = model.catalog
    val workflow = catalog?.workflow
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // A null catalog means nothing has been read yet, so only the placeholder shows; otherwise
      // the sort bar sits above a cloud body that takes the remaining height through weight(1f).
      if (model.catalog == null) {
        Text("Reading your taste…", color = Cs.muted)
      } else {
        SortBar(sorts) { model.openDive(it) }
        CloudBody(model, rows, workflow, Modifier.weight(1f))
      }
    }
  }
}

@Composable
internal fun JamDock(session: SessionView, model: AppModel) {
  // One card: what the sesh plays now, or an invite to open it.
  val np = session.jam?.now
  // Builds a title and artist joined by a middle dot, such as "Song · Artist", or the invite text
  // when nothing is playing.
  val line = if (np != null) "${np.title} · ${np.artist}" else "Open this sesh"
  Profiled("JamDock") {
  CsCard(Modifier.fillMaxWidth(), Cs.cardR) {
    // The second argument is the number of people present; the breakdown flag is true only when
    // the signed-in user's id equals the host's id.
    JamNowStrip(line, session.presence.size,
      breakdown = countLine(landingSongs(session), session.host.id == model.user?.id, "Them"),
      onOpenJam = { model.openJam() },
      onPlay = { model.playJam() })
  }
  }
}

/** The cloud body: the word cloud above a taste field; a banner while empty. */
@Composable
private fun CloudBody(model: AppModel, list: List<ShadeRow>, workflow: LibraryWorkflow?, modifier: Modifier = Modifier) {
    // On an empty list a banner replaces the whole body; a null workflow counts as not open, so it
    // shows "Nothing here yet."
    if (list.isEmpty()) {
      Banner(if (workflow?.open == true) "Still reading your library." else "Nothing here yet.")
      return
    }
    // The field takes at most 140dp, less on short screens.
    val rail = minOf(140.dp, LocalConfiguration.current.screenHeightDp.dp * 0.18f)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // The cloud takes whatever height is left after the fixed-height taste field below it.
      Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        VibeCloud(list) { model.openDive(it) }
      }
      // Missing taste links are passed on as an empty list, so the field still draws its rows.
      TasteField(list, model.catalog?.taste?.links ?: emptyList(), Modifier.height(rail)) { model.openDive(it) }
    }
}

@Composable
fun SortBar(rows: List<ShadeRow>, onOpen: (ShadeRow) -> Unit) {
    // With no rows, neither the "Sort" kicker nor the bar is drawn.
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Kicker("Sort")
      // Horizontal scrolling keeps every chip on one line instead of wrapping.
      Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        for (row in rows) {
          SortChip(row) { onOpen(row) }
        }
      }
    }
}

@Composable
private fun SortChip(row: ShadeRow, onClick: () -> Unit) {
    Text(
      row.name,
      Modifier.clip(RoundedCornerShape(Cs.chip))
        .background(Cs.cardAlt)
        .clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 6.dp),
      color = Cs.ink,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VibeCloud(rows: List<ShadeRow>, onOpen: (ShadeRow) -> Unit) {
    // cloudOrder sets the display order, while the peak still comes from the first row of the list
    // as given, or 1.0 when the list is empty.
    val packed = cloudOrder(rows)
    val peak = rows.firstOrNull()?.share ?: 1.0
    Profiled("VibeCloud") {
    FlowRow(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Delays are staggered by 30ms per position, so the fifth chip (index 4) starts after 120ms.
      packed.forEachIndexed { index, row ->
        WordChip(row, peak, index * 30L) { onOpen(row) }
      }
    }
    }
}

@Composable
internal fun WordChip(row: ShadeRow, peak: Double, delayMs: Long, onClick: () -> Unit) {
    // Archetype rows take their colors from vibeLook, and other rows from lookAtHash, both keyed
    // by the row id.
    val look = if (row.archetype) vibeLook(row.id) else lookAtHash(row.id)
    val wordSize = wordSize(row.share, peak)
    // The dot is 1.2 times the word size but never under 20: a size of 22 gives 26, while 14 gives
    // 16 and so is raised to 20.
    val dot = max(20, (wordSize * 1.2).toInt())
    // Because shown is remembered without a key, a later change of row id re-runs the effect but
    // never hides the chip again.
    var shown by remember { mutableStateOf(false) }
    val appear by animateFloatAsState(if (shown) 1f else 0f, tween(400), label = "chip")
    // Each chip fades and rises in after its own delay.
    LaunchedEffect(row.id) {
      delay(delayMs)
      shown = true
    }
    Row(
      Modifier.alpha(appear)
        .offset(y = ((1 - appear) * 8).dp)
        .clip(RoundedCornerShape(Cs.chip))
        .border(1.dp, Cs.line, RoundedCornerShape(Cs.chip))
        .background(Cs.card)
        .clickable(onClick = onClick)
        .padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Only the first cover is used; without one, a plain circle in the look's mid color fills
      // the same space.
      val cover = row.covers.firstOrNull()
      if (cover != null) {
        Thumb(cover, Modifier.size(dot.dp).clip(CircleShape), dot * 3)
      } else {
        Box(Modifier.size(dot.dp).clip(CircleShape).background(look.mid))
      }
      Text(
        row.name,
        color = look.ink.copy(alpha = wordFade(row.share, peak)),
        fontSize = wordSize.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
      )
    }
}
