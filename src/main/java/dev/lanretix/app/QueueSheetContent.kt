/*
 * Renders the queue sheet: a title above a fixed-height scrolling column that shows the current
 * session's jam through QueueBoard and its played tracks through PlayedList. QueueBoard's remove,
 * move and play-next callbacks go straight to the matching AppModel methods.
 */
package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class QueueSheetContent(private val model: AppModel) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Text("Queue", Modifier.padding(16.dp), Cs.ink, 22.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.height(360.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), Arrangement.Top, Alignment.Start) {
                // Both session and jam may be null, and QueueBoard receives the jam as it is, null
                // included.
                val session = model.session
                val jam = session?.jam
                // Evaluated only once and remembered across recompositions
                val swipePeek = remember { model.session?.jam?.next.orEmpty().isNotEmpty() && model.takeSwipePeek() }
                // swipePeek is true only if the jam's next list was non-empty on first composition
                // and takeSwipePeek returned true, and the && means takeSwipePeek is never called
                // when there are no upcoming tracks.
                QueueBoard(jam, { model.removeTrack(it) }, { id, at -> model.moveTrack(id, at) }, { model.playNext(it) }, swipePeek)
                // With no session, orEmpty gives PlayedList an empty list.
                PlayedList(model.session?.played.orEmpty())
            }
    }
}
