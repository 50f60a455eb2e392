/*
 * Fixed button size presets, each pairing height, horizontal padding, font size, gap and icon
 * size.
 */
package gg.torvidor.client

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class BtnSize(
    val height: Dp,
    val padX: Dp,
    val font: Int,
    val gap: Dp,
    val icon: Dp,
) {
    Sm(32.dp, 12.dp, 13, 6.dp, 15.dp),
    Md(40.dp, 16.dp, 14, 8.dp, 17.dp),
    Lg(48.dp, 24.dp, 16, 10.dp, 20.dp),
}
