/*
 * Suspends until the drag offset springs back to zero.
 */
package dev.lanretix.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateBackToStart(drag: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets it overshoot slightly before settling.
    drag.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = 300f))
}
