/*
 * Emits one WordChip per row, delaying each by 90 ms times its index (the third chip waits 180
 * ms), and remembers each click lambda per onOpen and row so recomposition reuses it.
 */
package dev.lanretix.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.VibeCloudChips(
    packed: List<ShadeRow>,
    peak: Double,
    onOpen: (ShadeRow) -> Unit,
) {
    packed.forEachIndexed { index, row ->
        WordChip(
            row = row,
            peak = peak,
            delayMs = index * 90L,
            onClick = remember(onOpen, row) { { onOpen(row) } },
        )
    }
}
