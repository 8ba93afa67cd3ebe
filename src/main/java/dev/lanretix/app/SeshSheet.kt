/*
 * A full-screen dialog for the current session: it renames it, picks a new cover, and deletes it
 * for the host or leaves it for a guest. SeshSheet holds the edited name and the photo-picker
 * launcher, and passes state and callbacks down to the stateless SeshBody. A picked image goes
 * through jpegOf, which downsamples, scales and JPEG-encodes it before model.uploadCover. Save,
 * delete and leave each call the model and then onClose.
 */
package dev.lanretix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream

/** Rename / re-pick cover / delete (host) / leave (guest). */
@Composable
fun SeshSheet(model: AppModel, onClose: () -> Unit) {
    val s = model.session
    // The playlist name wins over the session title. Because remember seeds this only once, later
    // changes to the session do not overwrite text the user is editing.
    var name by remember { mutableStateOf(s?.playlist?.name ?: s?.title ?: "") }
    val ctx = LocalContext.current
    // The picker passes a null uri when the user cancels. jpegOf returns null when the image
    // cannot be read. In both cases nothing is uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { jpegOf(ctx, it)?.let { bytes -> model.uploadCover(bytes) } }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Profiled("SeshSheet") {
            SeshBody(
                session = s,
                name = name,
                onName = { name = it },
                onPick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onRename = { model.renameSesh(name); onClose() },
                isHost = model.user?.id == s?.host?.id,
                onDrop = { model.dropSesh(); onClose() },
                onLeave = { model.dropSesh(); onClose() },
            )
        }
    }
}

@Composable
private fun SeshBody(
    session: SessionView?,
    name: String,
    onName: (String) -> Unit,
    onPick: () -> Unit,
    onRename: () -> Unit,
    isHost: Boolean,
    onDrop: () -> Unit,
    onLeave: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Cs.bg).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("This sesh", color = Cs.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The session's own cover takes precedence over the playlist image, and tapping the cover
        // opens the picker.
        CoverImage(session?.coverUrl ?: session?.playlist?.imageUrl, Modifier.size(96.dp).clickable(onClick = onPick), radius = 16.dp)

        BasicTextField(
            value = name,
            onValueChange = onName,
            textStyle = TextStyle(color = Cs.ink, fontSize = 16.sp),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Cs.card).padding(12.dp),
            cursorBrush = SolidColor(Cs.accent),
        )

        GoldButton("Save", onRename, enabled = true)
        if (isHost) Text("Delete sesh", color = Cs.danger, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onDrop))
        else Text("Leave", color = Cs.muted, modifier = Modifier.clickable(onClick = onLeave))
    }
}

/** Scales the picked image to 640x640 and encodes it as JPEG. */
private fun jpegOf(ctx: Context, uri: Uri): ByteArray? {
    // A first pass reads only the size, so a large photo is decoded at the largest power-of-two
    // reduction that still leaves both sides at least 640, never at full size.
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, size) }
    var sample = 1
    // For a 3000x2000 photo, sample 2 gives 1500x1000, but sample 4 would give a 500-pixel height,
    // so sample stays 2. If the bounds pass read nothing, the loop does not run and sample stays
    // 1.
    while (size.outWidth / (sample * 2) >= 640 && size.outHeight / (sample * 2) >= 640) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    return ctx.contentResolver.openInputStream(uri)?.use { input ->
        val src = BitmapFactory.decodeStream(input, null, options) ?: return null
        val out = ByteArrayOutputStream()
        // The image is scaled to exactly 640x640 whatever its aspect ratio, so a 1500x1000 decode
        // is squeezed horizontally. It is then compressed at JPEG quality 82.
        Bitmap.createScaledBitmap(src, 640, 640, true).compress(Bitmap.CompressFormat.JPEG, 82, out)
        out.toByteArray()
    }
}
