/*
 * Builds the room EQ editor from a band list taken from the local EQ, else the session's, else the
 * flat set. EqBoard keeps three pieces of remembered state: the naming flag, the selected band id
 * and the typed name. It passes them with the bands to EqBoardContent. EqGraph turns drags into
 * band frequency and gain changes through its callback. EqInspector edits the selected band's Q,
 * and EqSaves lists the model's profiles with apply, save-over, delete and the naming field.
 * EqHeader shows the applied profile's name and whether it has been edited.
 */
package dev.lanretix.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot
import kotlin.math.roundToInt

/** The room EQ board: holds the naming state, the selected band and the new name, and asks for the
 *  mic (for the live spectrum) when it is not yet granted. */
@Composable
fun EqBoard(model: AppModel) {
    // A local EQ takes priority over the session's, so the board shows local edits before the
    // session carries them.
    val eq = model.localEq ?: model.session?.eq
    // An EQ without bands is drawn as the flat set.
    val bands = eq?.bands?.takeIf { it.isNotEmpty() } ?: flatBands()
    val naming = remember { mutableStateOf(false) }
    // The first band's id is remembered only from the first composition; if later bands lack that
    // id, EqInspector draws nothing.
    val selected = remember { mutableStateOf(bands.first().id) }
    val name = remember { mutableStateOf("") }
    // Only a grant reaches the model; a denial leaves the board without a live spectrum.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.onMicReady()
    }
    // Keyed on Unit, so the request runs once each time the board enters composition and is not
    // retried after a denial until it re-enters.
    LaunchedEffect(Unit) { if (!model.hasMic()) mic.launch(Manifest.permission.RECORD_AUDIO) }
    Profiled("EqBoard") {
        CsCard(Modifier.fillMaxWidth()) { EqBoardContent(model, bands, eq, naming, selected, name) }
    }
}

/** Title line: the applied profile's name (marked when edited) and Done, which names a new save. */
@Composable
fun EqHeader(model: AppModel, onDone: () -> Unit) {
    // When no profile matches the applied id, the title reads "Custom".
    val profile = model.eqProfiles.firstOrNull { it.id == model.eqProfileId }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Kicker("Room EQ")
            Text(
                (profile?.name ?: "Custom") + if (model.eqDirtyProfile) " · edited" else "",
                color = Cs.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Tool("Done", onDone)
    }
}

/** Response curve over the live spectrum on a log-frequency axis; dragging near a band moves it to
 *  the finger's frequency and gain. */
