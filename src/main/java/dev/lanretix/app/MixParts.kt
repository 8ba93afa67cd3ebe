package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Header pills: the faces of who is in the sesh. */
@Composable
fun MixPillStrip(model: AppModel) {
    // No session draws no pills.
    val s = model.session ?: return
    // Negative spacing overlaps the faces.
    Row(horizontalArrangement = Arrangement.spacedBy((-6).dp), verticalAlignment = Alignment.CenterVertically) {
        Face(s.host.imageUrl, 28.dp)
        s.guest?.let { Face(it.imageUrl, 28.dp) }
    }
}

/** Header actions once the mix is ready: the player page, the queue and, on an Android speaker, the EQ. */
@Composable
fun MixActionStrip(model: AppModel, view: SessionView, hasPlan: Boolean, onEq: () -> Unit, onNow: () -> Unit) {
    // Nothing shows until there is a plan.
    if (!hasPlan) return
    // The player page and the queue need a jam to show.
    if (view.jam != null) {
        Tool("Player", onNow)
        Tool("Queue") { model.openQueue() }
    }
    // The EQ action depends only on showEq, not on the jam.
    if (model.showEq) Tool("EQ", onEq)
}

/** Scrolling body under a title line; tapping the title folds the body away, and a new key unfolds it. */
@Composable
fun BodyCollapse(key: String, title: String, content: @Composable () -> Unit) {
    // Keyed on key, so a new key forgets the folded state and opens again.
    var open by remember(key) { mutableStateOf(true) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = Cs.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { open = !open })
        if (open) content()
    }
}

/** The body's title for the sesh's phase: waiting, mixing, or the finished mix. */
fun mixPhaseLine(session: SessionView, other: String): String = when (session.status) {
    "WAITING" -> "Waiting for $other"
    "MIXING" -> "Mixing for ${session.host.displayName} and $other"
    else -> "The mix of ${session.host.displayName} and $other"
}

/** Lyrics of the jam's current song: timed lines as plain lines, else the plain text. */
@Composable
fun LyricsSheet(model: AppModel, onClose: () -> Unit) {
    val now = model.session?.jam?.now
    val lyrics = model.lyrics
    // A new song while the sheet is open brings its own lyrics.
    LaunchedEffect(now?.id) { model.loadLyrics() }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Profiled("LyricsSheet") {
            Column(
                Modifier.fillMaxSize().background(Cs.bg).padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Lyrics", color = Cs.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (now != null) Text("${now.title} · ${now.artist}", color = Cs.muted, fontSize = 13.sp)
                Tool("Close", onClose)
                // Instrumental is checked before lines; timed lines drop their timing and show as
                // plain text.
                when {
                    lyrics == null -> Text("No lyrics for this song.", color = Cs.muted)
                    lyrics.instrumental -> Text("Instrumental.", color = Cs.muted)
                    lyrics.lines.isNotEmpty() -> lyrics.lines.forEach { Text(it.text, color = Cs.ink, fontSize = 16.sp) }
                    else -> Text(lyrics.plain, color = Cs.ink, fontSize = 16.sp)
                }
            }
        }
    }
}

/** The save sheet's body: whether the mix reached the user's service. The frame holds Close. */
@Composable
fun SaveSheetContent(note: SaveNote, model: AppModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Banner(note.title, note.body, error = !note.ok)
        // Clearing saveNote closes the sheet.
        GoldButton("Done", onClick = { model.saveNote = null }, fillMaxWidth = true)
    }
}
