/*
 * Lays out the EQ page as one padded column whose children share three caller-owned states: the
 * naming flag, the selected band id and the draft name. Dragging a graph point selects that band
 * and sends its new frequency and gain to the model, with null as the fourth argument. Saving
 * stores the curve under the draft name, then clears both the flag and the draft.
 */
package dev.lanretix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The EQ-board page body: header, graph, inspector, saved curves and the speaker toggle. */
@Composable
fun EqBoardContent(
    model: AppModel,
    bands: List<EqBand>,
    eq: RoomEq?,
    naming: MutableState<Boolean>,
    selected: MutableState<String>,
    name: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Finishing in the header only opens naming; nothing is saved until EqSaves calls onSave.
        EqHeader(model, onDone = { naming.value = true })
        EqGraph(
            bands = bands,
            spectrum = model.eqSpectrum,
            selected = selected.value,
            onMove = { id, hz, gain ->
                selected.value = id
                model.setEqBand(id, hz, gain, null)
            },
        )
        EqInspector(bands, selected.value) { id, q -> model.setEqBand(id, q = q) }
        EqSaves(
            model, naming.value, name.value,
            onNameChange = { name.value = it },
            onSave = {
                model.saveEqAsNew(name.value); naming.value = false; name.value = ""
            },
        )
        // Hidden while naming is open.
        if (!naming.value) {
            GoldButton("Save as new", onClick = { naming.value = true }, enabled = true)
        }
        if (!model.isSpeaker) {
            Text("EQ applies on the speaker phone.", color = Cs.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // A null eq counts as not listening, so the label reads "EQ this speaker" and a click
        // passes true.
        GoldButton(
            label = if (eq?.listening == true) "Bypass EQ" else "EQ this speaker",
            onClick = { model.hearRoom(!(eq?.listening == true)) },
            secondary = false,
            enabled = true,
        )
    }
}
