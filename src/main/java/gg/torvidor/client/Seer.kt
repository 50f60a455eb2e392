/*
 * Holds the app's shared color palette, corner shapes and animation durations in one object. It
 * also adds two modifiers that animate an element once, when it enters composition. Each modifier
 * keeps its own Animatable per call site, starts it from a fixed value and reads it inside a
 * graphics layer.
 */
package gg.torvidor.client

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

object Seer {
    val Chrome = Color(0xFF0D0E12)
    val Bg = Color(0xFF16171C)
    val panel = Color(0xFF1D1F25)
    val raised = Color(0xFF25272E)
    val RaisedHi = Color(0xFF2F323A)
    val Line = Color(0xFF2A2C33)
    val primary = Color(0xFF1DB954)
    val PrimaryHi = Color(0xFF22C55E)
    val PrimaryInk = Color(0xFF04140A)
    val Accent = Color(0xFF4CC2FF)
    val Banner = Color(0xFF0F3442)
    val BannerInk = Color(0xFF63D3FF)
    val Highlight = Color(0xFF9BE7FF)
    val Chevron = Color(0xFFEAF6FF)
    val Text = Color(0xFFF2F3F5)
    val muted = Color(0xFF9B9FAB)
    val subtle = Color(0xFF646875)
    val success = Color(0xFF22C55E)
    val danger = Color(0xFFEF4444)
    val warning = Color(0xFFF5A524)
    val FocusLine = Color(0xFF3A3E4A)

    val ctl = RoundedCornerShape(8.dp)   // controls
    val card = RoundedCornerShape(12.dp)
    val R6 = RoundedCornerShape(6.dp)

    // Animation durations in milliseconds.
    const val COLOR_MS = 100
    const val POP_MS = 120

}

/** Grows in from 96 % over [Seer.POP_MS] when first shown. */
fun Modifier.popIn(): Modifier = composed {
    // remember keeps the same Animatable across recompositions, so recomposing does not reset the
    // scale to 0.96.
    val scale = remember { Animatable(0.96f) }
    // The Unit key makes this effect run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { scale.animateTo(1f, tween(Seer.POP_MS)) }
    // Because the scale is applied in the graphics layer, only the drawing shrinks and the
    // measured layout size stays unchanged.
    graphicsLayer { scaleX = scale.value; scaleY = scale.value }
}

/** Fades in over [Seer.COLOR_MS] when first shown. */
fun Modifier.fadeIn(): Modifier = composed {
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(Seer.COLOR_MS)) }
    graphicsLayer { this.alpha = alpha.value }
}
