/*
 * Gathers a join code and passes it to model.join from four places: a pending code held by the
 * model, typed entry, a QR read, or a tap on a nearby stream. JoinScreen keeps the typed code and
 * the camera toggle as local state, and it shows QrPreview only while that toggle is on. QrPreview
 * binds the back camera's preview and a frame analyzer to the screen's lifecycle and reports each
 * decoded code through its callback. When the preview leaves composition, its analysis thread is
 * shut down and the camera is unbound.
 */
package dev.lanretix.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/** Join screen: tap a nearby stream, scan a QR, or type a code. */
@Composable
fun JoinScreen(model: AppModel) {
    // The field is seeded from pendingCode only on first composition, because remember does not
    // re-read it if pendingCode changes later.
    var code by remember { mutableStateOf(model.pendingCode ?: "") }
    var scanning by remember { mutableStateOf(false) }

    // A pending code that is long enough is joined at once, nothing to type.
    LaunchedEffect(model.pendingCode) {
        val c = model.pendingCode
        // This is the same six-character minimum the Join button uses, but here the length is
        // counted without trimming; for example, "ABC12" has five characters and is not joined.
        if (!c.isNullOrBlank() && c.length >= 6) model.join(c)
    }

    Profiled("JoinScreen") {
        // Back leaves for the library screen; the two buttons sit in the footer, outside the
        // scrolling content.
        ScreenPad(title = "Join", onBack = { model.backLibrary() }, footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GoldButton(if (scanning) "Hide camera" else "Scan QR", onClick = { scanning = !scanning }, fillMaxWidth = true, secondary = true)
                // The button is enabled on the trimmed length, so " ABC123 " counts as six, but
                // the untrimmed text is what gets passed to join; it also stays disabled while the
                // model is busy.
                GoldButton("Join", onClick = { model.join(code) }, fillMaxWidth = true, enabled = code.trim().length >= 6 && !model.busy)
            }
        }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Touch tips", color = Cs.accent, fontWeight = FontWeight.Bold)
                Text("Hold phones together, scan a QR, or type a code.", color = Cs.muted, fontSize = 13.sp)
                // A scanned code fills the field and joins right away.
                if (scanning) QrPreview { c -> code = c; model.join(c) }
                // Manual code entry, upper-cased as it is typed.
                BasicTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    textStyle = TextStyle(color = Cs.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp, textAlign = TextAlign.Center),
                    cursorBrush = SolidColor(Cs.accent),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder appears only while the field is empty, and inner()
                            // draws the editable text over it.
                            if (code.isEmpty()) Text("Code", color = Cs.muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                            inner()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Cs.card).padding(12.dp),
                )
                val notice = model.notice
                // The banner appears only while the model holds a notice.
                if (notice != null) Banner(notice)
                // One tap on a nearby stream joins it.
                NearbyBlock(model.nearby, model.nearHint, onJoin = { c -> model.join(c) })
            }
            // Arm presence once when the screen shows.
            LaunchedEffect(Unit) { model.armPresence() }
        }
    }
}

/** Camera preview that feeds frames to [QrAnalyzer] and hands each read code to [onCode].
 *  Shows a hint instead when camera permission is denied. */
@Composable
fun QrPreview(onCode: (String) -> Unit) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // Permission is checked once on first composition, and after that only the launcher callback
    // updates it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // The camera request runs once on entry; if it is refused, granted stays false and the hint
    // below remains.
    LaunchedEffect(Unit) { if (!granted) permLauncher.launch(Manifest.permission.CAMERA) }

    if (!granted) {
        Text("Camera is off. Type the code.", color = Cs.muted)
        // Returning here skips the executor and the camera setup, so nothing is bound without
        // permission.
        return
    }
    // One analysis thread per preview, remembered across recompositions; on dispose the camera's
    // use cases are unbound and the thread shut down, so the camera stops once the preview leaves
    // the screen.
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose {
            executor.shutdown()
            val provider = ProcessCameraProvider.getInstance(ctx)
            // The provider future may not be ready yet, so unbinding runs in its listener on the
            // main thread.
            provider.addListener({ provider.get().unbindAll() }, ContextCompat.getMainExecutor(ctx))
        }
    }
    // The factory runs once when the view is created, so it captures the onCode from that time.
    AndroidView(
        factory = { context ->
            val pv = PreviewView(context)
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // Inside the listener the future has already completed, so get() does not block.
                val provider = future.get()
                val preview = Preview.Builder().build().apply { setSurfaceProvider(pv.surfaceProvider) }
                // While the analyzer is busy, older frames are dropped and only the newest waits,
                // so analysis never queues behind the camera.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(executor, QrAnalyzer(onCode)) }
                // Clearing earlier bindings first keeps this bind from conflicting with use cases
                // left from a previous preview.
                provider.unbindAll()
                // Binding to the screen's lifecycle owner lets the camera pause and resume with
                // that lifecycle.
                provider.bindToLifecycle(lifecycle, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }, ContextCompat.getMainExecutor(context))
            pv
        },
        modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp)),
    )
}
