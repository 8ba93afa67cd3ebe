package dev.lanretix.app

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Vertical drag on a queue row: each delta goes to [onDrag]; both the end and the cancellation of the
 * drag call [onEnd].
 */
internal suspend fun PointerInputScope.detectQueueRowDrag(
    onEnd: () -> Unit,
    onDrag: (Float) -> Unit,
) = detectVerticalDragGestures(onDragEnd = onEnd, onDragCancel = onEnd) { _, d -> onDrag(d) }
