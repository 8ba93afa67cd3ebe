/*
 * Provides the library screen's pieces: the menu button, the import status strip, a progress rail,
 * the jam strip, the seshes rail, the speaker sheet and help card content. Most pieces read from
 * the AppModel passed in and call it for actions. HamburgerTop's open flag is the only local
 * state. SeshesRail reloads seshes whenever the signed-in user's id changes. SpeakerSheet is
 * closed by clearing model.speakerOpen from either the scrim or its Close button.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The menu button atop the library: search, join, link another service, help. */
@Composable
fun HamburgerTop(model: AppModel) {
    // Menu visibility stays local to this button and is not kept in the model.
    var open by remember { mutableStateOf(false) }
    Box {
        IconBtn(Icons.Filled.Menu, small = true) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before calling the model, so the menu is not left open
            // over what it opens.
            DropdownMenuItem(text = { Text("Search") }, onClick = { open = false; model.openSearch() })
            DropdownMenuItem(text = { Text("Join a sesh") }, onClick = { open = false; model.openJoin() })
            DropdownMenuItem(text = { Text("Link another service") }, onClick = { open = false; model.openLink() })
            DropdownMenuItem(text = { Text("Help") }, onClick = { open = false; model.helpOpen = true })
        }
    }
}

/** The library import's state: nothing while idle, a line while it reads, the error with Retry. */
@Composable
fun StatusStrip(status: String?, error: String?, onRetry: () -> Unit) {
    // A non-blank error wins; otherwise only status "error" or "failed" gives the fixed message.
    // For example, error "  " with status "failed" shows the fixed message, and error "  " with
    // status "running" shows none.
    val problem = error?.takeIf { it.isNotBlank() } ?: if (status == "error" || status == "failed") "Couldn’t read your library." else null
    if (problem != null) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Cs.cardR)).background(Cs.errorFill).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(problem, Modifier.weight(1f), color = Cs.danger, fontSize = 13.sp, maxLines = 2)
            Tool("Retry", onRetry)
        }
    } else if (status == "running" || status == "paused") {
        Text(if (status == "paused") "Reading paused. Picking up soon." else "Reading your library…", color = Cs.muted, fontSize = 13.sp)
    }
}

/** Thin moving rail while the library is read. */
@Composable
fun DrainRail(modifier: Modifier = Modifier) {
    // Uses no progress value, so the rail animates indeterminately rather than showing how much
    // has been read.
    LinearProgressIndicator(modifier.fillMaxWidth().height(2.dp), color = Cs.accent, trackColor = Cs.line)
}

/** The jam dock's strip: what plays, who is here, who brought what; tap to open, or play. */
@Composable
fun JamNowStrip(line: String, here: Int, breakdown: String, onOpenJam: () -> Unit, onPlay: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f).clickable(onClick = onOpenJam)) {
            Text(line, color = Cs.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // With here = 3 and breakdown "x", the line reads "3 here · x"; zero or a negative
            // count shows the breakdown alone.
            Text(if (here > 0) "$here here · $breakdown" else breakdown, color = Cs.muted, fontSize = 12.sp, maxLines = 1)
        }
        IconBtn(Icons.Filled.PlayArrow, active = true, small = true, onClick = onPlay)
    }
}

/** The user's seshes: start a new one, or tap one to reopen it. */
@Composable
fun SeshesRail(model: AppModel) {
    // Keyed on the user id, so signing in, switching user or signing out (null) triggers another
    // load.
    LaunchedEffect(model.user?.id) { model.loadSeshes() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Kicker("Seshes")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The empty seed makes this the plus tile, and it is disabled while the model is busy.
            SeshTile(null, "Start a sesh", "", enabled = !model.busy) { model.startCollab() }
            for (sesh in model.seshes) {
                // An untitled sesh shows its invite code, which also seeds its cover.
                SeshTile(sesh.coverUrl, sesh.title ?: sesh.inviteCode, sesh.inviteCode) { model.openSesh(sesh.inviteCode) }
            }
        }
    }
}

@Composable
private fun SeshTile(cover: String?, title: String, seed: String, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        Modifier.width(96.dp).clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Any empty seed draws the plus box instead of a cover, whichever tile passes it.
        if (seed.isEmpty()) {
            Box(Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(Cs.cardAlt), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, null, tint = Cs.accent)
            }
        } else {
            Cover(cover, 96.dp, seed, 12.dp)
        }
        Text(title, color = Cs.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The room's speakers; picking one moves the jam there. This phone's own output opens the system picker. */
@Composable
fun SpeakerSheet(model: AppModel) {
    val context = LocalContext.current
    val list = model.speakers
    Profiled("SpeakerSheet") { Box(Modifier.fillMaxSize()) {
        // A full-screen scrim behind the sheet; tapping it closes the sheet.
        Box(Modifier.fillMaxSize().background(Cs.dim).clickable { model.speakerOpen = false })
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
                .background(Cs.bg).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Grip()
            Text("Speaker", color = Cs.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A missing speaker list counts as no devices.
            val devices = list?.devices.orEmpty()
            for (device in devices) {
                // A row is highlighted if it is the picked id or reports itself active, so two
                // rows can be highlighted at once.
                val on = device.id == list?.pickedId || device.active
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Cs.cardR))
                        .background(if (on) Cs.cardAlt else Cs.card)
                        .clickable { model.pickDevice(device.id) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(device.name, Modifier.weight(1f), color = if (on) Cs.accent else Cs.ink, fontWeight = FontWeight.Bold, maxLines = 1)
                    device.type?.let { Text(it, color = Cs.muted, fontSize = 12.sp) }
                }
            }
            // With no devices, the picked speaker's name is shown when there is one.
            if (devices.isEmpty()) Text(list?.pickedName ?: "No speakers found.", color = Cs.muted)
            // Passes the composition's context from LocalContext to openSpeaker.
            Tool("This phone's output") { openSpeaker(context) }
            Tool("Close") { model.speakerOpen = false }
        }
    } }
}

/** A help card's body: icon, title, text and any extra below. */
@Composable
internal fun HelpCardContent(icon: ImageVector, title: String, body: String, extra: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(icon, null, Modifier.size(20.dp), tint = Cs.accent)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Cs.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(body, color = Cs.muted, fontSize = 13.sp)
            // Extra content is placed under the body text in the same column.
            extra()
        }
    }
}
