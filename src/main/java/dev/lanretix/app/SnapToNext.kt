/*
 * Jumps the drag offset to next instantly, stopping any running animation.
 */
package dev.lanretix.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapToNext(drag: Animatable<Float, AnimationVector1D>, next: Float) {
    drag.snapTo(next)
}