@Composable
fun EqGraph(bands: List<EqBand>, spectrum: List<Float>, selected: String, onMove: (String, Int, Double) -> Unit) {
    // pointerInput(Unit) never restarts its gesture block, so these updated states let the running
    // drag see the latest bands and callback.
    val current by rememberUpdatedState(bands)
    val move by rememberUpdatedState(onMove)
    // Id of the band held by the current drag; null between drags, and every drag callback checks
    // it.
    var grab by remember { mutableStateOf<String?>(null) }
    Canvas(
        Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)).background(Cs.cardAlt)
            .pointerInput(Unit) {
                // No distance limit applies, so a touch anywhere grabs whichever handle is
                // nearest; with no bands, grab stays null and the drag moves nothing.
                detectDragGestures(
                    // The band whose handle is nearest the touch is the one that moves.
                    onDragStart = { at ->
                        grab = current.minByOrNull { b ->
                            hypot(EqMath.xOf(b.hz.toDouble()) * size.width - at.x, EqMath.yOf(b.gain) * size.height - at.y)
                        }?.id
                    },
                    onDragEnd = { grab = null },
                    onDragCancel = { grab = null },
                ) { change, _ ->
                    change.consume()
                    // Drags that started with nothing grabbed are consumed but ignored.
                    val id = grab ?: return@detectDragGestures
                    // The touch's x fraction becomes a whole-Hertz frequency; the gain below is
                    // left unrounded.
                    val hz = EqMath.hzOf(change.position.x / size.width.toDouble()).roundToInt()
                    // Positions are not clamped here, so a finger past the canvas edge passes a
                    // fraction outside 0..1 to hzOf and gainOf.
                    move(id, hz, EqMath.gainOf(change.position.y / size.height.toDouble()))
                }
            },
    ) {
        // Spectrum bars rise from the floor, one per log-spaced bin.
        spectrum.forEachIndexed { i, v ->
            val x = size.width * i / maxOf(1, spectrum.size - 1)
            // Bins are spaced evenly, and the divisor of at least 1 keeps a single bin at x = 0; a
            // value v of 0.25 draws a bar reaching a quarter of the canvas height.
            drawLine(Cs.line, Offset(x, size.height), Offset(x, size.height * (1 - v)), strokeWidth = 3.dp.toPx())
        }
        // A horizontal guide across the middle of the canvas.
        drawLine(Cs.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2))
        val curve = Path()
        // 97 samples at u = 0, 1/96 … 1, each converted to a frequency by hzOf, so the points sit
        // evenly across the drawn axis.
        for (i in 0..96) {
            val u = i / 96.0
            // The summed response is clamped to 0..1, so the curve never leaves the canvas; the
            // handles below are not clamped.
            val y = EqMath.yOf(EqMath.response(bands, EqMath.hzOf(u))).coerceIn(0.0, 1.0)
            val x = (u * size.width).toFloat()
            // The first sample starts the path and each later one extends it.
            if (i == 0) curve.moveTo(x, (y * size.height).toFloat()) else curve.lineTo(x, (y * size.height).toFloat())
        }
        drawPath(curve, Cs.accent, style = Stroke(2.dp.toPx()))
        bands.forEach { b ->
            val at = Offset((EqMath.xOf(b.hz.toDouble()) * size.width).toFloat(), (EqMath.yOf(b.gain) * size.height).toFloat())
            // Only the band whose id equals selected is drawn in the accent colour.
            drawCircle(if (b.id == selected) Cs.accent else Cs.ink, radius = 7.dp.toPx(), center = at)
        }
    }
}

/** The selected band's readout and its Q. */
@Composable
fun EqInspector(bands: List<EqBand>, selected: String, onQ: (String, Double) -> Unit) {
    // A selected id that matches no band shows no readout and no slider.
    val band = bands.firstOrNull { it.id == selected } ?: return
    Column {
        Text(
            "${band.name} · ${EqMath.dbLabel(band.gain)} dB · ${EqMath.qLabel(band.q)}",
            color = Cs.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // The slider shows band.q and only reports changes through onQ, so it moves only when the
        // caller updates the bands.
        Slider(
            value = band.q.toFloat(),
            onValueChange = { onQ(band.id, it.toDouble()) },
            valueRange = EqMath.Q_MIN.toFloat()..EqMath.Q_MAX.toFloat(),
        )
    }
}

/** Saved profiles: tap one to apply it, save over the applied one, delete any; while naming, the
 *  new profile's name field and its save. */
@Composable
fun EqSaves(model: AppModel, naming: Boolean, name: String, onNameChange: (String) -> Unit, onSave: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        model.eqProfiles.forEach { p ->
            val on = p.id == model.eqProfileId
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    p.name,
                    color = if (on) Cs.accent else Cs.ink,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).clickable { model.applyEqProfile(p.id) }.padding(vertical = 6.dp),
                )
                // Save over appears only on the applied profile, and only while it has been
                // edited.
                if (on && model.eqDirtyProfile) Tool("Save over") { model.saveEqCurrent() }
                // Delete is offered on every row, including the applied one.
                Tool("Delete") { model.deleteEqProfile(p.id) }
            }
        }
        // The field and button appear only while naming; the typed text lives in the caller's
        // state.
        if (naming) {
            BasicTextField(
                value = name,
                onValueChange = onNameChange,
                textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
                cursorBrush = SolidColor(Cs.accent),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Cs.card).padding(12.dp),
                decorationBox = { inner ->
                    Box {
                        // A blank name saves as the next free "Room N".
                        if (name.isEmpty()) Text("Name this curve", color = Cs.muted)
                        // The placeholder is drawn under the field's inner text and is shown only
                        // while the name is empty.
                        inner()
                    }
                },
            )
            // Saving is left entirely to the caller's onSave.
            GoldButton("Save curve", onClick = onSave, fillMaxWidth = true)
        }
    }
}
