package dev.lanretix.app

import androidx.compose.runtime.Composer

// Composable content that forwards its captured state to jamChromeBody9.
internal class JamChromeLambda9(
    private val jam: Jam,
    private val isActive: Boolean,
    private val isSelected: Boolean,
    private val isEnabled: Boolean,
    private val title: String,
    private val items: List<OutputBranchItem>,
    private val isExpanded: Boolean,
    private val isLocked: Boolean,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val subtitle: String?,
    private val onAction7: (() -> Unit)?,
    private val borderColor: Int,
    private val borderWidth: Int,
    private val borderAlpha: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Compose calls this with the current Composer and a changed-flags int; both pass through
     * unchanged after the captured values, so the argument order must match jamChromeBody9's
     * parameter list exactly.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Nineteen captured values are forwarded as held at construction; a new instance is needed
        // for new state, since nothing here changes after creation.
        jamChromeBody9(jam, isActive, isSelected, isEnabled, title, items, isExpanded, isLocked, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, subtitle, onAction7, borderColor, borderWidth, borderAlpha, p1, p2)
    }
}
