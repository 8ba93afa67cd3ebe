/*
 * Renders a bottom sheet for sharing the current session's invite: a QR image made from the invite
 * URL, the invite code, a status line and a button that copies the URL to the clipboard. Nothing
 * is drawn while the model has no session. Tapping the dimmed backdrop or the close tool both call
 * model.closeInvite(). The status text comes from waitLine, and the practice button appears only
 * while the status is "WAITING" and model.isJoelle is false.
 */
package dev.lanretix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InviteSheet(model: AppModel) {
    // Returns early with no UI when there is no session, so the code below can use s without null
    // checks.
    val s = model.session ?: return
    val clipboard = LocalClipboardManager.current
    // Keyed on inviteUrl, so the QR bitmap is rebuilt only when the URL changes, not on every
    // recomposition.
    val qr = remember(s.inviteUrl) { qrBitmap(s.inviteUrl, 512) }

    Profiled("InviteSheet") {
    Box(Modifier.fillMaxSize()) {
        // Drawn before the Column, so it sits underneath the sheet and catches taps only outside
        // it.
        Box(Modifier.fillMaxSize().background(Cs.dim).clickable { model.closeInvite() })
        // Pinned to the bottom, with only the top corners rounded.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
                .background(Cs.bg).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Grip()
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                Tool("Close", { model.closeInvite() })
            }
            Text("Touch tips", color = Cs.accent, fontWeight = FontWeight.Bold)
            Text("Hold phones together.", color = Cs.muted, fontSize = 13.sp)
            PulseScale {
                Image(
                    bitmap = qr.asImageBitmap(), contentDescription = "Invite QR",
                    modifier = Modifier.size(168.dp).clip(RoundedCornerShape(16.dp))
                        .background(Cs.ink).padding(12.dp),
                )
            }
            Text(
                s.inviteCode, color = Cs.accent, fontSize = 34.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 4.sp,
            )
            // "WAITING" gives the same text waitLine would return; every other status is passed
            // through waitLine.
            Text(
                if (s.status == "WAITING") "Waiting for a friend" else waitLine(s.status),
                color = Cs.muted,
            )
            // Copies the full invite URL, not the short code shown above.
            GoldButton("Copy link", { clipboard.setText(AnnotatedString(s.inviteUrl)) }, enabled = true)
            if (s.status == "WAITING" && !model.isJoelle) {
                GoldButton("Practice with Joelle", { model.practiceFriend() }, enabled = true, fillMaxWidth = true)
            }
        }
    }
    }
}

/**
 * Any status besides "WAITING" and "MIXING" falls back to "Share this sesh"; for example, "DONE"
 * gives "Share this sesh".
 */
fun waitLine(status: String) = when (status) {
    "WAITING" -> "Waiting for a friend"; "MIXING" -> "Building your playlist…"; else -> "Share this sesh"
}
